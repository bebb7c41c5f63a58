// Stand-in for Firebase Storage: a path in the in-memory bucket.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String part : pathString.split("/")) if (!part.isEmpty()) p.append(p.length() == 0 ? "" : "/").append(part);
        return new StorageReference(storage, p.toString());
    }

    public String getPath() { return "/" + path; }
    public String getName() { return path.substring(path.lastIndexOf('/') + 1); }
    public FirebaseStorage getStorage() { return storage; }

    /** Deletes the object; fails when there is none, as the real service does. */
    public Task<Void> delete() {
        synchronized (storage) {
            if (storage.objects.remove(path) == null) {
                return Tasks.forException(new Exception("Object does not exist at location: " + path));
            }
        }
        return Tasks.forResult(null);
    }
}
