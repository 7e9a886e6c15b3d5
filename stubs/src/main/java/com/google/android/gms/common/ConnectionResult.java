// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), not the real SDK: why a
// GoogleApiClient stand-in could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
