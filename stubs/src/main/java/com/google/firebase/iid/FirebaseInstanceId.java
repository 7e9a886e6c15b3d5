// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), not the real SDK: the token is made
// on first use and kept in this installation's shared preferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * @return the registration token of this installation, as "instance id:secret"
     */
    public synchronized String getToken() {
        final SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebaseInstanceIdStandIn", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = randomString(8) + ":" + randomString(105);
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }

    private static String randomString(int bytes) {
        final byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
}
