/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil: this stand-in always has Play
 * Services available. Only the members that the library calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
