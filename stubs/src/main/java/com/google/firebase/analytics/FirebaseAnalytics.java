// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), not the real SDK: events, screens
// and user properties are written to the log (tag "FirebaseAnalytics"), and sent nowhere.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Event '" + name + "'" + (params == null ? "" : " " + params));
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "Screen '" + (screenName != null ? screenName : activity.getClass().getSimpleName()) + "'");
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "User property '" + name + "' = '" + value + "'");
    }
}
