/*
 * Robolectric tests for the app's background work: WorkManager workers, the job services, the
 * scheduling done when MainActivity starts, and the location job. Each test gets a fresh
 * BackendServer and starts WorkManagerHost. A test then either runs a worker through WorkManager
 * with runWorker or starts a job service directly with Robolectric. await polls while background
 * threads and the main looper run, until the expected preferences, server posts, notifications,
 * alarms or started services appear. tearDown stops the server and restores the default time zone,
 * because the significant-quake test replaces it.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.Display;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import com.google.firebase.iid.FirebaseInstanceId;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(BackendServer.PORT);
        WorkManagerHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Lets the background threads and the main looper run until done holds (at most 20 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s; a timeout does not fail here, so callers assert
        // afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs main-thread work posted in the last round, even when done held at the
        // first check.
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences mainPrefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Runs one worker through WorkManager and waits until it has finished, or 20 s; gives its last state. */
    private WorkInfo.State runWorker(Class<? extends ListenableWorker> worker) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        // Waits until the enqueue is accepted, so the following status lookups find the request.
        workManager.enqueue(request).getResult().get();
        await(() -> {
            try {
                return workManager.getWorkInfoById(request.getId()).get().getState().isFinished();
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so lookup failures are rethrown as
                // test failures.
                throw new AssertionError(e);
            }
        });
        // Returns the state even if the work has not finished within the timeout; the callers
        // compare it with FAILED or ignore it.
        return workManager.getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void alertTimeBatchIsPostedAndClearedByWorkerAndJob() throws Exception {
        // Both the worker and the job run with nothing stored first, and neither may post.
        runWorker(WorkerAlertTime.class);
        Robolectric.buildService(JobAlertTime.class).create().startCommand(0, 1);
        assertEquals(0, server.received("distquake_upload_alert_time2.php").size());

        // A JSON array string; a successful upload posts it verbatim as json_string and leaves
        // "[]" in the preference.
        String batch = "[{\"time\":1797445561,\"delay\":3}]";
        mainPrefs().edit().putString("json_alerttime", batch).commit();
        runWorker(WorkerAlertTime.class);
        assertEquals("[]", mainPrefs().getString("json_alerttime", null));
        assertEquals(batch, server.received("distquake_upload_alert_time2.php").get(0).get("json_string"));

        mainPrefs().edit().putString("json_alerttime", batch).commit();
        // The job service uploads off the main thread, so the test waits until the preference is
        // cleared; that makes two posts in all.
        Robolectric.buildService(JobAlertTime.class).create().startCommand(0, 1);
        await(() -> "[]".equals(mainPrefs().getString("json_alerttime", null)));
        assertEquals("[]", mainPrefs().getString("json_alerttime", null));
        assertEquals(2, server.received("distquake_upload_alert_time2.php").size());

        // a failed upload ends the work and keeps the batch
        mainPrefs().edit().putString("json_alerttime", batch).commit();
        server.stop();
        assertEquals(WorkInfo.State.FAILED, runWorker(WorkerAlertTime.class));
        assertEquals(batch, mainPrefs().getString("json_alerttime", null));
    }

    @Test
    public void significantQuakeOfThisDayIsNotifiedNearbyOnceADay() throws Exception {
        // The clock can't be set, so the time zone is moved (by under 25 days) to 15:00 on the date
        // of a row of sig_eq; the stored position is that quake's.
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.sig_eq)));
        // Skips the first line of sig_eq, which holds no quake.
        reader.readLine();
        long now = Instant.now().toEpochMilli();
        int row = 0;
        long offset = Long.MAX_VALUE;
        String[] quake = null;
        // Rows are tried until one needs an offset within int range, about ±24.8 days in ms, since
        // SimpleTimeZone takes an int. Each row's month (field 1) and day (field 2) at 15:00 UTC
        // is tried in last, this and next year, keeping the smallest distance from now. For
        // example, at 10:00 UTC on a row's date the offset is +5 h, and local time becomes 15:00
        // that day.
        for (String line; Math.abs(offset) > Integer.MAX_VALUE && (line = reader.readLine()) != null; row++) {
            quake = line.split("\\|");
            for (int year = LocalDateTime.now().getYear() - 1; year <= LocalDateTime.now().getYear() + 1; year++) {
                long at = LocalDateTime.of(year, Integer.parseInt(quake[1]), Integer.parseInt(quake[2]), 15, 0)
                        .toEpochSecond(ZoneOffset.UTC) * 1000 - now;
                if (Math.abs(at) < Math.abs(offset)) offset = at;
            }
        }
        // row++ also ran after the matching row, so stepping back gives that row's index counted
        // from the first row after the header.
        row--;
        // Local time is UTC plus this offset, which puts the device clock at 15:00 on the quake's
        // date.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "quake day"));
        // Fields 7 and 8 of the chosen row are stored as a fresh current position, so the quake
        // counts as nearby.
        mainPrefs().edit().putFloat("current_latitude", Float.parseFloat(quake[7]))
                .putFloat("current_longitude", Float.parseFloat(quake[8]))
                .putLong("current_location_time", System.currentTimeMillis()).commit();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The sig_notify setting is still off, so the worker must post nothing.
        runWorker(WorkerSignificant.class);
        assertEquals(0, shadowOf(notificationManager).size());

        SettingsTest.click(Robolectric.buildActivity(SettingsActivity_fragment_o.class).setup().get(), "sig_notify");
        runWorker(WorkerSignificant.class);
        // The notification is tagged "significant_notification" with id 9797 plus the row index.
        // Its text holds field 6, and its tap opens MainActivity with the row index as an extra.
        Notification notification = shadowOf(notificationManager).getNotification("significant_notification", 9797 + row);
        assertNotNull(notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(quake[6]));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(row, shadowOf(notification.contentIntent).getSavedIntent()
                .getIntExtra("com.solvono.distquakenoads.significant_number", -1));

        // After the first notification is cleared, a second run on the same day must post none.
        notificationManager.cancelAll();
        runWorker(WorkerSignificant.class);
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void restartWatchdogStartsTheSeismometerWhileChargingWithTheScreenOff() throws Exception {
        // An app that targets Android 11 may set exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A screen that is off is one of the conditions for starting the seismometer.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Not yet charging, so the worker must leave no alarm.
        runWorker(WorkerStatus.class);
        assertNull(alarms.peekNextScheduledAlarm());

        // Sent as sticky, so code that reads the battery state afterwards still sees AC charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        runWorker(WorkerStatus.class);
        // Firing the alarm the worker set runs its pending intent, which must start SensorService.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The job service starts SensorService directly, without an alarm.
        Robolectric.buildService(JobStatus.class).create().startCommand(0, 1);
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startSchedulesTheWorkAndTheLocationJobAndRegistersTheNewToken() throws Exception {
        // Starting MainActivity must enqueue exactly one work under each of these unique names.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String work : new String[] {"WorkerStatus", "WorkerAlertTime", "WorkerSignificant"}) {
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().size());
        }
        List<String> jobs = new ArrayList<>();
        // Among all scheduled alarms, only those whose pending intent starts a service count;
        // JobLocation must be the only one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isServiceIntent()) {
                jobs.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            }
        }
        assertEquals(List.of(JobLocation.class.getName()), jobs);

        Intent refresh;
        // Started services queue in order; earlier entries are skipped until the
        // MyInstanceIDListenerService intent.
        do {
            refresh = shadowOf(app).getNextStartedService();
        } while (!refresh.getComponent().getClassName().equals(MyInstanceIDListenerService.class.getName()));
        Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        // The stored id leaving "0" shows the registration reply was handled; the post carries
        // u_id "0" and the token, and the id becomes "1" afterwards.
        await(() -> !"0".equals(mainPrefs().getString("android_id_eqn", "0")));
        List<Map<String, String>> registrations = server.received("distquake_upload_gcm_regid2.php");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registrations.get(0).get("r_id"));
        assertEquals("0", registrations.get(0).get("u_id"));
        assertEquals("1", mainPrefs().getString("android_id_eqn", "0"));
    }

    @Test
    public void locationJobPostsThePositionAndOnRegRegistersAgainAndUploadsTheSettings() throws Exception {
        // Coarse permission, an enabled network provider and a fresh last-known fix at 37.98,
        // 23.73 give the job a position to post.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(37.98);
        location.setLongitude(23.73);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // "7" is the device id expected back as u_id in the settings upload.
        mainPrefs().edit().putString("android_id_eqn", "7").commit();

        Robolectric.buildService(JobLocation.class).create().startCommand(0, 1);
        // The "eqn_upload_options" flag reads as true when absent, so it counts as cleared only
        // once the job has written false after uploading the settings.
        await(() -> !server.received("distquake_upload_settings9.php").isEmpty() && !mainPrefs().getBoolean("eqn_upload_options", true));
        assertEquals(37.98f, mainPrefs().getFloat("current_latitude", 0), 0);
        // The position is stored as the float 37.98f and posted as the string "37.98".
        assertEquals("37.98", server.received("distquake_upload_gcm_latlon.php").get(0).get("lat"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.received("distquake_upload_gcm_regid2.php").get(0).get("r_id"));
        assertEquals("7", server.received("distquake_upload_settings9.php").get(0).get("u_id"));
        assertFalse(mainPrefs().getBoolean("eqn_upload_options", true));
    }
}
