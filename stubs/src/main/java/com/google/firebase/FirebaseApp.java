// Stand-in for com.google.firebase.FirebaseApp (Firebase), not the real SDK: it gives the Firebase stand-ins the
// application of this process, which the real SDK gets from its start-up ContentProvider.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public final class FirebaseApp {

    private static final FirebaseApp instance = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
