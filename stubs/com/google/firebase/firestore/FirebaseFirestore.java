// Stand-in for Cloud Firestore: an in-memory store of documents by path; nothing goes on the network.
package com.google.firebase.firestore;

import com.google.firebase.StandInScope;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    /** Document path ("planos/x/dias/001") to its fields as a data tree. */
    final Map<String, Object> documents = new HashMap<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return StandInScope.get("firestore", FirebaseFirestore::new);
    }

    public CollectionReference collection(String collectionPath) { return new CollectionReference(this, collectionPath); }

    public DocumentReference document(String documentPath) { return new DocumentReference(this, documentPath); }
}
