// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services), not the real SDK: the
// Play services stand-ins compute their result at once, so the callback is called before setResultCallback returns.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
