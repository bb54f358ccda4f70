// Stand-in for Firebase Instance ID's InstanceIdResult: the device token that getInstanceId hands on.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
