/*
 * Tests the TV globe screen against a local BackendServer. It covers the map button's check for a
 * stored home, storing the map centre as home, and the simulation that checks the distance from
 * home, posts the chosen point and shows an estimate built from the server's count of nearer and
 * farther devices. Home is kept as tv_lat and tv_lon in the "MainActivity" preferences. The map is
 * moved by clicking the screen's pan and zoom buttons, and other devices become known to the
 * server either through posted positions or by filling its position map directly.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GlobeTvTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws IOException {
        server = BackendServer.start(BackendServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SharedPreferences mainPrefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private void setHome(float lat, float lon) {
        mainPrefs().edit().putFloat("tv_lat", lat).putFloat("tv_lon", lon).commit();
    }

    private GlobeActivityAllTv openGlobe(int mapType) {
        Intent intent = new Intent(app, GlobeActivityAllTv.class).putExtra("com.solvono.distquakenoads.map_type", mapType);
        return Robolectric.buildActivity(GlobeActivityAllTv.class, intent).setup().get();
    }

    /**
     * getMapAsync hands the map to a callback; idling the main looper runs it, and the one-element
     * array carries the result out of the lambda.
     */
    private static GoogleMap mapOf(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /**
     * Clicks first and idles once afterwards, so posted camera moves are applied before the caller
     * reads the position.
     */
    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Another device reports its position, as the app's location job does. */
    private void postPosition(String deviceId, double lat, double lon) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.server_name)
                + "distquake_upload_gcm_latlon.php").openConnection();
        connection.setDoOutput(true);
        // Sent as a form body with the fields the upload script receives; reading the whole reply
        // ensures the server has stored the position before the test goes on.
        connection.getOutputStream().write(("u_id=" + deviceId + "&lat=" + lat + "&lon=" + lon).getBytes(StandardCharsets.UTF_8));
        connection.getInputStream().readAllBytes();
        connection.disconnect();
    }

    @Test
    public void theMapButtonOpensTheGlobeInSimulationModeOnlyWithAHome() {
        InAppActivityTv inApp = Robolectric.buildActivity(InAppActivityTv.class).setup().get();
        // With no home stored, the button only shows a toast and starts nothing.
        click(inApp, R.id.button2, 1);
        assertEquals(app.getString(R.string.tv_location_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(inApp).getNextStartedActivity());

        setHome(45f, 7f);
        click(inApp, R.id.button2, 1);
        Intent started = shadowOf(inApp).getNextStartedActivity();
        // The started intent is opened as it is, so this checks the mode it carries: button4 for
        // simulating is visible, button5 for setting home is hidden, and the simulation dialog is
        // shown.
        GlobeActivityAllTv globe = Robolectric.buildActivity(GlobeActivityAllTv.class, started).setup().get();
        assertEquals(View.VISIBLE, globe.findViewById(R.id.button4).getVisibility());
        assertEquals(View.GONE, globe.findViewById(R.id.button5).getVisibility());
        assertEquals(app.getString(R.string.globe_simulation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        GoogleMap map = mapOf(globe);
        // The camera starts on the stored home at latitude 45 with zoom 8.
        assertEquals(2, map.getCircles().size());
        assertEquals(45, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(8f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void setHomeStoresTheMapCentreAndMovesTheHouse() {
        GlobeActivityAllTv globe = openGlobe(2);
        GoogleMap map = mapOf(globe);
        // Mode 2 is the one where button5 stores home. The two pans take the centre past 10
        // degrees on both axes, so the checks below can't pass on getFloat's 0 defaults.
        click(globe, R.id.button10, 1);
        click(globe, R.id.button8, 1);
        click(globe, R.id.button5, 1);

        LatLng centre = map.getCameraPosition().target;
        assertTrue(centre.latitude > 10 && centre.longitude > 10);
        assertEquals((float) centre.latitude, mainPrefs().getFloat("tv_lat", 0f), 0);
        assertEquals((float) centre.longitude, mainPrefs().getFloat("tv_lon", 0f), 0);
        // The house marker is the only marker and sits on the new home.
        assertEquals(1, map.getMarkers().size());
        assertEquals(centre.latitude, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(centre.longitude, map.getMarkers().get(0).getPosition().longitude, 1e-4);
    }

    @Test
    public void simulateChecksTheDistancePostsThePointAndShowsTheEstimate() throws Exception {
        setHome(45f, 7f);
        GlobeActivityAllTv globe = openGlobe(1);
        GoogleMap map = mapOf(globe);
        // At zoom 8 on home itself, the point is refused with the outside message.
        click(globe, R.id.button4, 1);
        assertEquals(app.getString(R.string.globe_simulation_outside), ShadowToast.getTextOfLatestToast());

        // Each button7 click zooms out one step, 8 - 7 = 1.
        click(globe, R.id.button7, 7);   // zoom 1
        click(globe, R.id.button10, 1);  // about 42 degrees east
        click(globe, R.id.button4, 1);
        assertEquals(app.getString(R.string.globe_simulation_inside), ShadowToast.getTextOfLatestToast());

        click(globe, R.id.button11, 1);
        click(globe, R.id.button6, 4);   // zoom 5
        click(globe, R.id.button10, 1);  // about 200 km east of home
        LatLng point = map.getCameraPosition().target;
        // Device 7 sits on the simulated point and device 8 on the far side of the globe, giving
        // one device nearer than the sent distance and one farther.
        postPosition("7", point.latitude, point.longitude);
        postPosition("8", -45, -100);
        click(globe, R.id.button4, 1);
        // Polls up to 800 times at 25 ms, about 20 s, until the screen records
        // last_alerttime_check, which marks that the reply has been handled.
        for (int i = 0; i < 800 && mainPrefs().getLong("last_alerttime_check", 0) == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }

        Map<String, String> posted = server.received("distquake_download_alertposition.php").get(0);
        assertEquals(Double.toString(point.latitude), posted.get("lat"));
        assertEquals(Double.toString(point.longitude), posted.get("lon"));
        assertEquals("0", posted.get("top10k"));
        // The server replies "1#1": one device nearer than the sent distance, one farther.
        long seconds = Math.round(Double.parseDouble(posted.get("dis")) / 4.5 - 3);
        String expected = Html.fromHtml(String.format(app.getString(R.string.globe_simulation_message3), seconds, 1, 1)).toString();
        assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A second simulation while last_alerttime_check is recent only shows the wait toast and
        // sends no request, as the unchanged count of one confirms.
        click(globe, R.id.button4, 1);
        assertEquals(app.getString(R.string.globe_simulation_wait), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.received("distquake_download_alertposition.php").size());

        // 400000 more users nearer than the sent distance need about 60 s to be alerted, more
        // than the shaking takes: the alert comes late.
        Map<String, double[]> positions = ReflectionHelpers.getField(server, "positions");
        for (int i = 0; i < 400000; i++) {
            positions.put("near" + i, new double[] { point.latitude, point.longitude });
        }
        // Clearing the timestamp lets the next click pass the wait check and gives the poll below
        // a fresh zero to wait on.
        mainPrefs().edit().putLong("last_alerttime_check", 0).commit();
        click(globe, R.id.button4, 1);
        for (int i = 0; i < 800 && mainPrefs().getLong("last_alerttime_check", 0) == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // 400001 counts the 400000 added entries plus device 7. The third value is 60 - seconds,
        // for example 19 when seconds is 41. Device 8 is still the one farther device.
        expected = Html.fromHtml(String.format(app.getString(R.string.globe_simulation_message2), seconds, 400001, 60 - seconds, 1)).toString();
        assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
