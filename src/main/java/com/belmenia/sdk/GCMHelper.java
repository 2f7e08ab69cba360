package com.belmenia.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * A simple class to help with Google Play Services errors
 */
class GCMHelper {
    /**
     * check to see if Google Play Services is ready
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context.getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The error can be resolved by the user, so registering may succeed later
                Log.d(Global.LOG_TAG, "Error registering for GCM, Will try again");

            } else {
                // This device cannot use Google Play Services, so GCM is not supported
                Log.d(Global.LOG_TAG, "This device does not support GCM.");
            }
            return false;
        }

        Log.d(Global.LOG_TAG, "This device supports GCM.");
        return true;
    }
}
