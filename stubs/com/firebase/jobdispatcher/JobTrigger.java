// Stand-in for firebase-jobdispatcher's JobTrigger: the execution window a Job runs in.
package com.firebase.jobdispatcher;

public class JobTrigger {

    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
