/*
 * Robolectric tests for LiveView, the camera screen with a quake overlay. A replacement
 * SurfaceView shadow hands out a new RecordingCanvas on each lockCanvas and keeps it in the static
 * lastFrame, so a test can inspect the texts, line colours and bitmaps of the last frame drawn.
 * The first test passes five quakes as intent extras, starts the camera preview and sends
 * accelerometer and compass events. It then checks the compass labels, the pins that pass the
 * provider, distance and magnitude filters, and the label of the nearest quake. The second makes
 * Camera.open throw and drives the surface callbacks by hand to check the screen still survives to
 * its end.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveViewTest.DrawableSurfaceView.class)
public class LiveViewTest {

    /** Robolectric's surface holder hands out no canvas; this one hands out a recording canvas. */
    @Implements(SurfaceView.class)
    public static class DrawableSurfaceView extends ShadowSurfaceView {
        /**
         * Static because Robolectric creates the shadow instances; it holds the canvas of the
         * latest lockCanvas and survives between tests.
         */
        static RecordingCanvas lastFrame;
        /**
         * The anonymous holder reads surface only when getSurface is called, after construction,
         * although surface is declared below it.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // A new canvas per lock keeps each frame's records apart, so lastFrame holds only
                // the last frame drawn.
                lastFrame = new RecordingCanvas();
                return lastFrame;
            }

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        private final Surface surface = new Surface();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A camera that another app holds: opening it fails, as it does on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void overlayDrawsCompassAndFilteredPinsWithNearestLabel() {
        // Cleared because the static frame would otherwise hold a previous test's drawing.
        DrawableSurfaceView.lastFrame = null;
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Both sensors are added, so LiveView can find an accelerometer and a magnetometer to
        // listen to.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(compass);
        // the quakes' times are Paris time; a Paris device keeps a daylight-saving change out of the ages
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        SimpleDateFormat paris = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The dates are formatted in Paris time, five minutes before now, which the overlay is
        // expected to show as the age "5m".
        String fiveMinutesAgo = paris.format(new Date(System.currentTimeMillis() - 5 * 60000));
        // from 0,0: north 111 km M4; bearing 5 M2.5; wrong provider; too far; too weak
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveView.class)
                .putExtra("com.solvono.distquakenoads.latitude_vector", new double[] { 1, 1, 1, 3, 1 })
                .putExtra("com.solvono.distquakenoads.longitude_vector", new double[] { 0, 0.0875, 0, 0, 0 })
                .putExtra("com.solvono.distquakenoads.magnitude_vector", new double[] { 4.0, 2.5, 4.0, 4.0, 1.0 })
                .putExtra("com.solvono.distquakenoads.provider_vector", new String[] { "EMSC", "EMSC", "INGV", "EMSC", "EMSC" })
                .putExtra("com.solvono.distquakenoads.date_vector", new String[] { fiveMinutesAgo, fiveMinutesAgo, fiveMinutesAgo, fiveMinutesAgo, fiveMinutesAgo })
                .putExtra("com.solvono.distquakenoads.selected_provider", "EMSC")
                .putExtra("com.solvono.distquakenoads.maxdistance", 200)
                .putExtra("com.solvono.distquakenoads.minmagnitude", 1.5);
        // On latitude 1, longitude 0.0875 lies at atan(0.0875/1) ≈ 5.0°, hence the "5°" label. One
        // degree of latitude is about 111 km, while latitude 3 is about 333 km away, beyond the
        // maximum of 200 km.
        LiveView activity = Robolectric.buildActivity(LiveView.class, intent).setup().get();

        SurfaceView cameraView = activity.findViewById(R.id.CameraView);
        // Robolectric creates no real surface, so each registered callback is told of creation by
        // hand, which opens the camera and starts the preview.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) cameraView.getHolder()).getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        // Reads LiveView's private field "camera" to check its preview state.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // device upright, camera facing north
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[] { 0, 9.81f, 0 }).setTimestamp(1).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                .setValues(new float[] { 0, -40, -20 }).setTimestamp(2).build());

        // The frame drawn after both sensor events reflects the new heading.
        RecordingCanvas frame = DrawableSurfaceView.lastFrame;
        // lineColors is indexed like texts, so this reads the colour each label was drawn with:
        // red for north, green for the quake bearing.
        assertEquals(Color.RED, (int) frame.lineColors.get(frame.texts.indexOf("N")));
        assertEquals(Color.GREEN, (int) frame.lineColors.get(frame.texts.indexOf("5°")));
        // Labels at 330° and 30° show the dial covers at least 30° either side of north.
        assertTrue(frame.texts.contains("330°") && frame.texts.contains("30°"));
        // EMSC pins: yellow for M4, green for M2.5
        assertEquals(2, frame.bitmaps.size());
        assertEquals(0xFFFFD600, frame.bitmaps.get(0).getPixel(12, 12));
        assertEquals(0xFF00C853, frame.bitmaps.get(1).getPixel(12, 12));
        // Only the nearest quake gets a label. The M4 quake lies at about 111.2 km, and the M2.5
        // one at sqrt(1 + 0.0875²) ≈ 1.004° ≈ 111.6 km, so "M2.5" must not appear.
        assertTrue(frame.texts.containsAll(Arrays.asList("111km", "M4.0", "5m")));
        assertFalse(frame.texts.contains("M2.5"));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraInUseLeavesTheScreenOpenAndClosable() {
        // Empty arrays give the overlay no quakes; no provider, distance or magnitude extras are
        // passed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveView.class)
                .putExtra("com.solvono.distquakenoads.latitude_vector", new double[0])
                .putExtra("com.solvono.distquakenoads.longitude_vector", new double[0])
                .putExtra("com.solvono.distquakenoads.magnitude_vector", new double[0])
                .putExtra("com.solvono.distquakenoads.provider_vector", new String[0])
                .putExtra("com.solvono.distquakenoads.date_vector", new String[0]);
        LiveView activity = Robolectric.buildActivity(LiveView.class, intent).setup().get();
        SurfaceHolder[] holders = { ((SurfaceView) activity.findViewById(R.id.CameraView)).getHolder(),
                ((SurfaceView) activity.findViewById(R.id.TransparentView)).getHolder() };
        // The activity's own callbacks are called directly for both surfaces, with a 480 × 800
        // size, while the camera cannot open.
        for (SurfaceHolder holder : holders) {
            activity.surfaceCreated(holder);
            activity.surfaceChanged(holder, 0, 480, 800);
        }
        for (SurfaceHolder holder : holders) {
            activity.surfaceDestroyed(holder);
        }
        // The field stays null once both surfaces are destroyed, and no call above threw.
        assertNull(ReflectionHelpers.getField(activity, "camera"));
    }
}
