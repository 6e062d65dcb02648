// Stand-in for Firebase Authentication's FirebaseAuth: a small in-memory replacement written for
// this project, not the real library. No sign-in service is reached; signIn(uid) signs a user in
// (or out, with null) and tells the listeners.
package com.google.firebase.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null until someone signs in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
    }

    /** Signs the user with this id in, or signs out when uid is null; then tells the listeners. */
    public void signIn(String uid) {
        currentUser = uid == null ? null : new FirebaseUser(uid);
        for (AuthStateListener listener : listeners)
            listener.onAuthStateChanged(this);
    }
}
