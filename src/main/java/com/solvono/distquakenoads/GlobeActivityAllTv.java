/*
 * Shows a map whose camera centre is the point the user acts on, in one of two modes chosen by the
 * "map_type" intent extra. Mode 1 draws two circles around the saved home point; its button
 * measures the distance to the centre and, only between 60 and 750 km, posts that point to the
 * server in an AsyncTask and shows the reply as a dialog. Mode 2 saves the centre as the home
 * point in the shared preferences and moves the house marker there. Both modes share buttons that
 * zoom and pan the camera. Each camera move redraws two blue lines crossing at the centre. The map
 * is requested in onResume and set up once onMapReady delivers it.
 */
package com.solvono.distquakenoads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;


import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own camera listener and map-ready callback, so setupMap can register "this"
 * directly.
 */
public class GlobeActivityAllTv extends FragmentActivity implements
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, OnMapReadyCallback
{
    /**
     * 1 selects the simulation mode and 2 the set-home mode; any other value shows neither mode
     * button and draws no circles.
     */
    private int mapType;

    /**
     * Stays null until onMapReady runs, so every button handler checks it before touching the
     * camera.
     */
    private GoogleMap map;
    /**
     * The two crosshair lines currently on the map, kept so the next camera callback can remove
     * them before adding new ones.
     */
    private Polyline latLine, lngLine;
    /**
     * Created in setupMap and moved, not re-added, by saveHouseLocation.
     */
    private Marker houseMarker;
    /**
     * Lets whichever of setupMap, onCameraIdle or onCameraMove runs first give focus to button6;
     * it is then cleared so focus is moved only once.
     */
    private boolean focusPending = true;

    /**
     * Same preference file that getSavedLocation opens, keyed by MainActivity's simple name.
     */
    private SharedPreferences prefs;

    /**
     * True between onResume and onPause; the alert task reads it to skip showing results while the
     * activity is paused.
     */
    private boolean resumed;

    /**
     * Returns {lat, lon} as floats, falling back to 0 for a key that has never been written.
     */
    private float[] getSavedLocation()
    {
        final SharedPreferences mPrefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        float lat = mPrefs.getFloat("tv_lat", 0f);
        float lon = mPrefs.getFloat("tv_lon", 0f);

        return new float[]{lat, lon};
    }

    // Haversine distance between two points in degrees
    private double distanceKm(double lat1, double lng1, double lat2, double lng2)
    {
        // Mean Earth radius; the result is therefore in kilometres.
        double earthRadius = 6371; //km
        // Dividing by 360 and multiplying by 2π converts degrees to radians, e.g. 1° becomes about
        // 0.01745 rad.
        double dLat = (lat1 - lat2) / 360 * 2 * Math.PI;
        double dLon = (lng1 - lng2) / 360 * 2 * Math.PI;
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(lat1 / 360 * 2 * Math.PI) * Math.cos(lat2 / 360 * 2 * Math.PI) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);
        // For (0,0) to (0,1) the steps give a ≈ 7.6e-5 and c ≈ 0.01745, so the result is about
        // 111.2 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return earthRadius * c;
    }

    /**
     * Raw AsyncTask: the Context array passed to execute is unused by the request; the real
     * outcome travels through the status and response fields, which onPostExecute can read after
     * doInBackground finishes.
     */
    private class AlertCheckTask extends AsyncTask
    {
        private final double lat;
        private final double lon;
        private final double distance;

        /**
         * Copies of the "top10k_owned" and "top100k_owned" preferences; each is sent to the server
         * as "1" or "0" and also picks the dialog text.
         */
        private final boolean top10k;
        private final boolean top100k;

        // 0 = ok, 1 = network error, 2 = server asks to wait
        private int status;

        /**
         * Whole reply body with line breaks dropped, or "nok" after an I/O failure.
         */
        private String response;

        private AlertCheckTask(double lat, double lon, double distance, boolean top10k, boolean top100k)
        {
            this.lat = lat;
            this.lon = lon;
            this.distance = distance;

            this.top10k = top10k;
            this.top100k = top100k;
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // Runs off the main thread, so no views are touched here.
            return fetchAlerts((Context[]) objects);
        }

        /**
         * Posts the camera centre and its distance from home as a form and records the outcome in
         * status and response rather than in the return value.
         */
        protected String fetchAlerts(Context... context)
        {
            Map<String, String> data = new HashMap<>();

            data.put("lat", Double.toString(lat));
            data.put("lon", Double.toString(lon));
            data.put("dis", Double.toString(distance));

            if (top10k)
            {
                data.put("top10k", "1");
            }
            else
            {
                data.put("top10k", "0");
            }

            if (top100k)
            {
                data.put("top100k", "1");
            }
            else
            {
                data.put("top100k", "0");
            }

            // The form fields are lat, lon, dis, top10k and top100k; FormEncoder turns the map
            // into the request body.
            String formEncoded = FormEncoder.encode(data);

            HttpURLConnection urlConnection = null;

            try
            {
                // The endpoint is the server_name string resource with a fixed script name
                // appended.
                URL url = new URL(getString(R.string.server_name) + "distquake_download_alertposition.php");

                // Wrapped by Firebase Performance so the request is timed; both timeouts are 10
                // seconds.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                urlConnection.setRequestMethod("POST");
                // Fixed-length streaming needs the declared byte count to equal what the
                // PrintWriter writes below.
                urlConnection.setFixedLengthStreamingMode(formEncoded.getBytes().length);

                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());

                out.print(formEncoded);
                // Closing the writer finishes the body; getInputStream then waits for the server's
                // reply.
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder total = new StringBuilder();

                String line;

                // readLine strips line endings, so a multi-line reply is joined into one string.
                while ((line = r.readLine()) != null)
                {
                    total.append(line);
                }

                in.close();

                response = total.toString();

                // A reply of "wait" in any letter case becomes status 2; any other reply, empty
                // included, counts as success.
                if (response.equalsIgnoreCase("wait"))
                {
                    status = 2;
                }
                else
                {
                    status = 0;
                }
            }
            catch (IOException e)
            {
                // Any I/O failure, timeouts included, ends as status 1.
                response = "nok";
                status = 1;
            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }

            // Fixed return value; showResult gets it only to pass on to the superclass.
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread after doInBackground, so dialogs and toasts are shown from
            // here.
            showResult((String)result);
        }

        protected void showResult(String result)
        {
            super.onPostExecute(result);

            // While paused nothing is shown and last_alerttime_check is not updated, so the next
            // press is not delayed by the 5 second limit.
            if (!resumed) return;

            if (status == 0)
            {
                // A reply "a#b" sets qs=a and eqs=b; a reply without '#' sets only qs and leaves
                // eqs at 0.
                String[] respSplit = response.split("#");

                int eqs = 0, qs = 0;

                if (respSplit.length > 1)
                {
                    qs = Integer.parseInt(respSplit[0]);
                    eqs = Integer.parseInt(respSplit[1]);
                }
                else
                {
                    qs = Integer.parseInt(respSplit[0]);
                }

                // Needed minutes are qs × 0.15 / 1000, rounded: qs=20000 gives 3.
                double approxTimeNeeded = qs / 1000.0;
                approxTimeNeeded *= 0.15;
                long timeNeededMin = Math.round(approxTimeNeeded);

                // Remaining minutes are distance/4.5 − 3, rounded: 300 km gives 66.67 − 3 = 63.67,
                // so 64.
                long timeRemainingMin = Math.round(distance / 4.5 - 3);

                // Positive means the remaining minutes exceed the needed minutes; with the numbers
                // above, 64 − 3 = 61.
                long timeDiff = timeRemainingMin - timeNeededMin;

                Spanned message;

                // The two flags are tested before any timing case; top10k wins over top100k, and
                // with top10k a qs of 0 picks message6, which shows no count.
                if (top10k)
                {
                    if (qs == 0)
                    {
                        message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message6), "<font color=#ff0000>TOP 10K</font>", Long.toString(timeRemainingMin)));
                    }
                    else
                    {
                        message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message4), "<font color=#ff0000>TOP 10K</font>", Long.toString(timeRemainingMin), "<font color=#ff0000>" + qs + "</font>"));
                    }
                }
                else if (top100k)
                {
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message5), "TOP 100K", Long.toString(timeRemainingMin), "<font color=#ff0000>" + qs + "</font>", "<font color=#ff0000>TOP 10K</font>"));
                }
                else if (timeDiff > 0 && ((float)timeRemainingMin)/timeDiff < 1.4)
                {
                    // Chosen when the margin is positive but small against the remaining time:
                    // 64/61 ≈ 1.05 is below 1.4, so qs=20000 at 300 km lands here.
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message3), "<font color=#008000>" + timeRemainingMin + "</font>", "<font color=#ff0000>" + qs + "</font>", "<font color=#008000>" + eqs + "</font>"));
                }
                else if (timeDiff > 0)
                {
                    // Margin positive and the ratio at least 1.4: qs=200000 gives 30 needed
                    // minutes, 64 − 30 = 34, 64/34 ≈ 1.88, so this text is used with 34.
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message1), "<font color=#008000>" + timeRemainingMin + "</font>", "<font color=#ff0000>" + qs + "</font>", "<font color=#ff0000>" + timeDiff + "</font>", "<font color=#008000>" + eqs + "</font>"));
                }
                else
                {
                    // Margin zero or negative: qs=500000 gives 75 needed minutes, 64 − 75 = −11,
                    // and the text shows 11.
                    message = Html.fromHtml(String.format(getString(R.string.globe_simulation_message2), "<font color=#008000>" + timeRemainingMin + "</font>", "<font color=#ff0000>" + qs + "</font>", "<font color=#ff0000>" + (timeDiff * -1) + "</font>", "<font color=#008000>" + eqs + "</font>"));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(GlobeActivityAllTv.this);

                builder.setMessage(message);
                // The dialog cannot be dismissed by back or an outside tap, only by its button.
                builder.setCancelable(false);

                // The dialog closes itself when the button is pressed
                builder.setNegativeButton(getString(R.string.manual_understood),
                        (dialog, which) -> {});

                AlertDialog alert = builder.create();
                alert.show();

                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(Color.RED);

                // The font is loaded from the app's assets each time a dialog is shown; the
                // message view exists only after show has run.
                Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");

                TextView alertText = alert.findViewById(android.R.id.message);

                alertText.setTextSize(20);
                alertText.setTypeface(typeface);

                // The time of this successful display is what checkAlertPosition compares against
                // for its 5 second limit.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("last_alerttime_check", System.currentTimeMillis());
                editor.apply();
            }
            else
            {
                Toast t;

                if (status == 2)
                {
                    // Status 2 gets a long toast from the globe_simulation_noservice string;
                    // status 1 gets the generic error as a short toast.
                    t = Toast.makeText(getApplicationContext(), getString(R.string.globe_simulation_noservice), Toast.LENGTH_LONG);
                }
                else
                {
                    t = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                }

                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }
    }

    /**
     * Gate for the simulation button: it sends nothing unless 5 seconds have passed since the last
     * shown result and the camera centre is between 60 and 750 km from home.
     */
    private void checkAlertPosition(View v)
    {
        long now = System.currentTimeMillis();
        long lastCheck = prefs.getLong("last_alerttime_check", 0);

        // The stored time defaults to 0, so the first press always passes this check.
        if (now - lastCheck > 5000)
        {
            float[] homeLoc = getSavedLocation();

            final double homeLatitude = homeLoc[0];
            final double homeLongitude = homeLoc[1];

            // Measured from the saved home point to the camera target, which is where the
            // crosshair lines meet.
            double distance = distanceKm(homeLatitude, homeLongitude, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

            // The 60 and 750 km limits match the two circle radii drawn in setupMap.
            if (distance < 60)
            {
                Toast t = Toast.makeText(getApplicationContext(), getString(R.string.globe_simulation_outside), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
            else if (distance > 750)
            {
                Toast t = Toast.makeText(getApplicationContext(), getString(R.string.globe_simulation_inside), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
            else
            {
                // Both flags are read at press time, so a change in the preferences applies to the
                // next request.
                final boolean top10k = prefs.getBoolean("top10k_owned", false);
                final boolean top100k = prefs.getBoolean("top100k_owned", false);

                // The distance is passed in so the reply can be turned into minutes without
                // measuring again.
                AlertCheckTask alertCheckTask = new AlertCheckTask(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, distance, top10k, top100k);
                alertCheckTask.execute(new Context[0]);
            }
        }
        else
        {
            Toast t = Toast.makeText(getApplicationContext(), getString(R.string.globe_simulation_wait), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    /**
     * Stores the camera centre as floats, which loses some double precision, and raises two flags
     * in the preferences: tv_location_set and tv_eqn_upload_options_pending.
     */
    private void saveHouseLocation(View v)
    {
        if (map != null)
        {
            final double latitude = map.getCameraPosition().target.latitude;
            final double longitude = map.getCameraPosition().target.longitude;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("tv_lat", (float) latitude);
            editor.putFloat("tv_lon", (float) longitude);
            editor.putBoolean("tv_location_set", true);
            editor.putBoolean("tv_eqn_upload_options_pending", true);
            editor.apply();

            // setupMap normally creates the marker, so this usually moves it; the else branch adds
            // one if none exists yet.
            if (houseMarker != null)
            {
                LatLng cc = new LatLng(latitude, longitude);

                houseMarker.setPosition(cc);
            }
            else
            {
                MarkerOptions mo = new MarkerOptions();

                LatLng place = new LatLng(latitude, longitude);
                mo.position(place);
                mo.anchor(0.5f, 0.5f);

                mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.house));

                houseMarker = map.addMarker(mo);
            }
        }
    }

    /**
     * Zoom steps are animated, while the pan methods below move the camera at once.
     */
    private void zoomInMap(View v)
    {
        if (map != null)
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
            map.animateCamera(cameraUpdate);
        }
    }

    private void zoomOutMap(View v)
    {
        if (map != null)
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Each pan shifts the view by 60 pixels; negative y scrolls up and negative x scrolls left.
     */
    private void panUp(View v)
    {
        if (map != null)
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0, -60);
            map.moveCamera(cameraUpdate);
        }
    }

    private void panDown(View v)
    {
        if (map != null)
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0, 60);
            map.moveCamera(cameraUpdate);
        }
    }

    private void panRight(View v)
    {
        if (map != null)
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(60, 0);
            map.moveCamera(cameraUpdate);
        }
    }

    private void panLeft(View v)
    {
        if (map != null)
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(-60, 0);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Only wires up buttons; the map itself is requested later from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.globe_tv);

        Intent intent = getIntent();
        // Assumes the starting intent carries extras; the value chooses which mode button is
        // visible.
        mapType = intent.getExtras().getInt("com.solvono.distquakenoads.map_type");

        prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // Simulation mode shows button4 and hides button5; mode 2 below does the reverse.
        if (mapType == 1)
        {
            Button simButton = findViewById(R.id.button4);

            simButton.setVisibility(View.VISIBLE);
            simButton.setOnClickListener(v -> {
                checkAlertPosition(v);
            });

            Button sethomeButton = findViewById(R.id.button5);

            sethomeButton.setVisibility(View.GONE);
        }

        if (mapType == 2)
        {
            Button sethomeButton = findViewById(R.id.button5);

            sethomeButton.setVisibility(View.VISIBLE);
            sethomeButton.setOnClickListener(v -> {
                            saveHouseLocation(v);
                        });

            Button simButton = findViewById(R.id.button4);

            simButton.setVisibility(View.GONE);
        }

        // The zoom and pan buttons are shown in every mode.
        Button zinButton = findViewById(R.id.button6);

        zinButton.setVisibility(View.VISIBLE);
        zinButton.setOnClickListener(v -> {
            zoomInMap(v);
        });

        Button zoutButton = findViewById(R.id.button7);

        zoutButton.setVisibility(View.VISIBLE);
        zoutButton.setOnClickListener(v -> {
            zoomOutMap(v);
        });

        Button panupButton = findViewById(R.id.button8);

        panupButton.setVisibility(View.VISIBLE);
        panupButton.setOnClickListener(v -> {
            panUp(v);
        });

        Button pandownButton = findViewById(R.id.button9);

        pandownButton.setVisibility(View.VISIBLE);
        pandownButton.setOnClickListener(v -> {
            panDown(v);
        });

        Button panrightButton = findViewById(R.id.button10);

        panrightButton.setVisibility(View.VISIBLE);
        panrightButton.setOnClickListener(v -> {
            panRight(v);
        });

        Button panleftButton = findViewById(R.id.button11);

        panleftButton.setVisibility(View.VISIBLE);
        panleftButton.setOnClickListener(v -> {
            panLeft(v);
        });
    }

    /**
     * Used as the dismiss action of the intro dialog in setupMap.
     */
    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Called once per delivered map: registers the camera listeners, places the house marker and
     * sets the first camera position for the current mode.
     */
    private void setupMap()
    {
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Without a saved home point these default to 0, so the marker and circles sit at 0,0.
        float lat = prefs.getFloat("tv_lat", 0f);
        float lon = prefs.getFloat("tv_lon", 0f);

        MarkerOptions mo = new MarkerOptions();

        LatLng place = new LatLng(lat, lon);

        mo.position(place);
        mo.anchor(0.5f, 0.5f);

        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.house));

        houseMarker = map.addMarker(mo);

        // Simulation mode draws the red inner and green outer circles, shows the intro dialog and
        // centres on home at zoom 8.
        if (mapType == 1)
        {
            CircleOptions co2 = new CircleOptions();
            co2.center(new LatLng(lat, lon));
            // CircleOptions radius is in metres, so 60 × 1000 draws the 60 km limit.
            co2.radius(60 * 1000);
            co2.strokeColor(Color.RED);
            co2.fillColor(Color.argb(20, 255, 0, 0));
            co2.strokeWidth(8);

            map.addCircle(co2);

            CircleOptions co = new CircleOptions();
            co.center(new LatLng(lat, lon));
            // Outer 750 km circle; its fill is more opaque (alpha 40) than the inner one's (alpha
            // 20).
            co.radius(750 * 1000);
            co.strokeColor(Color.rgb(0,128,0));
            co.fillColor(Color.argb(40, 0,128,0));
            co.strokeWidth(8);

            map.addCircle(co);

            AlertDialog.Builder builder = new AlertDialog.Builder(GlobeActivityAllTv.this);

            builder.setMessage(getString(R.string.globe_simulation));
            builder.setCancelable(false);

            builder.setNegativeButton(getString(R.string.manual_understood),
                    (dialog, which) -> dismissDialog(dialog, which));

            AlertDialog alert = builder.create();
            alert.show();

            Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");

            TextView alertText = alert.findViewById(android.R.id.message);

            alertText.setTextSize(20);
            alertText.setTypeface(typeface);

            LatLng cc = new LatLng(lat, lon);
            // moveCamera jumps without animation, which also fires the camera callbacks that draw
            // the first crosshair.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(cc, 8.0f));
        }

        if (mapType == 2)
        {
            // A saved home point is flown to at zoom 10; otherwise the whole globe is shown at
            // zoom 1.
            if (prefs.getBoolean("tv_location_set", false))
            {
                float lat1 = prefs.getFloat("tv_lat", 0f);
                float lon1 = prefs.getFloat("tv_lon", 0f);

                LatLng cc = new LatLng(lat1, lon1);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(cc, 10.0f));
            }
            else
            {
                LatLng cc = new LatLng(0, 0);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(cc, 1.0f));
            }
        }

        // Focus is requested here too, in case no camera callback has run yet.
        if (focusPending)
        {
            Button b = findViewById(R.id.button6);
            b.requestFocus();

            focusPending = false;
        }
    }

    /**
     * The map is requested only while the field is null, so onResume after a pause does not set it
     * up again.
     */
    private void loadMapAsync()
    {
        if (map == null)
        {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Same work as onCameraMove, repeated once the camera settles so the lines fit the final
     * visible region.
     */
    @Override
    public void onCameraIdle()
    {
        if (map != null)
        {
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            LatLng center = map.getCameraPosition().target;

            PolylineOptions llo = new PolylineOptions();
            PolylineOptions lno = new PolylineOptions();

            // One line runs along the centre latitude and the other along the centre longitude,
            // each across the visible bounds, meeting at the camera target.
            llo.add(new LatLng(center.latitude, bounds.southwest.longitude),
                    new LatLng(center.latitude, bounds.northeast.longitude));
            lno.add(new LatLng(bounds.southwest.latitude, center.longitude),
                    new LatLng(bounds.northeast.latitude, center.longitude));

            // The old pair is removed first so only one crosshair is on the map at a time.
            if (latLine != null) latLine.remove();
            if (lngLine != null) lngLine.remove();

            latLine = map.addPolyline(llo);
            lngLine = map.addPolyline(lno);

            latLine.setColor(Color.BLUE);
            lngLine.setColor(Color.BLUE);

            latLine.setWidth(5);
            lngLine.setWidth(5);
        }

        if (focusPending)
        {
            Button b = findViewById(R.id.button6);
            b.requestFocus();

            focusPending = false;
        }
    }

    /**
     * Fires repeatedly during a move, so the crosshair follows the centre as the camera pans or
     * zooms.
     */
    @Override
    public void onCameraMove()
    {
        if (map != null)
        {
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            LatLng center = map.getCameraPosition().target;

            PolylineOptions llo = new PolylineOptions();
            PolylineOptions lno = new PolylineOptions();

            llo.add(new LatLng(center.latitude, bounds.southwest.longitude),
                    new LatLng(center.latitude, bounds.northeast.longitude));
            lno.add(new LatLng(bounds.southwest.latitude, center.longitude),
                    new LatLng(bounds.northeast.latitude, center.longitude));

            if (latLine != null) latLine.remove();
            if (lngLine != null) lngLine.remove();

            latLine = map.addPolyline(llo);
            lngLine = map.addPolyline(lno);

            latLine.setColor(Color.BLUE);
            lngLine.setColor(Color.BLUE);

            latLine.setWidth(5);
            lngLine.setWidth(5);
        }

        if (focusPending)
        {
            Button b = findViewById(R.id.button6);
            b.requestFocus();

            focusPending = false;
        }
    }

    /**
     * Stores the map first because setupMap and the camera callbacks all read the field.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        setupMap();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared after super.onPause so a result that arrives while paused is dropped by
        // showResult.
        resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Requests the map on each resume; loadMapAsync does nothing once the map has been set.
        loadMapAsync();
        resumed = true;
    }
}
