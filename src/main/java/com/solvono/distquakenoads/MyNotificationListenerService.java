/*
 * Records the time of the latest notification posted by any of a fixed set of app packages,
 * writing it as "last_notification_received" into the private preferences file named after
 * MainActivity's simple name. On Android N and later, when the system disconnects the listener, it
 * requests a rebind, but only while this component still appears in the secure setting that lists
 * enabled notification listeners. Removed notifications are ignored.
 */
package com.solvono.distquakenoads;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * A {@link NotificationListenerService} used to receive notification updates
 * on added and removed system notifications.
 */
public class MyNotificationListenerService extends NotificationListenerService
{
    /**
     * Checks if our service is enabled and ready within system settings.
     *
     * @return <code>true</code> if enabled and ready, <code>false</code> otherwise
     */
    private boolean isListenerEnabled()
    {
        ComponentName cn = new ComponentName(getApplicationContext(), MyNotificationListenerService.class);
        String flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
        // A null setting yields false; otherwise this is a plain substring match of the flattened
        // component name against the whole setting string.
        return flat != null && flat.contains(cn.flattenToString());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return super.onBind(intent);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onListenerDisconnected()
    {
        super.onListenerDisconnected();

        try
        {
            // A rebind is requested only while the user still grants notification access, and the
            // try/catch logs any failure from requestRebind instead of letting it escape the
            // callback.
            if(isListenerEnabled())
                // disconnected, request rebind
                requestRebind(new ComponentName(getPackageName(), this.getClass().getCanonicalName()));
        }
        catch (Exception e)
        {
            Log.e("EQN", "failed to rebind service", e);
        }

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        String packageName = sbn.getPackageName();
        if(packageName != null)
        {
            boolean wake = false;
            // The case labels fall through to one assignment, so any of the twelve listed packages
            // sets wake, while any other package leaves it false and nothing is stored.
            switch (packageName)
            {
                case "com.disappster.skyalert":
                case "com.facebook.mlite":
                case "com.facebook.lite":
                case "com.google.android.calendar":
                case "com.google.android.gm":
                case "com.twitter.android":
                case "com.instagram.android":
                case "com.facebook.katana":
                case "com.facebook.orca":
                case "com.whatsapp":
                case "com.safelivealert.earthquake":
                case "com.snapchat.android":
                    wake = true;
            }
            if(wake)
            {
                // remember when a notification from a watched app last arrived
                SharedPreferences myPrefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                // The stored value is wall-clock milliseconds since the epoch, and each matching
                // notification overwrites the previous one.
                prefsEditor.putLong("last_notification_received", System.currentTimeMillis());
                // commit writes synchronously, so the timestamp is persisted before this callback
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Intentionally empty, because only arrivals matter for the stored timestamp.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
    }
}
