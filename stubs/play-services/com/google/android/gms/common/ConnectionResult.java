/*
 * Stand-in for Google Play Services' ConnectionResult (the real one needs the Play Services app,
 * which no test device holds). Only the member that the library calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
