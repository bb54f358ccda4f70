/*
 * Plays the alarm ringtone once per start. onStartCommand acts only on ACTION_PLAY1 while no
 * player exists, and it registers the stop receiver together with the player. onDestroy releases
 * both together, so the receiver is unregistered only when it was registered.
 */
package com.solvono.distquakenoads;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the device's alarm sound once, started by {@link SensorService} with ACTION_PLAY1 on a strong local
 * shake, and stops when the sound ends or earlier on the {@code com.solvono.distquakenoads.stopalarm} broadcast.
 */
public class PlayerService extends Service {

    public static final String ACTION_PLAY1 = "com.solvono.distquakenoads.action.PLAY1";

    /**
     * Non-null from an accepted start until onDestroy, which also tells onDestroy that
     * stopReceiver is registered.
     */
    private MediaPlayer player;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY1.equals(intent.getAction()) && player == null) {
            IntentFilter filter = new IntentFilter("com.solvono.distquakenoads.stopalarm");
            registerReceiver(stopReceiver, filter);
            player = new MediaPlayer();
            // Alarm usage routes the sound through the alarm stream, so it follows the alarm
            // volume.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setOnCompletionListener(mp -> stopSelf());
            try {
                player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                player.prepare();
                player.start();
            } catch (IOException e) {
                Log.d("EQN", e.getMessage());
                // On a load failure the service stops at once; onDestroy still releases the player
                // and unregisters the receiver.
                stopSelf();
            }
        }
        // Not sticky: a killed service is not restarted to replay the alarm.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
            unregisterReceiver(stopReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
