// Stand-in for Google Play services' Tasks: makes a Task that has completed with a result.
package com.google.android.gms.tasks;

public final class Tasks {

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
