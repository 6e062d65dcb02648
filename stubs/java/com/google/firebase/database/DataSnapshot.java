// Stand-in for Firebase Realtime Database's DataSnapshot: a small in-memory replacement written
// for this project, not the real library. The key and a copy of the value of one node.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Maps as Map<String,Object>, lists as List<Object>, strings, numbers and booleans as stored. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
