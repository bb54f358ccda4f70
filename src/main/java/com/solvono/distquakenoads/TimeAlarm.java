package com.solvono.distquakenoads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the seismometer service's 30-minute alarm: it asks the running {@link SensorService}
 * for its status report (the service's SendInfoReceiver handles the broadcast).
 */
public class TimeAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent sendInfo = new Intent("com.solvono.distquakenoads.sendinfo");
        sendInfo.putExtra("sendinfo", true);
        context.sendBroadcast(sendInfo);
    }
}
