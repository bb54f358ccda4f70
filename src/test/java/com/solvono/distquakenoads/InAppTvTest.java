/*
 * Robolectric tests for InAppActivityTv, the purchase screen, run against a BackendServer that is
 * started fresh before each test and stopped after it. Most tests first store a device id in the
 * "MainActivity" preferences, then build the activity. They choose a tier with radioButton1 or
 * radioButton2 and a plan with radioButton3, and press button1. They then check the plan labels,
 * the toast shown, the "top10k_owned" flag and the fields posted to the subscription endpoint. The
 * click helper idles the main looper after each tap, so work posted by the tap has run before the
 * test asserts.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class InAppTvTest {

    /**
     * Endpoint name under which server.received files the form fields of each purchase post.
     */
    private static final String SUBSCRIPTION = "distquake_upload_subscription.php";

    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws IOException {
        // A new server per test gives each test empty received lists.
        server = BackendServer.start(BackendServer.PORT);
    }

    @After
    public void stopServer() {
        // Stopping frees the fixed port, so the next test's start can bind it again.
        server.stop();
    }

    private SharedPreferences mainPrefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private InAppActivityTv openWithDeviceId() {
        // commit writes synchronously, so onCreate already sees the id; "42" is the value the
        // purchase test expects back as u_id.
        mainPrefs().edit().putString("android_id_eqn", "42").commit();
        // setup runs the whole create-to-resume sequence, which lets the billing connection
        // answer; compare the create-only activity in the no-network test.
        return Robolectric.buildActivity(InAppActivityTv.class).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the tap posted to the main looper, such as label updates or toasts,
        // before the caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * radioButton1 picks the tier whose monthly plan carries the tag top_10k_v2, radioButton3 is
     * that monthly plan and button1 buys it.
     */
    private void buyMonthly10k(InAppActivityTv activity) {
        click(activity, R.id.radioButton1);
        click(activity, R.id.radioButton3);
        click(activity, R.id.button1);
    }

    @Test
    public void listsTheCataloguesProductsWithPricesAndShowsTheChosenTiersPlans() {
        InAppActivityTv activity = openWithDeviceId();
        String month = activity.getString(R.string.inapp_month);
        // The bonus text is appended after a space; the month and year labels follow the price
        // with no space of their own.
        String bonus = " " + activity.getString(R.string.inapp_bonus);

        click(activity, R.id.radioButton1);
        assertEquals("$1.99" + month + bonus, text(activity, R.id.radioButton3));
        assertEquals("$19.99" + activity.getString(R.string.inapp_year) + bonus, text(activity, R.id.radioButton4));
        // The lifetime label alone puts a space between price and text, as in "$49.99 " plus the
        // lifetime string.
        assertEquals("$49.99 " + activity.getString(R.string.inapp_lifetime) + bonus, text(activity, R.id.radioButton5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radioButton5).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());

        // Switching tier relabels the same buttons and retags radioButton3 with the new tier's
        // product id.
        click(activity, R.id.radioButton2);
        assertEquals("$0.99" + month + bonus, text(activity, R.id.radioButton3));
        assertEquals("top_100k_v2", activity.findViewById(R.id.radioButton3).getTag());
    }

    @Test
    public void buyingWithoutDeviceIdBillingOrNetworkShowsWhy() {
        // Nothing stores "android_id_eqn" before this build, so the buy button reports an
        // unsupported device.
        InAppActivityTv noDeviceId = Robolectric.buildActivity(InAppActivityTv.class).setup().get();
        click(noDeviceId, R.id.button1);
        assertEquals(app.getString(R.string.main_device_not_supported), ShadowToast.getTextOfLatestToast());

        mainPrefs().edit().putString("android_id_eqn", "42").commit();
        // Only created: the billing connection has not answered yet.
        InAppActivityTv notReady = Robolectric.buildActivity(InAppActivityTv.class).create().get();
        // No looper idle follows this tap, so the toast checked is the one shown while billing is
        // still pending.
        notReady.findViewById(R.id.button1).performClick();
        assertEquals(app.getString(R.string.inapp_wrong), ShadowToast.getTextOfLatestToast());

        // With no active network, the same not-ready activity reports no internet instead, so the
        // network check takes precedence over the billing check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(notReady, R.id.button1);
        assertEquals(app.getString(R.string.main_nointernet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseTheStoreReportsIsAcknowledgedOwnedAndPosted() throws InterruptedException {
        // Registers a purchase that the store will report for top_10k_v2, with an order id and a
        // token; the posted fields must carry these same values.
        Purchase purchase = BillingClient.addPurchase(app, "top_10k_v2", "GPA.1234-5678", "token-1");
        buyMonthly10k(openWithDeviceId());

        // Polls for up to 800 × 25 ms = 20 s, idling the main looper each round so billing and
        // upload callbacks delivered there can run.
        for (int i = 0; i < 800 && server.received(SUBSCRIPTION).isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(purchase.isAcknowledged());
        assertTrue(mainPrefs().getBoolean("top10k_owned", false));
        // The first post must carry the stored device id as u_id, the token as token_sub, the
        // order id as wallet_sub and the product id as sku.
        Map<String, String> posted = server.received(SUBSCRIPTION).get(0);
        assertEquals("42", posted.get("u_id"));
        assertEquals("token-1", posted.get("token_sub"));
        assertEquals("GPA.1234-5678", posted.get("wallet_sub"));
        assertEquals("top_10k_v2", posted.get("sku"));
    }

    @Test
    public void asItComesBuyEndsUnpaid() {
        // No purchase is registered, so the flow ends without the owned flag and without a post.
        InAppActivityTv activity = openWithDeviceId();
        buyMonthly10k(activity);
        // The tag check confirms that the intended plan was the one chosen.
        assertEquals("top_10k_v2", activity.findViewById(R.id.radioButton3).getTag());
        assertFalse(mainPrefs().getBoolean("top10k_owned", false));
        assertTrue(server.received(SUBSCRIPTION).isEmpty());
    }
}
