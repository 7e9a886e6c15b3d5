// Stand-in for com.google.android.gms.common.api.Api (Google Play services), not the real SDK: names an API that a
// GoogleApiClient stand-in is built with.
package com.google.android.gms.common.api;

public final class Api {

    public Api(String name) {
    }
}
