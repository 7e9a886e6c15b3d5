// Stand-in for com.google.android.gms.common.api.Scope (Google Play services), not the real SDK: an OAuth scope that
// a GoogleApiClient stand-in is built with.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
