// Stand-in for firebase-jobdispatcher's Google Play services driver: it only keeps the context that
// FirebaseJobDispatcher schedules with.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
