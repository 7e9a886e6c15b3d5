// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication), not the real SDK: the anonymous
// sign-in is done on this machine. The first sign-in gives this installation a user id, kept in its shared
// preferences, and the user stays signed in from then on, as with the real SDK. As the real SDK, it cannot sign in
// while the device has no network.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private static final String UID_KEY = "uid";

    private static final String UID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * @return null until the installation has signed in
     */
    public FirebaseUser getCurrentUser() {
        final String uid = getPreferences().getString(UID_KEY, null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    /**
     * Signs in before it returns, so the task is complete: it fails when the device has no network.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (getCurrentUser() == null) {
            final NetworkInfo network = ((ConnectivityManager) FirebaseApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || network.isConnected() == false) {
                return new Task<AuthResult>(null, new IllegalStateException("No network: the sign-in cannot reach Firebase"));
            }
            final SecureRandom random = new SecureRandom();
            final StringBuilder uid = new StringBuilder();
            for (int index = 0; index < 28; index++) {
                uid.append(UID_CHARACTERS.charAt(random.nextInt(UID_CHARACTERS.length())));
            }
            getPreferences().edit().putString(UID_KEY, uid.toString()).commit();
        }
        return new Task<AuthResult>(new AuthResult() {
        }, null);
    }

    private SharedPreferences getPreferences() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebaseAuthStandIn", 0);
    }
}
