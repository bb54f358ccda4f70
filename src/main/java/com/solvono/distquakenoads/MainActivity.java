package com.solvono.distquakenoads;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's start. Its class name also names the preferences file that every part shares.
 */
public class MainActivity extends AppCompatActivity {

    /** The notification channels that the app's parts post to; each string is the channel's id and its name. */
    private static final int[] CHANNELS = { R.string.channel_permanent, R.string.channel_significant,
            R.string.channel_realtime, R.string.channel_reports, R.string.channel_official,
            R.string.channel_chat_public, R.string.channel_chat_private };

    /** The runtime permissions that the jobs check or need: position, the family SMS and the live view's camera. */
    private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS, Manifest.permission.CAMERA };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent seismometer = new Intent(this, SensorService.class);
        // a second start (the app opened again, the phone turned) leaves the running seismometer alone
        boolean running = WorkerStatus.isSensorServiceRunning(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            for (int channel : CHANNELS) {
                manager.createNotificationChannel(new NotificationChannel(getString(channel), getString(channel),
                        channel == R.string.channel_permanent ? NotificationManager.IMPORTANCE_LOW
                                : NotificationManager.IMPORTANCE_DEFAULT));
            }
            if (!running) startForegroundService(seismometer);
        } else if (!running) {
            startService(seismometer);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
        }
        // the early-warning dialog is drawn over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        // asks for the device token; a new one is handed to the app's instance-id service
        FirebaseInstanceId.getInstance().getToken();
        // the background work: the seismometer's restart watchdog, the alert-time upload and the
        // significant-quake check; JobStatus and JobAlertTime, the job forms of the first two, are not
        // scheduled as well
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueueUniquePeriodicWork("WorkerStatus", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(WorkerStatus.class, 15, TimeUnit.MINUTES).build());
        workManager.enqueueUniquePeriodicWork("WorkerAlertTime", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(WorkerAlertTime.class, 1, TimeUnit.HOURS).build());
        workManager.enqueueUniquePeriodicWork("WorkerSignificant", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(WorkerSignificant.class, 1, TimeUnit.HOURS).build());
        // the location job, every hour
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(JobLocation.class).setTag("JobLocation")
                .setRecurring(true).setTrigger(Trigger.executionWindow(0, 3600)).build());
    }
}
