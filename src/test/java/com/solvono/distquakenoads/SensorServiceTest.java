/*
 * Tests SensorService and the parts around it: the start from MainActivity, the calibration and
 * the reporting of shakes, location answers, the alarm, family alerts, the early-warning dialog,
 * stopping, and PlayerService. Background work queues in a PausedExecutorService and runs only
 * inside flush, against a local BackendServer whose received requests are checked. Time moves only
 * through idle and advance on the main looper. Helpers fake the host: an accelerometer, a network
 * location, a charging phone with the screen off, and broadcasts in the app's package prefix that
 * are recorded in arrival order. Shake tests keep one order: set a position, start the service,
 * calibrate, then send bursts and read back the e_t field of each upload.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.telephony.ISms;
import com.google.api.services.gmail.Gmail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import server.BackendServer;

// The app's package is instrumented so that the service's System.nanoTime() follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solvono.distquakenoads")
public class SensorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers that listen registers, in arrival order, so lastBroadcast finds the
     * latest match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private BackendServer server;
    /**
     * Holds every AsyncTask job until runAll, so server I/O happens only when a test calls flush.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(BackendServer.PORT);
        // Sends AsyncTask work to the paused executor instead of running it at once.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The service finds an accelerometer only because this sensor is added to the shadow
        // manager.
        shadowOf(sensorManager()).addSensor(accelerometer);
        // The coarse-location grant and an enabled network provider let the service read and
        // follow positions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A fixed 20 m accuracy and a current timestamp for every fake position.
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void setLastLocation(double lat, double lon) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(lat, lon));
    }

    /** The phone lies on its charger with the screen off. */
    private void chargingScreenOff() {
        // A sticky broadcast is kept and handed to any later receiver for ACTION_BATTERY_CHANGED,
        // so the service sees AC power even though it registers afterwards.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Not interactive means the screen is off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    private ServiceController<SensorService> startService() {
        // Start id 1; the idle that follows runs what onCreate and onStartCommand posted to the
        // main thread.
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(int seconds) {
        // Moves the main looper's clock forward by the given seconds and runs every task due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the queued background tasks (real I/O with the server) and hands their results to the main thread. */
    private void flush() {
        // A result handled on the main thread can queue more background work, so the loop repeats
        // until a pass runs no task.
        do {
            idle();
        } while (tasks.runAll() > 0);
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.solvono.distquakenoads." + action);
        }
        // Registered on the application and never unregistered, so it also records broadcasts sent
        // after a test's later steps.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.solvono.distquakenoads." + action)) found = intent;
        }
        return found;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static Intent request(String action) {
        return new Intent("com.solvono.distquakenoads." + action);
    }

    /**
     * x and y stay 0, so gravity lies on z and the phone lies flat. z alternates by ±0.01, so
     * accelerate(9.81f, 2) sends 9.82 and then 9.80, each stamped with the current nanoTime.
     */
    private void accelerate(float z, int samples) {
        for (int i = 0; i < samples; i++) {
            shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(System.nanoTime())
                    .setValues(new float[] {0, 0, z + (i % 2 == 0 ? 0.01f : -0.01f)}).build());
        }
    }

    private List<String> reportedEventTypes() {
        List<String> types = new ArrayList<>();
        // One e_t value per upload, in the order the server received them.
        for (Map<String, String> report : server.received("distquake_upload4.php")) {
            types.add(report.get("e_t"));
        }
        return types;
    }

    /** Steady samples 10 s after the start, ended by the 120 s limit; calibration reports the status (e_t=0). */
    private void calibrate() {
        // 11 s and then 110 s put the clock at 121 s. The single sample after the wait is the
        // first one the service sees past the limit.
        advance(11);
        accelerate(9.81f, 200);
        advance(110);
        accelerate(9.81f, 1);
        flush();
        // Exactly one upload so far, the status with e_t 0.
        assertEquals(List.of("0"), reportedEventTypes());
    }

    @Test
    public void mainActivityCreatesChannelsAndStartsTheForegroundService() throws Exception {
        WorkManagerHost.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Seven notification channels must exist after MainActivity is set up.
        assertEquals(7, notifications.getNotificationChannels().size());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SensorService.class.getName(), started.getComponent().getClassName());

        // The service is built from the intent that MainActivity started, so it gets the same
        // extras.
        SensorService service = Robolectric.buildService(SensorService.class, started).create().startCommand(0, 1).get();
        idle();
        assertEquals(app.getString(R.string.channel_permanent),
                shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.channel_permanent)));
        // log2.txt in the app's files directory must hold the connected message.
        String log = new String(Files.readAllBytes(app.getFileStreamPath("log2.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains(app.getString(R.string.update_google_connected)));
    }

    @Test
    public void aSecondStartLeavesTheRunningSeismometerAlone() throws Exception {
        WorkManagerHost.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<SensorService> controller =
                Robolectric.buildService(SensorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the host lists the started service as running
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SensorService.class);
        // With this list the second MainActivity sees the service as already running.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the started-service queue and hands each SensorService start to the same
        // controller as start id 2.
        for (Intent again = shadowOf(app).getNextStartedService(); again != null; again = shadowOf(app).getNextStartedService()) {
            if (SensorService.class.getName().equals(again.getComponent().getClassName())) {
                controller.withIntent(again).startCommand(0, 2);
            }
        }
        idle();
        app.sendBroadcast(request("sendinfo").putExtra("sendinfo", true));
        flush();
        // One settings upload shows that the second start added no second set of receivers.
        assertEquals(1, server.received("distquake_upload_settings5.php").size());
    }

    @Test
    public void theStartAsksForTheMissingPermissionsAndToDrawOverOtherApps() throws Exception {
        WorkManagerHost.start();
        // setUp granted the position
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Location was already granted, so only SMS and camera are asked for, in this order.
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings screen is opened for this package's own URI.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        // Clears the earlier starts, so the null below covers only the second activity.
        shadowOf(app).clearNextStartedActivities();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBurstAfterCalibrationIsReported() {
        setLastLocation(37.98, 23.73);
        chargingScreenOff();
        startService();
        calibrate();

        // 32 samples at rest, then 32 at 12, about 2.2 above gravity. After 4 s, a single sample
        // at 7 lets the service act on the burst.
        accelerate(9.81f, 32);
        accelerate(12f, 32);
        advance(4);
        accelerate(7f, 1);
        flush();
        // The burst adds a second upload with e_t 1 after the calibration status.
        assertEquals(List.of("0", "1"), reportedEventTypes());
        Map<String, String> report = server.received("distquake_upload4.php").get(1);
        assertEquals("37.98", report.get("lat"));
        // The report carries the latitude of the last known position and cal 1.
        assertEquals("1", report.get("cal"));
    }

    @Test
    public void aChangeOfOrientationRestartsCalibration() {
        setLastLocation(37.98, 23.73);
        chargingScreenOff();
        startService();
        calibrate();

        advance(2);
        // the phone is turned on its side: the report of the calibrated time goes, then calibration restarts
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(System.nanoTime()).setValues(new float[] {0, 9.81f, 0}).build());
        flush();
        // 11 s past the restart, calibration is still running. The 64 samples at 12 then add no
        // e_t 1 upload, and the only second report is the one sent on the turn.
        advance(11);
        accelerate(12f, 64);
        advance(4);
        accelerate(7f, 1);
        flush();
        assertEquals(List.of("0", "0"), reportedEventTypes());
    }

    @Test
    public void locationIsStoredAndAnswered() {
        setLastLocation(37.98, 23.73);
        startService();
        SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // The last known position is stored as a float on start, hence the 1e-4 tolerance.
        assertEquals(37.98f, prefs.getFloat("current_latitude", 0), 1e-4);

        // A live update replaces the stored values.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(40.64, 22.94));
        idle();
        assertEquals(40.64f, prefs.getFloat("current_latitude", 0), 1e-4);
        assertEquals(22.94f, prefs.getFloat("current_longitude", 0), 1e-4);

        listen("latlon", "geo");
        send(request("latlonrequest"));
        // latlonrequest is answered with a float lat as soon as the main looper idles.
        assertEquals(40.64f, lastBroadcast("latlon").getFloatExtra("lat", 0), 1e-4);
        send(request("georequest"));
        // georequest is answered only after background work runs, with a double lon in the geo
        // broadcast.
        flush();
        assertEquals(22.94, lastBroadcast("geo").getDoubleExtra("lon", 0), 1e-4);
    }

    @Test
    public void theHalfHourAlarmSendsStatusAndSettingsOnce() throws Exception {
        setLastLocation(37.98, 23.73);
        startService();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm's PendingIntent directly.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        flush();
        assertEquals(List.of("0"), reportedEventTypes());
        assertEquals(1, server.received("distquake_upload_settings5.php").size());
        // After the alarm's uploads the eqn_upload_options flag is false.
        assertFalse(app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("eqn_upload_options", true));

        app.sendBroadcast(request("sendinfo").putExtra("sendinfo", true));
        flush();
        // A later sendinfo uploads another status but no settings, because the count stays at one.
        assertEquals(List.of("0", "0"), reportedEventTypes());
        assertEquals(1, server.received("distquake_upload_settings5.php").size());
    }

    @Test
    public void familyAlertGoesBySmsAndMailOnlyWithAPosition() {
        Activity settings = Robolectric.buildActivity(SettingsActivity_fragment_o.class).setup().get();
        // One SMS number, one family mail address and the sending account are entered through the
        // settings screen.
        SettingsTest.enter(settings, "eqn_sms_address1", "+306912345678");
        SettingsTest.enter(settings, "eqn_mail_address2", "family@example.com");
        SettingsTest.enter(settings, "accountName", "me@example.com");
        // the host's telephony service that SmsManager asks for its subscription (Robolectric has none on SDK 35)
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        startService();
        // No position is known yet in this test, so an ok SMS is refused with the no-position
        // toast.
        send(request("sms").putExtra("sms_type", "ok"));
        assertEquals(app.getString(R.string.warning_noposition), ShadowToast.getTextOfLatestToast());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(37.98, 23.73));
        idle();
        send(request("sms").putExtra("sms_type", "help"));
        flush();
        // The help SMS goes to the entered number as a multipart message whose joined parts
        // contain the latitude.
        assertEquals("+306912345678", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts())
                .contains("37.98"));

        // Clears the shared outbox, so index 0 below is this mail.
        Gmail.OUTBOX.clear();
        send(request("mail").putExtra("mail_type", "ok"));
        flush();
        // The raw message is Base64url text; decoded, it must show the family address in To and
        // the ok warning as Subject.
        String mail = new String(Base64.getUrlDecoder().decode(Gmail.OUTBOX.get(0).getRaw()), StandardCharsets.UTF_8);
        assertTrue(mail.contains("To: family@example.com"));
        assertTrue(mail.contains("Subject: " + app.getString(R.string.warning_ok)));

        // offline, the mail waits for the connection to come back
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Gmail.OUTBOX.clear();
        send(request("mail").putExtra("mail_type", "help"));
        // This broadcast says the connection is gone, and no mail may leave.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        flush();
        assertTrue(Gmail.OUTBOX.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, one connectivity broadcast sends exactly the one queued mail.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        flush();
        assertEquals(1, Gmail.OUTBOX.size());
    }

    @Test
    public void earlyWarningDialogCountsDownAndStops() {
        startService();
        listen("stopalarm");
        // Warning time 20 s, 120 km away, bearing 45° NE, plus the quake's and the user's
        // positions and a wave speed of 3.5.
        app.sendBroadcast(request("alarmplay").putExtra("warning_time", 20.0)
                .putExtra("distance", 120.0).putExtra("bearing", 45.0).putExtra("direction", "NE")
                .putExtra("eqn_latitude", 38.5).putExtra("eqn_longitude", 24.5)
                .putExtra("user_latitude", 37.98).putExtra("user_longitude", 23.73).putExtra("wave_speed", 3.5f));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Earthquake detected 120 km away. Direction: 45° NE",
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        TextView wave = dialog.findViewById(R.id.textView2);
        assertEquals("The wave arrives in 19.0 seconds", wave.getText().toString());
        advance(5);
        // Five seconds of clock take the shown time from 19.0 to 14.0, so the countdown follows
        // the clock one for one.
        assertEquals("The wave arrives in 14.0 seconds", wave.getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button sends a stopalarm broadcast, and alarmstop then closes the dialog.
        assertNotNull(lastBroadcast("stopalarm"));
        send(request("alarmstop"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRepeatedStartKeepsOneSetOfReceivers() {
        // The receivers the host registered before the service, so the check below counts only the
        // service's own receivers.
        int hostReceivers = shadowOf(app).getRegisteredReceivers().size();
        ServiceController<SensorService> controller = startService();
        // A second start with start id 2 on the same service instance.
        controller.startCommand(0, 2);
        idle();
        app.sendBroadcast(request("sendinfo").putExtra("sendinfo", true));
        flush();
        assertEquals(1, server.received("distquake_upload_settings5.php").size());
        controller.destroy();
        // After destroy, every receiver the service added is gone.
        assertEquals(hostReceivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void stopBroadcastStopsTheServiceAndItsReceiversAndSensors() {
        // Set up before the start, with the phone charging and the screen off; the service is then
        // registered as a sensor listener.
        chargingScreenOff();
        int hostReceivers = shadowOf(app).getRegisteredReceivers().size();
        ServiceController<SensorService> controller = startService();
        SensorService service = controller.get();
        assertTrue(shadowOf(sensorManager()).hasListener(service));

        app.sendBroadcast(request("stopService").putExtra("stopService", true));
        idle();
        // The stopService broadcast makes the service call stopSelf; destroy then removes its
        // sensor listener and its receivers.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(shadowOf(sensorManager()).hasListener(service));
        assertEquals(hostReceivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void aStrongShakePlaysTheAlarmSoundOnce() throws Exception {
        // Clicks the alarm vibration preference on the settings screen before the service starts.
        SettingsTest.click(Robolectric.buildActivity(SettingsActivity_fragment.class).setup().get(), "eqn_notify_alarm_vibration");
        setLastLocation(37.98, 23.73);
        chargingScreenOff();
        startService();
        calibrate();
        advance(180); // the local sound plays at most once in five minutes
        accelerate(9.81f, 32);
        // A jump to 30 counts as a strong shake, and PlayerService is started with ACTION_PLAY1.
        accelerate(30f, 32);
        advance(4);
        accelerate(7f, 1);
        flush();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.ACTION_PLAY1, play.getAction());

        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Registers the default alarm sound as 60000 ms long with no preparation delay, so the
        // player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayerService service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1).get();
        // Reads the private player field to check that it plays and does not loop.
        Field field = PlayerService.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(service);
        assertTrue(player.isPlaying() && !player.isLooping());
        advance(59);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Still running at 59 s and stopped by 61 s, so the service ends itself when the 60 s
        // sound is done.
        advance(2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // the stopalarm broadcast ends it earlier
        service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent("com.solvono.distquakenoads.stopalarm"));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
