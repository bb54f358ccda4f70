// Stand-in for firebase-jobdispatcher's JobService: an Android Service that hands the job to
// onStartJob when the job is delivered to it as a started intent (see FirebaseJobDispatcher).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        // false means the job is done; a job that goes on in the background keeps the service.
        if (!onStartJob(() -> tag)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
