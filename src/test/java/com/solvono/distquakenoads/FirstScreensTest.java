/*
 * Checks several simple screens under Robolectric. It covers the history year picker and the page
 * it loads, the coverage page and its info dialog, and the statistics screen built from quake
 * counts and positions stored in the "MainActivity" preferences. It also checks the notification
 * listener's record of the last notification from a listed package.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Year;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {

    /**
     * The preferences file that the screens read and write under the name "MainActivity".
     */
    private static SharedPreferences mainPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void historyListsYearsAndLoadsThePickedOne() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        Spinner years = activity.findViewById(R.id.spinner1);
        int thisYear = Year.now().getValue();
        // The years run from the current one down to 1900 inclusive, so a current year Y gives Y -
        // 1899 entries, with Y at position 0 and 1900 at position Y - 1900.
        assertEquals(thisYear - 1899, years.getCount());
        assertEquals(Integer.toString(thisYear), years.getItemAtPosition(0));
        assertEquals("1900", years.getItemAtPosition(thisYear - 1900));

        // Position 5 is five years back; the selection callback runs on the main looper, hence the
        // idle before checking the loaded page.
        years.setSelection(5);
        ShadowLooper.idleMainLooper();
        WebView web = activity.findViewById(R.id.webView1);
        assertEquals("http://history.example/mysql/distquake_history.php?year=" + (thisYear - 5), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Once a year is loaded, the web view replaces the text view.
        assertEquals(View.GONE, activity.findViewById(R.id.textView1).getVisibility());
    }

    @Test
    public void coverageLoadsTheGivenUrlAndShowsItsInfo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoverageActivity.class)
                .putExtra("com.solvono.distquakenoads.url", "http://localhost/coverage.html");
        CoverageActivity activity = Robolectric.buildActivity(CoverageActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView1);
        assertEquals("http://localhost/coverage.html", shadowOf(web).getLastLoadedUrl());

        // button1 opens an info dialog whose message is the coverage description string.
        activity.findViewById(R.id.button1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.coverage_description), shadowOf(dialog).getMessage().toString());
    }

    private static void storeQuakeStats(float myLat) {
        // Band counts 3, 3, 1 and 1 sum to 8, so the bands show 3/8 = 37.5% and 1/8 = 12.5%. The
        // strongest quake lies at latitude 1, longitude 0 and the user at myLat, longitude 0, so a
        // myLat of 2 puts them one degree apart.
        mainPrefs().edit().putInt("emsc_g", 3).putInt("emsc_y", 3).putInt("emsc_r", 1).putInt("emsc_p", 1)
                .putFloat("emsc_maxlat", 1f).putFloat("emsc_maxlon", 0f).putFloat("emsc_maxmag", 5.6f)
                .putString("emsc_maxplace", "GREECE")
                .putFloat("current_latitude", myLat).putFloat("current_longitude", 0f).commit();
    }

    private static String text(StatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statShowsStrongestQuakeWithDistanceAndBands() {
        storeQuakeStats(2f);
        StatActivity activity = Robolectric.buildActivity(StatActivity.class).setup().get();
        assertEquals(activity.getString(R.string.stat_title), activity.getSupportActionBar().getTitle().toString());
        // one degree of latitude is about 111 km
        assertEquals("M5.6 - GREECE - 111 km away", text(activity, R.id.textView2));
        assertEquals("M<3.5 - 3 - 37.5%", text(activity, R.id.textView4));
        assertEquals("3.5\u2264M<4.5 - 3 - 37.5%", text(activity, R.id.textView5));
        assertEquals("4.5\u2264M<5.5 - 1 - 12.5%", text(activity, R.id.textView6));
        assertEquals("M\u22655.5 - 1 - 12.5%", text(activity, R.id.textView7));
    }

    @Test
    public void statUsesMilesForImperialAndNoDistanceWithoutPosition() {
        // The value "1" of this default preference selects imperial units, so the 111 km case is
        // shown as 69 miles.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("eqn_system_of_units", "1").commit();
        storeQuakeStats(2f);
        StatActivity activity = Robolectric.buildActivity(StatActivity.class).setup().get();
        assertEquals("M5.6 - GREECE - 69 miles away", text(activity, R.id.textView2));

        // A stored position of 0, 0 is expected to count as no position, so the distance part is
        // dropped.
        storeQuakeStats(0f);
        activity = Robolectric.buildActivity(StatActivity.class).setup().get();
        assertEquals("M5.6 - GREECE", text(activity, R.id.textView2));
    }

    @Test
    public void statBeforeAnyCountShowsZeroPercentBands() {
        // With no counts stored the total is 0, and each band must show 0 and 0.0% rather than
        // failing on the division.
        StatActivity activity = Robolectric.buildActivity(StatActivity.class).setup().get();
        assertEquals("M<3.5 - 0 - 0.0%", text(activity, R.id.textView4));
        assertEquals("M\u22655.5 - 0 - 0.0%", text(activity, R.id.textView7));
    }

    private static StatusBarNotification notificationFrom(String pkg) {
        // Uses the given name as both package and op package, with an empty notification from the
        // current user.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null, 0L);
    }

    @Test
    public void notificationListenerRemembersOnlyListedPackages() {
        MyNotificationListenerService service = Robolectric.setupService(MyNotificationListenerService.class);
        // A package outside the listed ones must leave no timestamp behind.
        service.onNotificationPosted(notificationFrom("com.example.other"));
        assertFalse(mainPrefs().contains("last_notification_received"));

        service.onNotificationPosted(notificationFrom("com.whatsapp"));
        // A listed package stores the time its notification was received; any positive value
        // passes.
        assertTrue(mainPrefs().getLong("last_notification_received", 0) > 0);
    }
}
