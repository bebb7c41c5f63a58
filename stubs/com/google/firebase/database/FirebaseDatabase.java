// Stand-in for Firebase Realtime Database: an in-memory database, one data tree per database URL; nothing goes on the network.
package com.google.firebase.database;

import com.google.firebase.StandInScope;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static final String DEFAULT_URL = "https://default.firebaseio.com/";
    private final Repo repo;

    private FirebaseDatabase(Repo repo) { this.repo = repo; }

    public static FirebaseDatabase getInstance() { return getInstance(DEFAULT_URL); }

    /** The URL only names a separate tree. */
    public static FirebaseDatabase getInstance(String url) {
        String key = url.endsWith("/") ? url : url + "/";
        return StandInScope.get("database:" + key, () -> new FirebaseDatabase(new Repo(key)));
    }

    public DatabaseReference getReference() { return new DatabaseReference(repo, new ArrayList<>()); }

    public DatabaseReference getReference(String path) { return new DatabaseReference(repo, DatabaseReference.split(path)); }

    /** The data is kept in memory for the app's run either way. */
    public void setPersistenceEnabled(boolean enabled) { }
}
