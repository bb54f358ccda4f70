/*
 * Robolectric tests for NewsActivity, the news list, run against a BackendServer started fresh for
 * each test. open builds the activity with English feed extras for nick Ann, then waits until the
 * adapter lists the expected number of items. row forces a layout pass, so list children exist for
 * the checks. The tests cover the first download and the one-minute cache, uploading links through
 * the menu dialog, and a moderator publishing and deleting pending items. They also cover pasting
 * from the clipboard, opening an item or getting an offline toast, the help page, and the
 * notification prompt shown on opening. waitFor polls while idling the main looper and fails the
 * test if its condition never holds.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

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

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(BackendServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 20 ms, about 20 s; the final assert turns a timeout into a
        // failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean toastIs(Context context, int message) {
        return context.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the activity's connectivity check sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Opens the English feed for nick Ann and waits until it lists count items. */
    private static NewsActivity open(boolean moderator, int count) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class)
                .putExtra("com.solvono.distquakenoads.news_postfix", "_eng")
                .putExtra("com.solvono.distquakenoads.canbemoderator", moderator)
                .putExtra("com.solvono.distquakenoads.nick", "Ann")
                .putExtra("com.solvono.distquakenoads.uID", "uid-ann");
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        // The server's English feed holds one item, so callers pass 1 for a fresh open.
        waitFor(() -> list(activity).getAdapter().getItemCount() == count);
        return activity;
    }

    private static RecyclerView list(NewsActivity activity) {
        return activity.findViewById(R.id.newslist);
    }

    /** The row at that position, after a layout pass. */
    private static View row(NewsActivity activity, int position) {
        RecyclerView list = list(activity);
        // RecyclerView creates child views only on layout; a 480 × 2000 pass lays out enough rows
        // that child index equals adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textView1)).getText().toString();
    }

    private static void upload(NewsActivity activity, String link) {
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(link);
        // The dialog's negative button is the one that sends the link.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void listDownloadsTheLanguageCachesItAndShowsTheCacheWithinAMinute() throws Exception {
        NewsActivity activity = open(false, 1);
        // The language suffix reaches the server as postfix; textView1, the empty-list message,
        // stays hidden while items are listed.
        assertEquals("_eng", server.received("distquake_download_news.php").get(0).get("postfix"));
        assertEquals("Quake felt in the north", title(row(activity, 0)));
        assertEquals(View.GONE, activity.findViewById(R.id.textView1).getVisibility());

        // A second open within a minute is served from the cache, so the server still counts one
        // download.
        activity = open(false, 1);
        assertEquals("Quake felt in the north", title(row(activity, 0)));
        assertEquals(1, server.received("distquake_download_news.php").size());
    }

    @Test
    public void uploadPostsTheLinkAndEachReplyShowsItsMessage() throws Exception {
        NewsActivity activity = open(true, 1);
        // As a possible moderator, Ann's own pending upload is listed, raising the count to 2.
        upload(activity, "https://news.example/new");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        assertTrue(toastIs(activity, R.string.news_uploaded));
        assertEquals("https://news.example/new", server.received("distquake_upload_news.php").get(0).get("link"));
        // the moderator's own pending item is listed, with its buttons
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.linearButtons).getVisibility());

        // A link that is not a web address ends with the no-page toast.
        upload(activity, "not a page");
        waitFor(() -> toastIs(activity, R.string.news_nopage));
    }

    @Test
    public void aBarInATitleSurvivesTheCache() throws Exception {
        NewsActivity activity = open(true, 1);
        // A "|" in the link, which the server uses as the title, must not split the cached row.
        upload(activity, "https://news.example/a|b");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);

        // Downloads so far: the first open and the reload after the upload make 2; this cached
        // open adds none, so the title comes from the cache.
        NewsActivity cached = open(true, 2);
        assertEquals("https://news.example/a|b", title(row(cached, 1)));
        assertEquals(2, server.received("distquake_download_news.php").size());
    }

    @Test
    public void pasteTakesALinkCopiedAsAUri() throws Exception {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The clip holds a URI, not text; the dialog's paste button must still put its string into
        // the field.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://news.example/copied")));
        NewsActivity activity = open(false, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.button1).performClick();
        assertEquals("https://news.example/copied", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
    }

    @Test
    public void aLanguageWithoutNewsSaysSoAndAnUploadWithoutNickSendsItEmpty() throws Exception {
        // No nick or uID extras, and a language suffix whose feed is empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class)
                .putExtra("com.solvono.distquakenoads.news_postfix", "_tr")
                .putExtra("com.solvono.distquakenoads.canbemoderator", true);
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        // The idle after the download lets the empty-list message become visible.
        waitFor(() -> !server.received("distquake_download_news.php").isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView1).getVisibility());

        upload(activity, "https://news.example/new");
        waitFor(() -> toastIs(activity, R.string.news_uploaded));
        // The missing nick is posted as an empty string.
        assertEquals("", server.received("distquake_upload_news.php").get(0).get("nick"));
        // the reload lists no pending item for a user without a nick
        waitFor(() -> server.received("distquake_download_news.php").size() == 2
                && activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void moderatorPublishesAndDeletesAPendingItem() throws Exception {
        NewsActivity activity = open(true, 1);
        upload(activity, "https://news.example/new");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // The pending row is at position 1, below the feed item; once published it loses its
        // buttons.
        row(activity, 1).findViewById(R.id.button_publish).performClick();
        waitFor(() -> toastIs(activity, R.string.news_published));
        waitFor(() -> row(activity, 1).findViewById(R.id.linearButtons).getVisibility() == View.GONE);

        // The second upload lands at position 2; deleting it brings the count back to 2.
        upload(activity, "https://news.example/other");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        row(activity, 2).findViewById(R.id.button_delete).performClick();
        waitFor(() -> toastIs(activity, R.string.news_deleted));
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // the server titles an uploaded item with its link: the published one stays
        assertEquals("https://news.example/new", title(row(activity, 1)));
    }

    @Test
    public void tapOpensTheLinkInCoverageOrSaysOffline() throws Exception {
        NewsActivity activity = open(false, 1);
        // A tap on a row opens CoverageActivity with the item's link as the url extra.
        row(activity, 0).findViewById(R.id.linearNews).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoverageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://news.example/quake1", started.getStringExtra("com.solvono.distquakenoads.url"));

        goOffline();
        row(activity, 0).findViewById(R.id.linearNews).performClick();
        // Offline, the tap starts nothing and shows the no-internet toast instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(toastIs(activity, R.string.main_nointernet));
    }

    @Test
    public void helpItemOpensHelpOnTheNewsTopic() throws Exception {
        NewsActivity activity = open(false, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The intent from the help item is started as a real Help activity, which shows the news
        // help text.
        Help help = Robolectric.buildActivity(Help.class, started).setup().get();
        assertEquals(help.getString(R.string.help_news), ((TextView) help.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void notificationPromptEnablesOrStaysAwayAfterCancel() throws Exception {
        open(false, 1);
        // Opening shows a notification prompt; its negative button turns on both the general and
        // the English news notifications.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("news_notify", false));
        assertTrue(prefs.getBoolean("news_notify_eng", false));

        // Clearing the preferences makes the prompt appear again on the next open.
        prefs.edit().clear().commit();
        open(false, 1);
        // The positive button declines, and that choice is kept, so after reset a new open must
        // show no dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.reset();
        open(false, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
