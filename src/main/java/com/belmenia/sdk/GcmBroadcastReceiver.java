/*
 * Redirects each incoming GCM broadcast to the notification service class that Carnival reports,
 * in this app's package, starts it while holding a wake lock and marks the broadcast result as OK.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Forwards Google Cloud Messaging broadcasts to the notification service class
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Class receiver = Carnival.getInstance().getNotificationClassOverride();
        ComponentName comp = new ComponentName(context.getPackageName(), receiver.getName());
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }

}
