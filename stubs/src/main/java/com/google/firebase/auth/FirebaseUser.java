// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication), not the real SDK: the anonymous user
// of this installation.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * @return null: an anonymous user has no name
     */
    public String getDisplayName() {
        return null;
    }
}
