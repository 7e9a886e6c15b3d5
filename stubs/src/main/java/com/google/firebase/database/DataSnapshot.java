// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database), not the real SDK: the value of
// a location of the database stand-in when a listener is called.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * @return as the real SDK gives it: null when the location is empty, otherwise a HashMap, an ArrayList, a
     * String, a Boolean, a Long or a Double
     */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
