package com.solvono.distquakenoads;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Checks for significant earthquakes that happened on this day in past years
 * and notifies those within the chosen radius.
 */

public class WorkerSignificant extends ListenableWorker {

    public WorkerSignificant(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Retrieves the last stored user location and its accuracy.
     */
    private float[] getCurrentLocation() {
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        float lastLatitude = appPrefs.getFloat("current_latitude", 0.f);
        float lastLongitude = appPrefs.getFloat("current_longitude", 0.f);
        float lastAccuracy = appPrefs.getFloat("current_accuracy", -1.f);
        // Returns {latitude, longitude, accuracy}. Accuracy is -1 when none was stored; callers
        // here read only the first two.
        return new float[]{lastLatitude, lastLongitude, lastAccuracy};
    }

    /**
     * Calculates the approximate distance between two GPS positions
     *
     * @param lat0 Latitude of the first position
     * @param lon0 Longitude of the first position
     * @param lat1 Latitude of the second position
     * @param lon1 Longitude of the second position
     * @return The distance in km between the two positions
     */
    private double distanceKm(double lat0, double lon0, double lat1, double lon1) {
        // Haversine formula with a mean Earth radius of 6371 km. Degrees become radians through
        // /360*2π. For example, one degree of latitude apart gives about 111 km.
        double theta = (lat0 - lat1) / 360 * 2 * Math.PI;
        double phi = (lon0 - lon1) / 360 * 2 * Math.PI;
        lat0 = lat0 / 360 * 2 * Math.PI;
        lat1 = lat1 / 360 * 2 * Math.PI;

        return 2 * 6371 * atan2(sqrt(sin(theta / 2) * sin(theta / 2) + cos(lat0) * cos(lat1) * sin(phi / 2) * sin(phi / 2)),
                sqrt(1 - (sin(theta / 2) * sin(theta / 2) + cos(lat0) * cos(lat1) * sin(phi / 2) * sin(phi / 2))));
    }

    /**
     * Determine if there's a recent location available that can be used
     *
     * @return True if that available, false otherwise
     */
    private boolean hasRecentLocation() {
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        float lastLatitude = appPrefs.getFloat("current_latitude", 0.f);
        float lastLongitude = appPrefs.getFloat("current_longitude", 0.f);
        long locationTime = appPrefs.getLong("current_location_time", 0);
        // A position exactly on latitude 0 or longitude 0 counts as missing. A location is recent
        // only if it is under 12 h (43200 s) old.
        return (lastLatitude != 0.f) & (lastLongitude != 0.f)
                & ((System.currentTimeMillis() - locationTime) / 1000.) < 3600 * 12;
    }

    /**
     * Sends a notification to the notification bar. Uses the resources strings passed as
     * arguments.
     *
     * @param notificationTag   Tag of the notification
     * @param notificationId    Id of the notification within its tag
     * @param notificationTitle Notification title
     * @param notificationText  Notification content
     * @param action            Action of the intent that opens the MainActivity
     */
    @SuppressLint("MissingPermission")
    private void sendNotification(String notificationTag, int notificationId, String notificationTitle, String notificationText, String action) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.channel_significant));
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationText);
        builder.setTicker(notificationText);
        builder.setAutoCancel(true);
        builder.setVibrate(null);
        builder.setSound(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getApplicationContext().getString(R.string.channel_significant)); // Channel id when running on Android 8.0 or later.
        }
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
        builder.setSmallIcon(R.drawable.app_icon);

        /* Opens the MainActivity on the requested significant earthquake. */
        Intent appIntent = new Intent(getApplicationContext(), MainActivity.class);
        // The action differs per earthquake. Every PendingIntent uses request code 0, and intents
        // that differ only in extras match each other, so FLAG_UPDATE_CURRENT would otherwise
        // overwrite the extras of an earlier notification.
        appIntent.setAction(action);
        appIntent.putExtra("com.solvono.distquakenoads.open_significant", true);
        // notificationId is 9797 plus the row index, so this yields the earthquake's row in
        // sig_eq, counted after the header line.
        appIntent.putExtra("com.solvono.distquakenoads.significant_number", notificationId - 9797);
        // Reuse the MainActivity if it is already on top.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pi;
        /* On Android 12 and later the PendingIntent is also marked immutable. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(getApplicationContext(), 0,
                    appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(getApplicationContext(), 0,
                    appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pi);

        Notification notification = builder.build();
        final NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        /* Issue the notification. */
        if (mNotificationManager != null) {
            mNotificationManager.notify(notificationTag, notificationId, notification);
        }
    }

    public interface StatusCallback {
        void report(int taskStatus); // 0 performed, 1 failed
    }

    /**
     * Status 0, 1 and 2 map to Result.success(), Result.failure() and Result.retry(). Any other value leaves the
     * future uncompleted.
     */
    private static void reportResult(CallbackToFutureAdapter.Completer<Result> taskCallback, int taskStatus) {
        if (taskStatus == 0) {
            taskCallback.set(Result.success());
        } else if (taskStatus == 1) {
            taskCallback.set(Result.failure());
        } else if (taskStatus == 2) {
            taskCallback.set(Result.retry());
        }
    }

    /**
     * Every normal return path reports exactly once. The returned string only serves as a debug
     * label for the future.
     */
    private Object checkEarthquakes(CallbackToFutureAdapter.Completer<Result> taskCallback) throws Exception {
        StatusCallback callbackFromTask = (taskstatus) -> reportResult(taskCallback, taskstatus);

        boolean allow_notifications;
        String eqn_radius_sig;
        int eqn_radius;
        int toDay, toMonth, toYear;
        int significant_last_day;
        SharedPreferences appPrefs;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        allow_notifications = prefs.getBoolean("sig_notify", false);
        // Notifications go out only between 12:00 and 21:59 local time. Outside that window the
        // run still reports 0.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // If either no notifications are allowed or the time of the day is inappropriate (night)
        if ((!allow_notifications) || (hour < 12) || (hour > 21)) {
            callbackFromTask.report(0);
            return "forDebug";
        }

        toYear = Calendar.getInstance().get(Calendar.YEAR);
        toMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        toDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        // Stored persistent value
        appPrefs = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);

        significant_last_day = appPrefs.getInt("significant_last_day", 0);

        // If a notification was already sent for this day (stored as yyyymmdd), exit
        if (toYear * 10000 + toMonth * 100 + toDay == significant_last_day) {
            callbackFromTask.report(0);
            return "forDebug";
        }
        eqn_radius_sig = prefs.getString("eqn_notify_radius_sig", "300");
        // Throws NumberFormatException on a non-numeric radius. The value 100000 stands for any
        // distance (see below).
        eqn_radius = Integer.parseInt(eqn_radius_sig);

        try {
            /* Create an InputStream to read the file, containing a list of significant earthquakes */
            Resources res = getApplicationContext().getResources();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(res.openRawResource(R.raw.sig_eq), StandardCharsets.UTF_8));

            // The header line is skipped, so row index 0 is the first earthquake.
            reader.readLine(); // The first line is to ignore.
            String rawLine;
            int notification_num = 0;
            while ((rawLine = reader.readLine()) != null) {
                // split takes a regex, so the pipe is escaped. Columns used: 0 year, 1 month, 2
                // day, 6 location, 7 latitude, 8 longitude, 10 magnitude, 12 depth.
                String a[] = rawLine.split("\\|");
                int month, day;
                String location;
                double latitude, longitude, mag;
                int depth;

                month = Integer.parseInt(a[1]);
                day = Integer.parseInt(a[2]);

                // Only if current month and day
                if ((month != toMonth) || (day != toDay)) {
                    // The counter advances for every row, matched or not, so each earthquake keeps
                    // the same notification id on any day.
                    notification_num++;
                    continue;
                }

                int yearEq = Integer.parseInt(a[0]);
                location = a[6]; // Description
                latitude = Double.parseDouble(a[7]); // latitude
                longitude = Double.parseDouble(a[8]); // longitude
                mag = Double.parseDouble(a[10]); // magnitude
                depth = Integer.parseInt(a[12]);

                boolean sendNotification;
                if (!hasRecentLocation()) {
                    // If no recent location available, notify only if 100000 km radius specified
                    sendNotification = (eqn_radius == 100000);
                } else {
                    float[] current_loc = getCurrentLocation();
                    double distance = distanceKm(current_loc[0], current_loc[1], latitude, longitude);
                    sendNotification = (distance <= eqn_radius);
                }
                if (sendNotification) {
                    /* A notification containing earthquake information. */
                    String notificationText;
                    // Years elapsed. It picks the plural form and fills the first placeholder.
                    int diff = toYear - yearEq;
                    String notificationTitle = getApplicationContext().getString(R.string.app_name); // Notification title
                    // A magnitude of zero or less switches to the text without magnitude.
                    if (mag > 0) notificationText = getApplicationContext().getResources().getQuantityString(R.plurals.significant_notification2, diff,
                            Integer.toString(diff), Double.toString(mag), location, Integer.toString(depth));
                    else
                        notificationText = String.format(getApplicationContext().getString(R.string.significant_notification2_nomag), // Notification content
                                Integer.toString(diff), location, Integer.toString(depth));
                    // The id is unique per row, and sendNotification turns it back into the row
                    // index.
                    final int notificationId = 9797 + notification_num;
                    final String action = "significant" + Integer.toString(notification_num);

                    sendNotification("significant_notification", notificationId, notificationTitle, notificationText, action);
                }

                notification_num++;
            }

            reader.close();
        } catch (IOException e) {
            if (e.getMessage() != null) Log.d("EQN", e.getMessage());
            callbackFromTask.report(1);
            return "forDebug";
        }

        // Update date here since problem-free execution
        SharedPreferences.Editor editor = appPrefs.edit();
        // Written only after the whole file was read without IOException, so a failed run is
        // retried later the same day.
        editor.putInt("significant_last_day", toYear * 10000 + toMonth * 100 + toDay);
        editor.apply();

        callbackFromTask.report(0);
        return "forDebug";
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture((completer) -> checkEarthquakes(completer));
    }


}
