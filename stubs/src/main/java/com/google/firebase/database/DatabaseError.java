// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database), not the real SDK: the
// database of this machine never cancels a listener, so it is never made.
package com.google.firebase.database;

public final class DatabaseError {

    private DatabaseError() {
    }
}
