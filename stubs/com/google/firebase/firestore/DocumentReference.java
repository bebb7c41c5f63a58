// Stand-in for Cloud Firestore: a document path in the in-memory store; reads and writes complete at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.ValueMapper;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public String getPath() { return path; }
    public CollectionReference collection(String collectionPath) { return new CollectionReference(store, path + "/" + collectionPath); }

    public Task<DocumentSnapshot> get() {
        Object data;
        synchronized (store) { data = ValueMapper.copy(store.documents.get(path)); }
        return Tasks.forResult(new DocumentSnapshot(this, data));
    }

    /** Replaces the document's fields with the given map or model object. */
    public Task<Void> set(Object data) {
        Object tree = ValueMapper.toTree(data);
        synchronized (store) {
            if (tree == null) store.documents.remove(path); else store.documents.put(path, tree);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() { return set(null); }
}
