// Stand-in for firebase-jobdispatcher's Trigger: an execution window in seconds from now.
package com.firebase.jobdispatcher;

public final class Trigger {

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }
}
