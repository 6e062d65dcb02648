// Stand-in for Firebase Realtime Database's DatabaseReference: a small in-memory replacement
// written for this project, not the real library. A path into the process's in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The reference to a child; "a/b" descends two levels. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/"))
            if (!part.isEmpty())
                childPath.add(part);
        return new DatabaseReference(database, childPath);
    }

    /** Replaces this node's value (a Map becomes child nodes; null removes the node). */
    public void setValue(Object value) {
        database.set(path, value);
    }

    /** Registers the listener; it first gets onChildAdded for each existing child. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }
}
