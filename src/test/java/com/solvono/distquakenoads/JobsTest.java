package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(BackendServer.PORT);
        // Robolectric makes a new Application for every test but keeps static state: the startup
        // library and WorkManager forget the last test's, as in a new process, before the provider
        // (the host's step) starts them.
        for (Field field : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solvono.distquakenoads.androidx-startup");
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Lets the background threads and the main looper run until done holds (at most 5 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private SharedPreferences mainPrefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Runs one worker through WorkManager and waits until it has finished. */
    private void runWorker(Class<? extends ListenableWorker> worker) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        workManager.enqueue(request).getResult().get();
        await(() -> {
            try {
                return workManager.getWorkInfoById(request.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void alertTimeBatchIsPostedAndClearedByWorkerAndJob() throws Exception {
        runWorker(WorkerAlertTime.class);
        Robolectric.buildService(JobAlertTime.class).create().startCommand(0, 1);
        assertEquals(0, server.received("distquake_upload_alert_time2.php").size());

        String batch = "[{\"time\":1797445561,\"delay\":3}]";
        mainPrefs().edit().putString("json_alerttime", batch).commit();
        runWorker(WorkerAlertTime.class);
        assertEquals("[]", mainPrefs().getString("json_alerttime", null));
        assertEquals(batch, server.received("distquake_upload_alert_time2.php").get(0).get("json_string"));

        mainPrefs().edit().putString("json_alerttime", batch).commit();
        Robolectric.buildService(JobAlertTime.class).create().startCommand(0, 1);
        await(() -> "[]".equals(mainPrefs().getString("json_alerttime", null)));
        assertEquals("[]", mainPrefs().getString("json_alerttime", null));
        assertEquals(2, server.received("distquake_upload_alert_time2.php").size());
    }

    @Test
    public void significantQuakeOfThisDayIsNotifiedNearbyOnceADay() throws Exception {
        // The clock can't be set, so the time zone is moved (by under 25 days) to 15:00 on the date
        // of a row of sig_eq; the stored position is that quake's.
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.sig_eq)));
        reader.readLine();
        long now = Instant.now().toEpochMilli();
        int row = 0;
        long offset = Long.MAX_VALUE;
        String[] quake = null;
        for (String line; Math.abs(offset) > Integer.MAX_VALUE && (line = reader.readLine()) != null; row++) {
            quake = line.split("\\|");
            for (int year = LocalDateTime.now().getYear() - 1; year <= LocalDateTime.now().getYear() + 1; year++) {
                long at = LocalDateTime.of(year, Integer.parseInt(quake[1]), Integer.parseInt(quake[2]), 15, 0)
                        .toEpochSecond(ZoneOffset.UTC) * 1000 - now;
                if (Math.abs(at) < Math.abs(offset)) offset = at;
            }
        }
        row--;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "quake day"));
        mainPrefs().edit().putFloat("current_latitude", Float.parseFloat(quake[7]))
                .putFloat("current_longitude", Float.parseFloat(quake[8]))
                .putLong("current_location_time", System.currentTimeMillis()).commit();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        runWorker(WorkerSignificant.class);
        assertEquals(0, shadowOf(notificationManager).size());

        settings.edit().putBoolean("sig_notify", true).commit();
        runWorker(WorkerSignificant.class);
        Notification notification = shadowOf(notificationManager).getNotification("significant_notification", 9797 + row);
        assertNotNull(notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(quake[6]));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(row, shadowOf(notification.contentIntent).getSavedIntent()
                .getIntExtra("com.solvono.distquakenoads.significant_number", -1));

        notificationManager.cancelAll();
        runWorker(WorkerSignificant.class);
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
