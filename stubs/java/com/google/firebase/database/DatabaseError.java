// Stand-in for Firebase Realtime Database's DatabaseError: a small in-memory replacement written
// for this project, not the real library. The in-memory database never fails, so none is made.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
