package com.solvono.distquakenoads;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * This Worker checks if SensorService is running.
 * If not running, the device is plugged in and a display is off or dozing, it starts it.
 */

public class WorkerStatus extends Worker {

    public WorkerStatus(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * @return true if the device is plugged in, false otherwise.
     */
    private boolean isPlugged() {
        // With a null receiver, this only reads the sticky battery broadcast and registers
        // nothing.
        Intent batteryStatusIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean devicePlugged = false;

        if (batteryStatusIntent != null) {
            int chargePlug = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // AC, USB or wireless each count as plugged. The -1 returned for a missing extra
            // counts as unplugged.
            devicePlugged = ((chargePlug == BatteryManager.BATTERY_PLUGGED_AC) ||
                    (chargePlug == BatteryManager.BATTERY_PLUGGED_USB)) ||
                    (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        }
        return devicePlugged;
    }

    /**
     * @return true if no display is off or dozing, false otherwise.
     */
    private boolean areAllDisplaysOn() {
        DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
        // Without a DisplayManager the displays count as on, which prevents a start.
        boolean allDisplaysOn = true;
        if (dm != null) {
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_OFF ||
                        display.getState() == Display.STATE_DOZE ||
                        display.getState() == Display.STATE_DOZE_SUSPEND
                ) {
                    allDisplaysOn = false; // at least one display is OFF
                }
            }
        }
        return allDisplaysOn;
    }

    /**
     * Checks if SensorService is running.
     *
     * @return true if SensorService is running, false otherwise.
     */
    static boolean isSensorServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Since Android 8.0 this lists only the app's own services, which is all this check
            // needs.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SensorService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onStopped() {

    }

    @Override
    public @NonNull
    Result doWork() {
        // A start happens only when the service is stopped, at least one display is off or dozing,
        // and the device is plugged in.
        if (!isSensorServiceRunning(getApplicationContext()) && !areAllDisplaysOn() && isPlugged()) {
            // From Android 12 a foreground service generally cannot be started from the
            // background, so an exact alarm fires StartServiceReceiver about 5 s later instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // To create an alarm that works even if your app is in Doze mode,
                // use setExactAndAllowWhileIdle() or setAlarmClock().
                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // Without exact-alarm permission nothing is scheduled, and the run still returns
                // the same result.
                if (am.canScheduleExactAlarms()) {
                    // A fixed request code with FLAG_UPDATE_CURRENT means a repeat run replaces
                    // the pending alarm rather than adding a second one.
                    final int ALARM_REQUEST_CODE = 956;

                    // Start SensorService.
                    Intent alarmIntent = new Intent(getApplicationContext(), StartServiceReceiver.class);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            getApplicationContext(), ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // Schedule the Intent to be broadcast to the app's BroadcastReceiver
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 1000, pendingIntent);
                }
            } else {
                // Create an intent to start SensorService.
                Intent intentStartSensorService = new Intent(getApplicationContext(), SensorService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Start SensorService.
                    getApplicationContext().startForegroundService(intentStartSensorService);
                } else {
                    // Start SensorService.
                    getApplicationContext().startService(intentStartSensorService);
                }
            }
        }

        return Result.success();
    }
}
