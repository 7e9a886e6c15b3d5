// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database), not the real SDK: a
// location of the database kept on this machine by the FirebaseDatabase stand-in.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class DatabaseReference {

    private final FirebaseDatabase database;

    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /**
     * Writes the value before it returns, so the task is complete.
     */
    public Task<Void> setValue(Object value) {
        database.setValue(path, value);
        return new Task<Void>(null, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
