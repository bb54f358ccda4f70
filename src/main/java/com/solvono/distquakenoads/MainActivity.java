package com.solvono.distquakenoads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The app's start. Its class name also names the preferences file that every part shares.
 */
public class MainActivity extends AppCompatActivity {

    /** The notification channels that the app's parts post to; each string is the channel's id and its name. */
    private static final int[] CHANNELS = { R.string.channel_permanent, R.string.channel_significant,
            R.string.channel_realtime, R.string.channel_reports, R.string.channel_official,
            R.string.channel_chat_public, R.string.channel_chat_private };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent seismometer = new Intent(this, SensorService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            for (int channel : CHANNELS) {
                manager.createNotificationChannel(new NotificationChannel(getString(channel), getString(channel),
                        channel == R.string.channel_permanent ? NotificationManager.IMPORTANCE_LOW
                                : NotificationManager.IMPORTANCE_DEFAULT));
            }
            startForegroundService(seismometer);
        } else {
            startService(seismometer);
        }
        // asks for the device token; a new one is handed to the app's instance-id service
        FirebaseInstanceId.getInstance().getToken();
    }
}
