/*
 * Sets a user property both in Firebase Analytics and in the app-events logger's user properties.
 * It does this through one lazily created, shared instance.
 */
package com.jaldario.hangman.app;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvovel.droid4me.log.AndroidLogger;

public final class HangmanUserPropertiesSender {

    private static final AndroidLogger log = new AndroidLogger(HangmanUserPropertiesSender.class.getSimpleName());
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HangmanUserPropertiesSender instance;

    public static HangmanUserPropertiesSender getInstance() {
        if (instance == null) {
            synchronized (HangmanUserPropertiesSender.class) {
                if (instance == null) {
                    instance = new HangmanUserPropertiesSender();
                }
            }
        }
        return instance;
    }

    public void sendUserProperty(Context context, String property, boolean value) {
        // Booleans are sent as the strings "1" and "0".
        sendUserProperty(context, property, value ? "1" : "0");
    }

    public void sendUserProperty(Context context, String property, String value) {
        FirebaseAnalytics.getInstance(context).setUserProperty(property, value);
        Bundle params = new Bundle();
        params.putString(property, value);
        // Has no enabled flag, so properties are sent whenever this method is called.
        AppEventsLogger.updateUserProperties(params, null);
    }
}
