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

    /** Stores the bytes at this path (MyUploadService). */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        synchronized (storage) {
            storage.objects.put(path, bytes.clone());
        }
        return Tasks.forResult(new UploadTask.TaskSnapshot(this));
    }

    /** A gs: address of the stored object (nothing is served over the network); fails when there is none. */
    public Task<android.net.Uri> getDownloadUrl() {
        synchronized (storage) {
            if (!storage.objects.containsKey(path)) {
                return Tasks.forException(new Exception("Object does not exist at location: " + path));
            }
        }
        return Tasks.forResult(android.net.Uri.parse("gs://stand-in-bucket/" + path));
    }

    /** The stored bytes, failing when there are none or more than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] data;
        synchronized (storage) {
            data = storage.objects.get(path);
        }
        if (data == null) return Tasks.forException(new Exception("Object does not exist at location: " + path));
        if (data.length > maxDownloadSizeBytes) return Tasks.forException(new Exception("Object is larger than the limit"));
        return Tasks.forResult(data.clone());
    }
}
