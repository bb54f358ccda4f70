package com.solvono.distquakenoads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the SensorService as a foreground service on Android 8.0 and later.
 * It is the receiver of the alarm scheduled by {@link WorkerStatus}.
 */
public class StartServiceReceiver extends BroadcastReceiver {

    /**
     * Starts the service only on Android 8.0 and later. On earlier versions this receiver does
     * nothing, because WorkerStatus then starts the service directly.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Create an intent to start SensorService.
        Intent intentStartSensorService = new Intent(context, SensorService.class);
        // Start SensorService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intentStartSensorService);
        }
    }
}
