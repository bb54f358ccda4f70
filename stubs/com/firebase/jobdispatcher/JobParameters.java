// Stand-in for firebase-jobdispatcher's JobParameters: what a delivered job tells its JobService.
package com.firebase.jobdispatcher;

public interface JobParameters {

    String getTag();
}
