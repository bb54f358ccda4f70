// Stand-in for Firebase Instance ID: no Firebase server is reached. The device token is made on the device
// on first request (a random id) and kept in the stand-in's own preferences file, as Firebase keeps it; a
// new token is handed to the app's FirebaseInstanceIdService (the service that answers
// FirebaseInstanceIdService.ACTION), as Firebase does.
package com.google.firebase.iid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance of the running application (Firebase finds it through its own start-up provider). */
    public static synchronized FirebaseInstanceId getInstance() {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
        if (instance == null || instance.context != application) {
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
            Intent refresh = new Intent(FirebaseInstanceIdService.ACTION).setPackage(context.getPackageName());
            ResolveInfo service = context.getPackageManager().resolveService(refresh, 0);
            if (service != null) {
                context.startService(refresh.setComponent(
                        new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name)));
            }
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token = getToken();
        return Tasks.forResult(() -> token);
    }
}
