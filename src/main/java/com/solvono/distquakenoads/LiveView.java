/*
 * Shows a full-screen camera preview with a translucent overlay on top, on which it draws a
 * compass bar for the device heading and an icon with distance, magnitude and age labels for each
 * earthquake whose bearing falls inside a 60-degree window around that heading. onCreate reads the
 * event arrays from the intent extras and precomputes each event's distance, bearing and age text
 * from the origin point. It then registers for accelerometer and magnetic-field updates.
 * onSensorChanged turns those readings into a smoothed heading at most once every 50 ms and calls
 * drawCompass, which clears and redraws the whole overlay each time. The SurfaceHolder callbacks
 * open the camera, start or restart its preview and release it, while a Handler unregisters the
 * sensors after a fixed delay so the overlay stops updating.
 */
package com.solvono.distquakenoads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the surface callback for both the camera holder and the overlay holder, and as its own
 * sensor listener, so one instance owns the camera, the sensor registration and all drawing state.
 */
public class LiveView extends AppCompatActivity implements SurfaceHolder.Callback, SensorEventListener {

    /**
     * Opened in surfaceCreated and set back to null in surfaceDestroyed; restartPreview does
     * nothing while it is null.
     */
    private Camera camera;
    /**
     * Number of filled slots in headingHistory. It grows from 0 up to length-1 (14) and then stays
     * there while the buffer slides left on each new reading.
     */
    private int headingCount = 0;
    /**
     * cameraView carries the camera preview; transparentView is the translucent overlay stacked
     * above it, which only drawCompass draws on.
     */
    private SurfaceView cameraView, transparentView;
    /**
     * overlayHolder is locked and posted once per drawn frame; cameraHolder is handed to the
     * camera as its preview display.
     */
    private SurfaceHolder cameraHolder, overlayHolder;
    private SensorManager sensorManager;
    /**
     * Latest accelerometer reading; both this and geomagneticValues must be non-null before any
     * heading can be computed.
     */
    private float[] gravityValues;
    private float[] geomagneticValues;
    /**
     * Event data taken from the intent extras and indexed by event; latitudes.length sets the size
     * of every derived per-event array.
     */
    private double[] latitudes;
    private double[] magnitudes;
    private String[] providers;
    /**
     * Kilometres from the origin point to each event, filled by haversineDistance in onCreate and
     * compared against maxDistance.
     */
    private double[] distances;
    /**
     * Bearing in degrees, from 0 up to but not including 360, from the origin to each event,
     * filled by calculateBearing and compared against the view window.
     */
    private double[] bearings;
    /**
     * Short age labels such as minutes, hours or days, built once in onCreate by formatAge, so
     * they do not advance while the view stays open.
     */
    private String[] timeAgoTexts;
    /**
     * Per-frame flags marking events whose text was printed; they are reset at the start of every
     * drawCompass call and used to keep labels from crowding each other.
     */
    private boolean[] drawnMarkers;
    private String selectedProvider;
    /**
     * Events farther than this many kilometres, or weaker than minMagnitude, or from a provider
     * other than selectedProvider, are never drawn.
     */
    private int maxDistance;
    private double minMagnitude;
    /**
     * 0 shows distances in kilometres; any other value converts them to miles.
     */
    private int unitOfMeasure;
    /**
     * Read once in onCreate; drawCompass spreads the 60-degree bar over the larger of the two
     * sizes.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Ring of the last 15 raw headings in degrees, oldest first, averaged with rising weights in
     * onSensorChanged.
     */
    private float[] headingHistory;
    /**
     * Set just before drawCompass is called and cleared at its end; a reading that arrives while
     * it is set is skipped instead of starting a second frame.
     */
    private boolean drawing = false;
    /**
     * Time in milliseconds of the last heading computation, used to throttle updates to one every
     * 50 ms.
     */
    private long lastSensorUpdate = 0L;
    /**
     * Runs the delayed auto-stop callbacks; onPause removes everything pending on it.
     */
    private final Handler handler = new Handler();

    /**
     * Zone the incoming event date strings are expressed in; minutesSince converts from it to the
     * device zone.
     */
    private TimeZone parisTimeZone;
    private TimeZone localTimeZone;
    /**
     * Parses event dates with the pattern set in onCreate, using the device's default time zone.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Posted by onCreate after the timeout; once sensors stop, no further frames are drawn and the
     * overlay keeps its last picture.
     */
    private void releaseSensors() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Posted by onResume with the same timeout; it unregisters the listener the same way
     * releaseSensors does.
     */
    private void releaseSensorsDelayed() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Called from surfaceChanged for either holder; it stops any running preview and attaches the
     * camera surface again so the preview follows the new surface size or format.
     */
    private void restartPreview() {
        // Nothing to do until the camera surface exists and the camera is open.
        if (cameraHolder.getSurface() == null || camera == null)
            return;
        // stopPreview can throw when no preview is running yet; the exception is only logged so
        // the restart below still runs.
        try {
            camera.stopPreview();
        } catch (RuntimeException re) {
            if (re.getMessage() != null)
                Log.d("EQN", re.getMessage());
        }
        // If attaching the surface fails the error is logged and the preview stays stopped until
        // the next surface change.
        try {
            camera.setPreviewDisplay(cameraHolder);
            camera.startPreview();
        } catch (IOException e) {
            if (e.getMessage() != null)
                Log.d("EQN", e.getMessage());
        }
    }

