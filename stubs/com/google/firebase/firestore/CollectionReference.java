// Stand-in for Cloud Firestore: a collection path in the in-memory store.
package com.google.firebase.firestore;

import java.util.UUID;

public class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public String getPath() { return path; }
    public DocumentReference document(String documentPath) { return new DocumentReference(store, path + "/" + documentPath); }
    /**
     * These auto ids are 20 lowercase hex characters. Firestore's are 20 mixed-case letters and
     * digits.
     */
    public DocumentReference document() { return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20)); }
}
