/*
 * Exercises the screen that lists the nicks a user has blocked, against a local BackendServer.
 * Each test signs in a fake Firebase user, stores the nick in the "MainActivity" preferences,
 * opens the screen and waits for its download request. It then checks the rows, the parameters the
 * server received, and how unblock clicks and a failed reload change the list.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChatBannedTest {

    private BackendServer server;
    private ActivityController<ChatBannedActivity> screen;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(BackendServer.PORT);
    }

    /**
     * Clearing the Firebase user keeps one test's sign-in from leaking into the next.
     */
    @After
    public void stopServer() {
        server.stop();
        FirebaseAuth.getInstance().updateCurrentUser(null);
    }

    private ListView openAs(String nick, String uid) throws InterruptedException {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid));
        // The nick must be stored before the activity is built, since the download request is
        // expected to carry it together with the user's uid.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("nicklinked", true).putString("nick", nick).commit();
        screen = Robolectric.buildActivity(ChatBannedActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.listview);
        // Returns only once the ban list request has reached the server and its task has finished,
        // so the rows are in place.
        waitFor(() -> !server.received("distquake_download_ban_personal.php").isEmpty());
        return list;
    }

    /**
     * Polls at most 400 times at 50 ms, about 20 s, until the condition holds and the AsyncTask
     * pool has no running task. Each pass idles the main looper so results posted back from
     * background tasks are delivered. On timeout it returns quietly and the caller's assertions
     * fail; the last idle flushes work posted after the final check.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && !(done.getAsBoolean() && tasks.getActiveCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static String nick(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading laid-out children, so it works
        // whether or not the ListView has drawn that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void listsTheNicksTheUserBlocked() throws Exception {
        ListView list = openAs("Marco", "uid-marco");
        assertEquals(2, list.getCount());
        assertEquals("Spammer", nick(list, 0));
        assertEquals("Troll", nick(list, 1));
        Map<String, String> sent = server.received("distquake_download_ban_personal.php").get(0);
        assertEquals("Marco", sent.get("nick"));
        assertEquals("uid-marco", sent.get("uID"));
    }

    @Test
    public void noBannedLeavesTheListEmpty() throws Exception {
        ListView list = openAs("Joe", "uid-joe");
        assertEquals(0, list.getCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unblockPostsTheRemovalAndDropsTheRowOnOk() throws Exception {
        ListView list = openAs("Marco", "uid-marco");
        // Row 1 is Troll, whose user code the removal is expected to send as 902.
        list.getAdapter().getView(1, null, list).findViewById(R.id.button1).performClick();
        waitFor(() -> list.getCount() == 1);
        List<Map<String, String>> sent = server.received("distquake_upload_ban_personal_remove2.php");
        assertEquals(1, sent.size());
        assertEquals("902", sent.get(0).get("user_code_to"));
        assertEquals(1, list.getCount());
        assertEquals("Spammer", nick(list, 0));
    }

    @Test
    public void twoUnblocksBeforeTheFirstReplyEachRemoveTheirOwnRow() throws Exception {
        ListView list = openAs("Marco", "uid-marco");
        list.getAdapter().getView(0, null, list).findViewById(R.id.button1).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.button1).performClick();
        waitFor(() -> list.getCount() == 0);
        assertEquals(0, list.getCount());
        List<Map<String, String>> sent = server.received("distquake_upload_ban_personal_remove2.php");
        // Both removals run on the thread pool and may reach the server in either order, so the
        // codes are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("901", "902")),
                new HashSet<>(Arrays.asList(sent.get(0).get("user_code_to"), sent.get(1).get("user_code_to"))));
    }

    @Test
    public void aReloadWithoutAnswerLeavesNoOldRowToTap() throws Exception {
        ListView list = openAs("Marco", "uid-marco");
        assertEquals(2, list.getChildCount());
        server.stop();
        // Pausing and resuming is expected to start a new download; with the server stopped it
        // gets no answer, and the rows from the first load must still be removed.
        screen.pause().resume();
        // The condition is already true, so this only waits for the pool to empty and the looper
        // to drain.
        waitFor(() -> true);
        assertEquals(0, list.getChildCount());
    }
}
