// Stand-in for Firebase Storage: the snapshot of a finished upload to the in-memory bucket.
package com.google.firebase.storage;

public class UploadTask {
    private UploadTask() {}

    public static class TaskSnapshot {
        private final StorageReference ref;

        TaskSnapshot(StorageReference ref) {
            this.ref = ref;
        }

        public StorageReference getStorage() { return ref; }
    }
}
