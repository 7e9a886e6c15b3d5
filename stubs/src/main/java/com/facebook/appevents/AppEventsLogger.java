// Stand-in for com.facebook.appevents.AppEventsLogger (Facebook SDK), not the real SDK: events, purchases and user
// properties are written to the log (tag "AppEventsLogger"), and sent nowhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private static volatile String userId;

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setUserID(String userID) {
        userId = userID;
        Log.i(TAG, "User id '" + userID + "'");
    }

    /**
     * The callback is never called here, unlike the SDK, which calls it with the server's
     * response.
     */
    public static void updateUserProperties(Bundle parameters, GraphRequest.Callback callback) {
        Log.i(TAG, "User properties " + parameters + " of the user '" + userId + "'");
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "Event '" + eventName + "'" + (parameters == null ? "" : " " + parameters) + " of the user '" + userId + "'");
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "Purchase of " + purchaseAmount + " " + currency.getCurrencyCode() + " by the user '" + userId + "'");
    }
}