    /**
     * Redraws the overlay for a heading in whole degrees: clears it, draws a tick every 5 degrees
     * from heading-30 to heading+30, then places each filtered event whose bearing lies in that
     * window. Example on a 1080x2280 screen: the bar spans 2280 px at 38 px per degree, so an
     * event 15 degrees right of the heading sits 45 degrees into the window, 0.75 of the way, at
     * 1710 px. It clears the drawing flag on exit even when no canvas could be locked.
     */
    private void drawCompass(int heading) {
        // lockCanvas returns null when the overlay surface is not ready, in which case nothing is
        // drawn for this reading.
        Canvas canvas = overlayHolder.lockCanvas(null);
        if (canvas != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The bar and icons run along the long screen edge: ROTATION_90 and ROTATION_270 lay
            // them out along x at the bottom, ROTATION_0 and ROTATION_180 along y at the left.
            int rotation = display.getRotation();

            // Sizes relative to the screen
            int textFontSize = (int) Math.ceil(Math.min(screenWidth, screenHeight) / 18.0);
            // Example for a 1080 px short side: font 60 px, label spacing 18 px, tick stroke 8 px
            // (7.7 rounded up) and tick length 90 px.
            int lineInterlineaPx = (int) Math.ceil(Math.min(screenWidth, screenHeight) / 60.0);
            int strokeWidth = (int) Math.ceil(Math.min(screenWidth, screenHeight) / 140.0);
            int vLineLenght = (int) Math.ceil(Math.min(screenWidth, screenHeight) / 12.0);
            // One Paint is reused for every element, so colour and stroke width are set again
            // before each tick, line and label.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(Color.GREEN);
            p.setTextSize(textFontSize);
            p.setTextAlign(Paint.Align.CENTER);

            // Reset transparent screen
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Pixels between two consecutive degrees on the bar
            double degLineSpace = Math.max(screenWidth, screenHeight) / 60.0;

            // Draw compass bar
            double j = 0;
            // The loop runs 61 times, one per degree, while j advances one degree spacing each
            // pass; Java's % gives 0 for negative multiples of 5 too, so ticks stay regular when
            // the range dips below zero.
            for (int i = heading - 30; i <= heading + 30; i++) {
                if (i % 5 == 0) {
                    String headingString;
                    boolean compassPoint = false;
                    // Adding 360 before the modulo folds the loop range into 0..359; for example i
                    // = -10 gives 350 and i = 370 gives 10.
                    int index = (i + 360) % 360;
                    // Multiples of 45 get a compass-point name and a red tick; every other
                    // multiple of 5 shows its degree value with a green tick.
                    switch (index) {
                        case 0:
                            headingString = "N";
                            compassPoint = true;
                            break;
                        case 45:
                            headingString = "NE";
                            compassPoint = true;
                            break;
                        case 90:
                            headingString = "E";
                            compassPoint = true;
                            break;
                        case 135:
                            headingString = "SE";
                            compassPoint = true;
                            break;
                        case 180:
                            headingString = "S";
                            compassPoint = true;
                            break;
                        case 225:
                            headingString = "SW";
                            compassPoint = true;
                            break;
                        case 270:
                            headingString = "W";
                            compassPoint = true;
                            break;
                        case 315:
                            headingString = "NW";
                            compassPoint = true;
                            break;
                        default:
                            headingString = index + "°";
                            break;
                    }

                    // Each rotation places the tick on the edge the bar occupies; ROTATION_0 and
                    // ROTATION_180 draw the same layout, as do ROTATION_90 and ROTATION_270.
                    switch (rotation) {
                        case Surface.ROTATION_270:

                            // Draw vertical line
                            if (compassPoint) {
                                p.setColor(Color.RED);
                            } else {
                                p.setColor(Color.GREEN);
                            }
                            p.setStrokeWidth(strokeWidth);
                            // The tick rises from the bottom edge at x = j; its label is anchored
                            // half a font height above the tick's top.
                            canvas.drawLine(Math.round(j), screenHeight, Math.round(j), screenHeight - vLineLenght, p);

                            // Print value
                            p.setStrokeWidth(0);
                            canvas.save();
                            canvas.drawText(headingString, Math.round(j), screenHeight - vLineLenght - textFontSize / 2f, p);
                            canvas.restore();
                            break;
                        case Surface.ROTATION_0:

                            // Draw vertical line
                            if (compassPoint) {
                                p.setColor(Color.RED);
                            } else {
                                p.setColor(Color.GREEN);
                            }
                            p.setStrokeWidth(strokeWidth);
                            canvas.drawLine(0, Math.round(j), vLineLenght, Math.round(j), p);

                            // Print value
                            p.setStrokeWidth(0);
                            canvas.save();
                            // Rotating about the label's own anchor turns the text 90 degrees so
                            // it lines up with the bar running down the left edge.
                            canvas.rotate(90f, vLineLenght + textFontSize / 2f, Math.round(j));
                            canvas.drawText(headingString, vLineLenght + textFontSize / 2f, Math.round(j), p);
                            canvas.restore();
                            break;
                        case Surface.ROTATION_180:

                            // Draw vertical line
                            if (compassPoint) {
                                p.setColor(Color.RED);
                            } else {
                                p.setColor(Color.GREEN);
                            }
                            p.setStrokeWidth(strokeWidth);
                            canvas.drawLine(0, Math.round(j), vLineLenght, Math.round(j), p);

                            // Print value
                            p.setStrokeWidth(0);
                            canvas.save();
                            canvas.rotate(90f, vLineLenght + textFontSize / 2f, Math.round(j));
                            canvas.drawText(headingString, vLineLenght + textFontSize / 2f, Math.round(j), p);
                            canvas.restore();
                            break;
                        case Surface.ROTATION_90:


                            // Draw vertical line
                            if (compassPoint) {
                                p.setColor(Color.RED);
                            } else {
                                p.setColor(Color.GREEN);
                            }
                            p.setStrokeWidth(strokeWidth);
                            canvas.drawLine(Math.round(j), screenHeight, Math.round(j), screenHeight - vLineLenght, p);

                            // Print value
                            p.setStrokeWidth(0);
                            canvas.save();
                            // A zero rotation leaves the label horizontal above the bottom tick.
                            canvas.rotate(0f, Math.round(j), screenHeight - vLineLenght - textFontSize / 2f);
                            canvas.drawText(headingString, Math.round(j), screenHeight - vLineLenght - textFontSize / 2f, p);
                            canvas.restore();
                            break;
                    }
                }
                // Advances on every degree, including those without a tick, so each degree keeps a
                // fixed pixel position on the bar.
                j += degLineSpace;
            }


            // The camera view range (degrees) around the heading
            int viewRangeStart;
            // The window can wrap past north: heading 10 gives start 340 and end 40, heading 350
            // gives start 320 and end 20.
            int viewRangeEnd;
            if (heading - 30 < 0) {
                viewRangeStart = heading - 30 + 360;
            } else {
                viewRangeStart = heading - 30;
            }
            if (heading + 30 >= 360) {
                viewRangeEnd = heading + 30 - 360;
            } else {
                viewRangeEnd = heading + 30;
            }

            // Reset drawn icons tracking
            for (int i = 0; i < drawnMarkers.length; i++) {
                drawnMarkers[i] = false;
            }

            // For each earthquake
            for (int i = 0; i < latitudes.length; i++) {

                // Check if must be drawn
                if (!(providers[i].equals(selectedProvider)))
                    continue;
                // The negated comparisons also skip an event whose distance or magnitude is NaN,
                // because every comparison with NaN is false.
                if (!(distances[i] <= maxDistance))
                    continue;
                if (!(magnitudes[i] >= minMagnitude))
                    continue;

                // Check if in view range and calculate real pixel position
                boolean isInRange = false;
                // Fraction of the 60-degree window measured from its start, 0 at heading-30 and 1
                // at heading+30.
                double pixelPercent = 0;
                // start below end means the window does not cross 0 degrees; otherwise it wraps
                // and the two halves are tested separately below.
                if (viewRangeStart < viewRangeEnd) {

                    // If center of view not passing from 0 (range NOT crossing 0)
                    if (bearings[i] >= viewRangeStart && bearings[i] <= viewRangeEnd) {
                        isInRange = true;
                        // Example: heading 90 gives start 60, so bearing 100 gives (100-60)/60 =
                        // 0.667.
                        pixelPercent = (bearings[i] - (double) viewRangeStart) / 60.0;
                    }

                } else {

                    // If center of view crossing 0 (range crossing 0)
                    if (bearings[i] >= viewRangeStart) {
                        // Bearings at or after the start are in the part of the window before
                        // north; heading 10 (start 340) and bearing 350 give (350-340)/60 = 0.167.
                        isInRange = true;
                        pixelPercent = (bearings[i] - (double) viewRangeStart) / 60.0;
                    }
                    // Bearings at or before the end are past north, so 360 is added to measure
                    // from the start; bearing 20 with start 340 gives (20+360-340)/60 = 0.667.
                    if (bearings[i] <= viewRangeEnd) {
                        isInRange = true;
                        pixelPercent = (bearings[i] + 360 - (double) viewRangeStart) / 60.0;
                    }
                }

                // Check if quake is in view range and we have to draw
                if (isInRange) {

                    // Convert screen percent position in screen pixel coordinate
                    double pixelPosition = pixelPercent * (double) Math.max(screenWidth, screenHeight);

                    // Calculate the right pin icon
                    int resource = R.drawable.star_white2;
                    // Thresholds are tested in rising order so the last match wins: white below 2,
                    // green from 2, yellow from 3.5, red from 4.5, purple from 5.5; M4.0 ends on
                    // yellow.
                    if (magnitudes[i] >= 2)
                        resource = R.drawable.star_green2;
                    if (magnitudes[i] >= 3.5)
                        resource = R.drawable.star_yellow2;
                    if (magnitudes[i] >= 4.5)
                        resource = R.drawable.star_red2;
                    if (magnitudes[i] >= 5.5)
                        resource = R.drawable.star_purple2;

                    // EMSC extra icon
                    if (selectedProvider.equalsIgnoreCase("EMSC")) {
                        resource = R.drawable.dyamond_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.dyamond_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.dyamond_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.dyamond_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.dyamond_purple2;
                    }

                    // INGV extra icon
                    if (selectedProvider.equalsIgnoreCase("INGV")) {
                        resource = R.drawable.circle_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.circle_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.circle_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.circle_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.circle_purple2;
                    }

                    // IGN extra icon
                    if (selectedProvider.equalsIgnoreCase("IGN")) {
                        resource = R.drawable.square_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.square_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.square_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.square_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.square_purple2;
                    }

                    // CSI extra icon
                    if (selectedProvider.equalsIgnoreCase("CSI")) {
                        resource = R.drawable.penta_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.penta_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.penta_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.penta_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.penta_purple2;
                    }

                    // JMA extra icon
                    if (selectedProvider.equalsIgnoreCase("JMA")) {
                        resource = R.drawable.esa_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.esa_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.esa_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.esa_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.esa_purple2;
                    }

                    // Ineter extra icon
                    if (selectedProvider.equalsIgnoreCase("Ineter")) {
                        resource = R.drawable.triangle_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.triangle_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.triangle_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.triangle_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.triangle_purple2;
                    }

                    // SSN extra icon
                    if (selectedProvider.equalsIgnoreCase("SSN")) {
                        resource = R.drawable.star4_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.star4_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.star4_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.star4_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.star4_purple2;
                    }

                    // SGC extra icon
                    if (selectedProvider.equalsIgnoreCase("SGC")) {
                        resource = R.drawable.star3_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.star3_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.star3_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.star3_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.star3_purple2;
                    }

                    // RSN extra icon
                    if (selectedProvider.equalsIgnoreCase("RSN")) {
                        resource = R.drawable.triangle2_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.triangle2_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.triangle2_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.triangle2_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.triangle2_purple2;
                    }

                    // CSN extra icon
                    if (selectedProvider.equalsIgnoreCase("CSN")) {
                        resource = R.drawable.star3f_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.star3f_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.star3f_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.star3f_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.star3f_purple2;
                    }

                    // FUNVISIS extra icon
                    if (selectedProvider.equalsIgnoreCase("FUNVISIS")) {
                        resource = R.drawable.star6_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.star6_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.star6_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.star6_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.star6_purple2;
                    }

                    // GEONET extra icon
                    if (selectedProvider.equalsIgnoreCase("GEONET")) {
                        resource = R.drawable.oct_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.oct_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.oct_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.oct_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.oct_purple2;
                    }

                    // INPRES extra icon
                    if (selectedProvider.equalsIgnoreCase("INPRES")) {
                        resource = R.drawable.star4r_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.star4r_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.star4r_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.star4r_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.star4r_purple2;
                    }

                    // IGEPN extra icon
                    if (selectedProvider.equalsIgnoreCase("IGEPN")) {
                        resource = R.drawable.triround_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.triround_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.triround_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.triround_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.triround_purple2;
                    }

                    // PHIVOLCS extra icon
                    if (selectedProvider.equalsIgnoreCase("PHIVOLCS")) {
                        resource = R.drawable.triround_inner_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.triround_inner_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.triround_inner_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.triround_inner_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.triround_inner_purple2;
                    }

                    // IGP extra icon
                    if (selectedProvider.equalsIgnoreCase("IGP")) {
                        resource = R.drawable.dyamond_round_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.dyamond_round_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.dyamond_round_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.dyamond_round_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.dyamond_round_purple2;
                    }

                    // UASD extra icon
                    if (selectedProvider.equalsIgnoreCase("UASD")) {
                        // The if/else picks white below 2 and green from 2, the same split the
                        // other blocks reach by overwriting.
                        resource = R.drawable.thick_star_green2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.thick_star_green2;
                        else
                            resource = R.drawable.thick_star_white2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.thick_star_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.thick_star_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.thick_star_purple2;
                    }

                    // RSPR extra icon
                    if (selectedProvider.equalsIgnoreCase("RSPR")) {
                        resource = R.drawable.star6f_white2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.star6f_green2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.star6f_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.star6f_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.star6f_purple2;
                    }

                    // BDTIM extra icon
                    if (selectedProvider.equalsIgnoreCase("BDTIM")) {
                        // This block and the ones for UASD and NCS use the same thick-star icon
                        // set.
                        resource = R.drawable.thick_star_green2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.thick_star_green2;
                        else
                            resource = R.drawable.thick_star_white2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.thick_star_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.thick_star_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.thick_star_purple2;
                    }

                    // NCS extra icon
                    if (selectedProvider.equalsIgnoreCase("NCS")) {
                        resource = R.drawable.thick_star_green2;
                        if (magnitudes[i] >= 2)
                            resource = R.drawable.thick_star_green2;
                        else
                            resource = R.drawable.thick_star_white2;
                        if (magnitudes[i] >= 3.5)
                            resource = R.drawable.thick_star_yellow2;
                        if (magnitudes[i] >= 4.5)
                            resource = R.drawable.thick_star_red2;
                        if (magnitudes[i] >= 5.5)
                            resource = R.drawable.thick_star_purple2;
                    }



                    // Load the icon to display
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource);

                    // Print text only for the quake nearest the view axis, not close to one already labelled
                    float verticalViewAxisDistance = (float) Math.abs(heading - bearings[i]);
                    // Folds the raw difference into 0..180 so headings across north compare
                    // correctly; heading 5 and bearing 355 give 350, folded to 10.
                    if (verticalViewAxisDistance > 180)
                        verticalViewAxisDistance = 360 - verticalViewAxisDistance;
                    boolean canPrintText = true;
                    // Only events within 10 degrees of the centre line may get text.
                    if (Math.abs(verticalViewAxisDistance) > 10)
                        canPrintText = false;
                    // Any other event passing the same filters that lies nearer the centre line
                    // blocks the text; the test is strictly less-than, so an event never blocks
                    // itself and equal distances do not block each other.
                    for (int j2 = 0; j2 < latitudes.length; j2++) {
                        if (!(providers[j2].equals(selectedProvider)))
                            continue;
                        if (!(distances[j2] <= maxDistance))
                            continue;
                        if (!(magnitudes[j2] >= minMagnitude))
                            continue;
                        float verticalViewAxisDistance2 = (float) Math.abs(heading - bearings[j2]);
                        if (verticalViewAxisDistance2 > 180)
                            verticalViewAxisDistance2 = 360 - verticalViewAxisDistance2;
                        if (verticalViewAxisDistance2 < verticalViewAxisDistance)
                            canPrintText = false;
                    }
                    // Text is also blocked when an event already labelled earlier in this frame
                    // lies within 10 degrees of bearing; since drawnMarkers was reset at the start
                    // of the frame, only earlier indexes can be set.
                    for (int j2 = 0; j2 < latitudes.length; j2++) {
                        boolean isOnSameBearing = Math.abs(bearings[i] - bearings[j2]) < 10;
                        if (isOnSameBearing && drawnMarkers[j2])
                            canPrintText = false;
                    }

                    // Draw and rotate the icon based on orientation
                    canvas.save();
                    // The icon sits on the middle of the short screen axis with a red line out to
                    // the bar's edge; the bitmap is offset by half its size so it centres on that
                    // point.
                    switch (rotation) {
                        case Surface.ROTATION_270:

                            // Draw vertical line on bar
                            p.setStrokeWidth(2);
                            p.setColor(Color.RED);
                            // In landscape the red line runs from mid-height down to the bottom
                            // bar at the event's x position.
                            canvas.drawLine(Math.round(pixelPosition), (float) screenHeight / 2, Math.round(pixelPosition), screenHeight, p);

                            // Draw icon
                            canvas.rotate(0, Math.round(pixelPosition), (float) screenHeight / 2);
                            canvas.drawBitmap(bitmap, (float) Math.round(pixelPosition) - (float) bitmap.getWidth() / 2, ((float) screenHeight / 2) - (float) bitmap.getHeight() / 2, p);

                            // Print text
                            if (canPrintText) {
                                p.setStrokeWidth(0);
                                // Text colour follows the same magnitude bands as the icons, with
                                // magenta from 5.5 upward.
                                if (magnitudes[i] < 2)
                                    p.setColor(Color.WHITE);
                                else if (magnitudes[i] >= 2 && magnitudes[i] < 3.5)
                                    p.setColor(Color.GREEN);
                                else if (magnitudes[i] >= 3.5 && magnitudes[i] < 4.5)
                                    p.setColor(Color.YELLOW);
                                else if (magnitudes[i] >= 4.5 && magnitudes[i] < 5.5)
                                    p.setColor(Color.RED);
                                else p.setColor(Color.MAGENTA);
                                // Rounded to whole units: 123.6 km shows 124km, or 77 mi after
                                // converting with 0.621371 (123.6 × 0.621371 = 76.8).
                                String distanceString = (int) Math.round(distances[i]) + "km";
                                if (unitOfMeasure != 0)
                                    distanceString = (int) Math.round(distances[i] * 0.621371) + " mi";
                                // Three labels stack upward from the icon at 3, 6 and 9 spacing
                                // units: distance, then magnitude, then age.
                                canvas.drawText(distanceString, Math.round(pixelPosition), (float) screenHeight / 2 - 3 * lineInterlineaPx, p);
                                // The magnitude uses Java's default double text, so 4.0 prints as
                                // M4.0.
                                distanceString = "M" + magnitudes[i];
                                canvas.drawText(distanceString, Math.round(pixelPosition), (float) screenHeight / 2 - 6 * lineInterlineaPx, p);
                                distanceString = timeAgoTexts[i];
                                canvas.drawText(distanceString, Math.round(pixelPosition), (float) screenHeight / 2 - 9 * lineInterlineaPx, p);
                            }
                            break;
                        case Surface.ROTATION_180:

                            // Draw vertical line on bar
                            p.setStrokeWidth(2);
                            p.setColor(Color.RED);
                            // In portrait the red line runs from mid-width left to the bar at the
                            // event's y position.
                            canvas.drawLine(screenWidth / 2, Math.round(pixelPosition), 0, Math.round(pixelPosition), p);

                            // Draw icon
                            canvas.rotate(90, screenWidth / 2, Math.round(pixelPosition));
                            canvas.drawBitmap(bitmap, ((float) screenWidth / 2) - (float) bitmap.getHeight() / 2, Math.round(pixelPosition) - (float) bitmap.getWidth() / 2, p);

                            // Print text
                            if (canPrintText) {
                                p.setStrokeWidth(0);
                                if (magnitudes[i] < 2)
                                    p.setColor(Color.WHITE);
                                else if (magnitudes[i] >= 2 && magnitudes[i] < 3.5)
                                    p.setColor(Color.GREEN);
                                else if (magnitudes[i] >= 3.5 && magnitudes[i] < 4.5)
                                    p.setColor(Color.YELLOW);
                                else if (magnitudes[i] >= 4.5 && magnitudes[i] < 5.5)
                                    p.setColor(Color.RED);
                                else p.setColor(Color.MAGENTA);
                                String distanceString = (int) Math.round(distances[i]) + "km";
                                if (unitOfMeasure != 0)
                                    distanceString = (int) Math.round(distances[i] * 0.621371) + " mi";
                                canvas.drawText(distanceString, (float) screenWidth / 2, Math.round(pixelPosition) - 3 * lineInterlineaPx, p);
                                distanceString = "M" + magnitudes[i];
                                canvas.drawText(distanceString, (float) screenWidth / 2, Math.round(pixelPosition) - 6 * lineInterlineaPx, p);
                                distanceString = timeAgoTexts[i];
                                canvas.drawText(distanceString, (float) screenWidth / 2, Math.round(pixelPosition) - 9 * lineInterlineaPx, p);
                            }
                            break;
                        case Surface.ROTATION_90:

                            // Draw vertical line on bar
                            p.setStrokeWidth(2);
                            p.setColor(Color.RED);
                            canvas.drawLine(Math.round(pixelPosition), (float) screenHeight / 2, Math.round(pixelPosition), screenHeight, p);

                            // Draw icon
                            canvas.rotate(0, Math.round(pixelPosition), (float) screenHeight / 2);
                            canvas.drawBitmap(bitmap, (float) Math.round(pixelPosition) - (float) bitmap.getWidth() / 2, ((float) screenHeight / 2) - (float) bitmap.getHeight() / 2, p);

                            // Print text
                            if (canPrintText) {
                                p.setStrokeWidth(0);
                                if (magnitudes[i] < 2)
                                    p.setColor(Color.WHITE);
                                else if (magnitudes[i] >= 2 && magnitudes[i] < 3.5)
                                    p.setColor(Color.GREEN);
                                else if (magnitudes[i] >= 3.5 && magnitudes[i] < 4.5)
                                    p.setColor(Color.YELLOW);
                                else if (magnitudes[i] >= 4.5 && magnitudes[i] < 5.5)
                                    p.setColor(Color.RED);
                                else p.setColor(Color.MAGENTA);
                                String distanceString = (int) Math.round(distances[i]) + "km";
                                if (unitOfMeasure != 0)
                                    distanceString = (int) Math.round(distances[i] * 0.621371) + " mi";
                                canvas.drawText(distanceString, Math.round(pixelPosition), (float) screenHeight / 2 - 3 * lineInterlineaPx, p);
                                distanceString = "M" + magnitudes[i];
                                canvas.drawText(distanceString, Math.round(pixelPosition), (float) screenHeight / 2 - 6 * lineInterlineaPx, p);
                                distanceString = timeAgoTexts[i];
                                canvas.drawText(distanceString, Math.round(pixelPosition), (float) screenHeight / 2 - 9 * lineInterlineaPx, p);
                            }
                            break;
                        case Surface.ROTATION_0:

                            // Draw vertical line on bar
                            p.setStrokeWidth(2);
                            p.setColor(Color.RED);
                            canvas.drawLine((float) screenWidth / 2, Math.round(pixelPosition), 0, Math.round(pixelPosition), p);

                            // Draw icon
                            canvas.rotate(90, screenWidth / 2, Math.round(pixelPosition));
                            canvas.drawBitmap(bitmap, ((float) screenWidth / 2) - (float) bitmap.getHeight() / 2, Math.round(pixelPosition) - (float) bitmap.getWidth() / 2, p);

                            // Print text
                            if (canPrintText) {
                                p.setStrokeWidth(0);
                                if (magnitudes[i] < 2)
                                    p.setColor(Color.WHITE);
                                else if (magnitudes[i] >= 2 && magnitudes[i] < 3.5)
                                    p.setColor(Color.GREEN);
                                else if (magnitudes[i] >= 3.5 && magnitudes[i] < 4.5)
                                    p.setColor(Color.YELLOW);
                                else if (magnitudes[i] >= 4.5 && magnitudes[i] < 5.5)
                                    p.setColor(Color.RED);
                                else p.setColor(Color.MAGENTA);
                                String distanceString = (int) Math.round(distances[i]) + "km";
                                if (unitOfMeasure != 0)
                                    distanceString = (int) Math.round(distances[i] * 0.621371) + " mi";
                                canvas.drawText(distanceString, (float) screenWidth / 2, Math.round(pixelPosition) - 3 * lineInterlineaPx, p);
                                distanceString = "M" + magnitudes[i];
                                canvas.drawText(distanceString, (float) screenWidth / 2, Math.round(pixelPosition) - 6 * lineInterlineaPx, p);
                                distanceString = timeAgoTexts[i];
                                canvas.drawText(distanceString, (float) screenWidth / 2, Math.round(pixelPosition) - 9 * lineInterlineaPx, p);
                            }
                            break;
                    }
                    // Undoes the rotation applied inside the switch so the next event starts from
                    // an unrotated canvas.
                    canvas.restore();

                    // Mark as drawn
                    if (canPrintText)
                        drawnMarkers[i] = true;
                }
            }
            // Posting shows the new frame; the locked canvas is returned even when no event fell
            // inside the window.
            overlayHolder.unlockCanvasAndPost(canvas);
        }
        // Cleared outside the null check so a failed lock does not stop later readings from
        // drawing.
        drawing = false;
    }

    /**
     * Calculate elapsed minutes from input date (Paris time) to this moment.
     * 0 if date is null.
     * @param date event date
     * @return elapsed minutes
     */
    private int minutesSince(String date) {
        int res = 0;
        if (date!=null) {
            // If parsing fails, inputDate stays at the current time, so the result is close to 0.
            Date inputDate=new Date();
            try {
                inputDate=dateFormat.parse(date);
            }
            catch(ParseException pe) {
                if (pe.getMessage()!=null) Log.d("EQN",pe.getMessage());
            }

            // Quake date to local time
            int offset = parisTimeZone.getOffset(inputDate.getTime()) - localTimeZone.getOffset(inputDate.getTime());
            // The string was parsed in the device zone, so it is shifted by the Paris-minus-local
            // offset to get the real instant; with Paris at UTC+1 and the device at UTC the offset
            // is 3,600,000 ms and one hour is subtracted.
            inputDate = new Date(inputDate.getTime() - offset);

            // Time elapsed
            Date now = new Date();
            long diff = now.getTime() - inputDate.getTime();
            // Milliseconds converted to minutes and rounded: 150,000 ms gives 2.5, which rounds to
            // 3. A date in the future gives a negative count.
            res = (int)Math.round(diff/1000d/60d);
        }
        return res;
    }

    /**
     * Format the time elapsed since the input date as short text (minutes, hours or days).
     * @param quakeDate event date
     * @return elapsed time text
     */
    private String formatAge(String quakeDate) {
        String res;
        int minutes = minutesSince(quakeDate);
        // Under an hour shows minutes, under a day rounded hours, otherwise rounded days; 90
        // minutes gives 1.5, rounded to 2 hours, and 2000 minutes gives 1.39, rounded to 1 day.
        // Negative counts fall into the minutes branch.
        if (minutes<60) {
            res=Math.round(minutes)+getString(R.string.short_minute);
        } else if (minutes<24*60) {
            res=Math.round(minutes/60d)+getString(R.string.short_hour);
        } else {
            res=Math.round(minutes/60d/24d)+getString(R.string.short_day);
        }
        return res;
    }

    // Get screen max Y-axis
    private static int getScreenHeight() {
        // Taken from the system-wide resources rather than this activity's, so it reports the
        // display metrics, not the window size.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    // Get screen max X-axis
    private static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Calculate bearing in degree from first point to second
     *
     * @param lat1 Latitude point1
     * @param lng1 Longitude point1
     * @param lat2 Latitude point2
     * @param lng2 Longitude point2
     *
     * @return bearing in degrees (0-360)
     */
    private double calculateBearing(double lat1, double lng1, double lat2, double lng2){

        double latitude1 = Math.toRadians(lat1);
        double latitude2 = Math.toRadians(lat2);
        double longDiff= Math.toRadians(lng2)-Math.toRadians(lng1);
        // y and x are the east and north components of the direction toward point 2 as seen from
        // point 1, so atan2(y, x) is the initial great-circle bearing.
        double y= Math.sin(longDiff)*Math.cos(latitude2);
        double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

        // atan2 returns -180..180 degrees; adding 360 before the modulo maps it to 0..360, so -90
        // becomes 270 and 45 stays 45.
        return (Math.toDegrees(Math.atan2(y, x))+360)%360;   //in degrees
    }

    /** Calculate geodesic distance (haversine) between two points specified by latitude/longitude (in numeric degrees).
     * @param lat1 latitude/longitude point 1
     * @param lon1 latitude/longitude point 1
     * @param lat2 latitude/longitude point 2
     * @param lon2 latitude/longitude point 2
     * @return distance (km)
     */
    private double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in kilometres, which makes the result kilometres.
        double R = 6371.0;

        // Dividing by 360 and multiplying by 2π turns degrees into radians; f1 is the longitude
        // term and f2 the latitude term of the haversine sum.
        double f1 = Math.cos(lat1 / 360 * 2 * Math.PI) * Math.cos(lat2 / 360 * 2 * Math.PI) * Math.pow(Math.sin((lon1 - lon2) / 360 * 2 * Math.PI / 2), 2);
        double f2 = Math.pow(Math.sin((lat1 - lat2) / 360 * 2 * Math.PI / 2), 2);
        double a = f1 + f2;
        // c is the central angle in radians; two points one degree of latitude apart give c ≈
        // 0.01745 and d ≈ 111.2 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;

        return d;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both the title and the status bar are removed before setContentView, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Custom header layout
        setContentView(R.layout.liveview);
        // Fifteen readings feed the weighted heading average in onSensorChanged.
        headingHistory=new float[15];

        // Time stuff
        parisTimeZone=TimeZone.getTimeZone("Europe/Paris");
        // minutesSince uses these two zones to turn Paris-time strings into instants relative to
        // the device clock.
        localTimeZone=TimeZone.getDefault();
        // The pattern must match the incoming date strings; strings that do not match make
        // minutesSince fall back to the current time.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // Get events and parameters passed to task
        Bundle extras = getIntent().getExtras();
        // Without extras onCreate sets up nothing else: no event arrays, views, holders or
        // sensors.
        if (extras != null) {
            // latitudes.length sizes every derived array, so the longitude, date, magnitude and
            // provider arrays must be at least that long.
            latitudes = extras.getDoubleArray("com.solvono.distquakenoads.latitude_vector");
            double[] longitudes = extras.getDoubleArray("com.solvono.distquakenoads.longitude_vector");
            magnitudes = extras.getDoubleArray("com.solvono.distquakenoads.magnitude_vector");
            providers = extras.getStringArray("com.solvono.distquakenoads.provider_vector");
            String[] dates = extras.getStringArray("com.solvono.distquakenoads.date_vector");
            selectedProvider = extras.getString("com.solvono.distquakenoads.selected_provider");
            maxDistance = extras.getInt("com.solvono.distquakenoads.maxdistance");
            minMagnitude = extras.getDouble("com.solvono.distquakenoads.minmagnitude");
            unitOfMeasure = extras.getInt("com.solvono.distquakenoads.unit_of_measure");
            // The origin defaults to 0,0 when these extras are missing.
            float currentLatitude = extras.getFloat("com.solvono.distquakenoads.origin_latitude", 0F);
            float currentLongitude = extras.getFloat("com.solvono.distquakenoads.origin_longitude", 0F);
            distances = new double[latitudes.length];
            bearings = new double[latitudes.length];
            timeAgoTexts = new String[latitudes.length];
            drawnMarkers = new boolean[latitudes.length];
            for (int i=0; i<latitudes.length; i++) {

                // Calculate distance and bearing for each event
                distances[i] = haversineDistance(currentLatitude, currentLongitude, latitudes[i], longitudes[i]);
                bearings[i] = calculateBearing(currentLatitude, currentLongitude, latitudes[i], longitudes[i]);

                // Calculate time ago info
                timeAgoTexts[i] = formatAge(dates[i]);
            }
            // The same callbacks are registered on both holders, so surfaceCreated, surfaceChanged
            // and surfaceDestroyed fire for each surface.
            cameraView = findViewById(R.id.CameraView);
            cameraHolder = cameraView.getHolder();
            cameraHolder.addCallback(this);
            // Marks the preview surface as secure, which keeps its content out of screenshots and
            // off non-secure displays.
            cameraView.setSecure(true);
            transparentView = findViewById(R.id.TransparentView);
            overlayHolder = transparentView.getHolder();
            overlayHolder.addCallback(this);
            // A translucent format together with media-overlay Z order puts the overlay above the
            // camera preview while its cleared pixels stay see-through.
            overlayHolder.setFormat(PixelFormat.TRANSLUCENT);
            transparentView.setZOrderMediaOverlay(true);
            screenWidth = getScreenWidth();
            screenHeight = getScreenHeight();
            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            // Heading needs both sensors; if either is missing nothing is registered and the
            // overlay is never drawn.
            if (sensorManager != null) {
                Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if ((accel != null) && (compass != null)) {
                    // Delivered at SENSOR_DELAY_UI rate, then throttled further to one heading
                    // every 50 ms in onSensorChanged.
                    sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
                    sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);

                    // Auto-stop after 10 minutes
                    // 600000 ms is 10 minutes, after which sensor updates stop and the overlay
                    // freezes.
                    long delayInMilliseconds = 600000L;
                    handler.postDelayed(this::releaseSensors, delayInMilliseconds);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters both sensors and drops the pending auto-stops; onResume registers and
        // schedules them again.
        sensorManager.unregisterListener(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sensors are looked up and registered again here, since onPause unregisters them.
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if ((accel != null) && (compass != null)) {
                sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);

                // Auto-stop after 10 minutes
                long delayInMilliseconds = 600000L;
                // Scheduled afresh on every resume, because onPause removes all pending callbacks.
                handler.postDelayed(this::releaseSensorsDelayed, delayInMilliseconds);
            }
        }
    }

    /**
     * Accuracy changes are ignored; the heading uses whatever readings arrive.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Read sensor
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Cloned because the framework may reuse the event's values array for later events.
            gravityValues = event.values.clone();
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagneticValues = event.values.clone();
        }

        if ((gravityValues != null) && (geomagneticValues != null)) {
            long now = System.currentTimeMillis();
            // At most one heading computation every 50 ms, timed from the last attempt whether or
            // not the rotation matrix was obtained.
            if (now-lastSensorUpdate>50) { // Once every 50msec
                float[] R = new float[9];
                float[] I = new float[9];
                // getRotationMatrix returns false when the gravity reading is too weak, for
                // example in free fall; that reading is then dropped.
                boolean success = SensorManager.getRotationMatrix(R, I, gravityValues, geomagneticValues);
                if (success) {
                    float[] orientation = new float[3];
                    // Mapping the device Y axis to world Z treats the phone as held upright with
                    // the camera facing outward, so the azimuth follows the camera's direction.
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, R);
                    SensorManager.getOrientation(R, orientation);
                    // Azimuth in radians (-π..π) is turned into degrees and moved into 0..360.
                    headingHistory[headingCount]=(float) (Math.toDegrees(orientation[0])+360) % 360;
                    // Until the buffer is full the count advances. After that, slot 14 is written
                    // and everything shifts left by one, so the newest reading sits at index 13
                    // and the average over the first 14 slots includes it.
                    if (headingCount < (headingHistory.length - 1)) {
                        headingCount++;
                    } else {
                        System.arraycopy(headingHistory, 1, headingHistory,0, headingHistory.length-1);
                    }

                    // Calculate average heading with weights
                    float averageSinWeight=0;
                    float averageCosWeight=0;
                    float weightSum=0;
                    // Weights rise 1, 2, … headingCount with index, so newer readings count more.
                    // Averaging sine and cosine avoids the jump at north: 350 and 10 average to 0,
                    // not 180.
                    for(int i=0; i<headingCount; i++) {
                        averageSinWeight=averageSinWeight+((i+1)*(float)Math.sin(Math.toRadians(headingHistory[i])));
                        averageCosWeight=averageCosWeight+((i+1)*(float)Math.cos(Math.toRadians(headingHistory[i])));
                        weightSum=weightSum+(i+1);
                    }
                    float averageSin=averageSinWeight/weightSum;
                    float averageCos=averageCosWeight/weightSum;
                    // atan2 gives -180..180 and is mapped to 0..360; Math.round below can yield
                    // 360, which drawCompass folds back through its modulo and window wrap.
                    float finalHeading=(float) (Math.toDegrees(Math.atan2(averageSin, averageCos))+360) % 360;

                    // Draw and notify
                    if (!drawing) {
                        drawing = true;
                        synchronized (cameraHolder) {
                            drawCompass(Math.round(finalHeading));
                        }
                    }
                }
                // Updated after every throttled attempt so a failed matrix still waits 50 ms
                // before the next try.
                lastSensorUpdate=now;
            }
        }
    }

    // Surface listener
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Fires for both surfaces; restartPreview returns early until the camera is open.
        restartPreview();
    }

    // Surface listener
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() without an id opens the first back-facing camera; if it throws, the
            // error is logged and camera stays null.
            camera = Camera.open();
        }
        catch (RuntimeException e) {
            Log.i("Exception", e.toString());
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the natural portrait rotation turns the preview by 90 degrees; the other rotations
        // keep the camera's default orientation.
        if (display.getRotation() == Surface.ROTATION_0) {
            camera.setDisplayOrientation(90);
        }
        // Applies the flash-off setting before the preview starts.
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            if (e.getMessage()!=null) Log.d("EQN",e.getMessage());
        }
    }

    // Surface listener
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Both surfaces report here; the camera, if it opened, is released once.
        if (camera != null) {
            // Frees the camera for other apps; setting the field to null lets restartPreview and
            // the second surface's callback skip it.
            camera.release();
            camera = null;
        }
    }

}
