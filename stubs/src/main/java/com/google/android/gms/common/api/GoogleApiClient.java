// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services), not the real SDK. Its only
// API is the Play Games stand-in (com.google.android.gms.games.Games), kept on this machine: connect() succeeds when
// the player has signed in (PlayGamesStandIn), and fails with SIGN_IN_REQUIRED otherwise. The callbacks are called
// before connect() returns.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.PlayGamesStandIn;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;

        private final ConnectionCallbacks connectionCallbacks;

        private final OnConnectionFailedListener onConnectionFailedListener;

        public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
            this.context = context.getApplicationContext();
            this.connectionCallbacks = connectedListener;
            this.onConnectionFailedListener = connectionFailedListener;
        }

        public Builder addApi(Api api) {
            return this;
        }

        /**
         * Scopes are ignored, so no scope the app adds changes whether connect() succeeds.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks, onConnectionFailedListener);
        }
    }

    private final Context context;

    private final ConnectionCallbacks connectionCallbacks;

    private final OnConnectionFailedListener onConnectionFailedListener;

    private boolean connected;

    private GoogleApiClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.onConnectionFailedListener = onConnectionFailedListener;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        // Sign-in is checked again on every call, even when already connected, unlike the real
        // client, where connect() on a connected client does nothing.
        connected = PlayGamesStandIn.isSignedIn(context);
        if (connected) {
            connectionCallbacks.onConnected(null);
        } else {
            onConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
