// Stand-in for com.google.android.gms.common.api.Status (Google Play services), not the real SDK: the status of a
// result from a Play services stand-in.
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
