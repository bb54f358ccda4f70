/*
 * Tests RankingActivity end to end against a local BackendServer that serves four ranked nicks.
 * The cases are a first download that fills the ranking table and the list, reuse of a stored
 * ranking marked as recently downloaded, a fall-back to the stored ranking when the server is
 * down, a load that finishes while the screen is paused, and the toolbar search. listOnceFilled
 * polls the main looper until rows appear and the progress bar is hidden. row joins the three
 * texts of a row so that rank, nick and detections can be compared as one string.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server; the failure test stops it before the activity asks.
        server = BackendServer.start(BackendServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 s in all, and stops once the list has rows and the
     * progress bar is no longer visible. On timeout it returns the list as it is, so the test
     * fails on the row count instead of hanging.
     */
    private static ListView listOnceFilled(RankingActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; i < 400 && (list.getCount() == 0 || activity.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(50);
            // Runs main-thread work already posted, such as a background load handing its rows to
            // the adapter.
            ShadowLooper.idleMainLooper();
        }
        return list;
    }

    private static String row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, and the three texts joined by
        // spaces give strings like "1 Eleni 57": rank, nick, detections.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.textView1)).getText() + " " + ((TextView) v.findViewById(R.id.textView2)).getText()
                + " " + ((TextView) v.findViewById(R.id.textView3)).getText();
    }

    @Test
    public void downloadsStoresAndListsTheRankingByDetections() throws Exception {
        ListView list = listOnceFilled(Robolectric.buildActivity(RankingActivity.class).setup().get());
        // The download endpoint is asked exactly once for a fresh screen.
        assertEquals(1, server.received("distquake_download_ranking.php").size());
        assertEquals(4, list.getCount());
        assertEquals("1 Eleni 57", row(list, 0));
        assertEquals("4 Ayse 8", row(list, 3));
        // The fourth row (Ayse) must show a flag created from the flag090 resource.
        ImageView flag = list.getAdapter().getView(3, null, list).findViewById(R.id.imageView1);
        assertEquals(R.drawable.flag090, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    /** A ranking saved by an earlier download: one row, and with downloadedNow its time too. */
    private static void storeRanking(boolean downloadedNow) {
        Context app = RuntimeEnvironment.getApplication();
        // One row in the ranking table: nick Stored, country 0, 3 detections, listed as "1 Stored
        // 3".
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("nick", "Stored");
        values.put("country", 0);
        values.put("detected", 3);
        db.insert("ranking", null, values);
        // Without the download time the stored row counts as stale, and the activity tries the
        // server first.
        if (downloadedNow) {
            app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                    .putLong("ranking_last_download", System.currentTimeMillis()).commit();
        }
    }

    @Test
    public void withinTenMinutesListsTheStoredRankingWithoutARequest() throws Exception {
        storeRanking(true);
        ListView list = listOnceFilled(Robolectric.buildActivity(RankingActivity.class).setup().get());
        assertEquals(1, list.getCount());
        assertEquals("1 Stored 3", row(list, 0));
        // No request at all, since the stored ranking was marked as downloaded just now.
        assertEquals(0, server.received("distquake_download_ranking.php").size());
    }

    @Test
    public void aFailedDownloadListsTheStoredRanking() throws Exception {
        storeRanking(false);
        // With the server down and no recent download time, the list can only come from the single
        // stored row.
        server.stop();
        ListView list = listOnceFilled(Robolectric.buildActivity(RankingActivity.class).setup().get());
        assertEquals(1, list.getCount());
        assertEquals("1 Stored 3", row(list, 0));
    }

    @Test
    public void aLoadEndedWhilePausedRunsAgainOnResume() throws Exception {
        storeRanking(true);
        // the load waits behind this task until the screen is paused
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The activity is created and paused while its load still waits behind the held task.
        ActivityController<RankingActivity> screen = Robolectric.buildActivity(RankingActivity.class).setup().pause();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The completed count before release; the wait below needs two more tasks done, the held
        // one and the load.
        long done = tasks.getCompletedTaskCount();
        hold.countDown();
        // Waits up to about 20 s for both tasks to finish while the screen stays paused.
        for (int i = 0; i < 400 && tasks.getCompletedTaskCount() < done + 2; i++) {
            Thread.sleep(50);
        }
        // Delivers the finished load's result while the screen is still paused; the list must
        // still fill after resume.
        ShadowLooper.idleMainLooper();
        ListView list = listOnceFilled(screen.resume().get());
        assertEquals(1, list.getCount());
    }

    @Test
    public void searchListsOnlyNicksStartingWithTheQuery() throws Exception {
        RankingActivity activity = Robolectric.buildActivity(RankingActivity.class).setup().get();
        ListView list = listOnceFilled(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "e" is inside Joe and Ayse too, but only Eleni starts with it
        search.setQuery("e", true);
        ShadowLooper.idleMainLooper();
        list = listOnceFilled(activity);
        assertEquals(1, list.getCount());
        assertTrue(row(list, 0).contains("Eleni"));

        // The close button clears the query, and all four rows come back.
        search.findViewById(R.id.search_close_btn).performClick();
        list = listOnceFilled(activity);
        assertEquals(4, list.getCount());
    }
}
