/*
 * Reacts to connectivity changes once the application has finished onCreate. It passes the state
 * to HangmanServices. While online with no signed-in Firebase user, it signs in anonymously and
 * saves the first-launch timestamp.
 */
package com.jaldario.hangman.app;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jaldario.hangman.HangmanSplashScreenActivity;
import com.jaldario.hangman.firebase.FirebaseWrapper;
import com.jaldario.hangman.ws.HangmanServices;
import com.talvovel.droid4me.app.ConnectivityListener;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smarted;

public final class HangmanConnectivityListener extends ConnectivityListener {

    private final Context context;

    public HangmanConnectivityListener(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Left empty, so connectivity changes never update the activities.
     */
    @Override
    protected void updateActivity(Smarted<?> smarted) {
    }

    @Override
    protected void notifyServices(boolean available) {
        // Ignored until the application has finished its creation
        if (!SmartApplication.isOnCreatedDone()) return;
        HangmanServices.getInstance().setConnected(available);
        // Runs on every change to online while no user is signed in, so a failed sign-in is tried
        // again on the next change.
        if (available && !FirebaseWrapper.getInstance().isUserLogged()) {
            FirebaseWrapper.getInstance().signInAnonymouslyAndSavePlayerInFirebase();
            FirebaseWrapper
                    .getInstance()
                    .saveFirstLaunchTimestamp(PreferenceManager.getDefaultSharedPreferences(context)
                            .getLong(HangmanSplashScreenActivity.FIRST_LAUNCH_TIMESTAMP_PREFERENCE_KEY, System.currentTimeMillis()));
        }
    }
}
