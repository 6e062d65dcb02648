// Stand-in for Firebase Authentication's FirebaseUser: a small in-memory replacement written for
// this project, not the real library. A signed-in user is just a user id.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
