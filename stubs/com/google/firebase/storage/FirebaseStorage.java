// Stand-in for Firebase Storage: a bucket kept in memory for the app's run; nothing goes on the network.
package com.google.firebase.storage;

import com.google.firebase.StandInScope;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    /** Object path to its bytes. */
    final Map<String, byte[]> objects = new HashMap<>();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return StandInScope.get("storage", FirebaseStorage::new); }

    public StorageReference getReference() { return new StorageReference(this, ""); }

    public StorageReference getReference(String location) { return getReference().child(location); }
}
