/*
 * Reads the picked content URI fully into memory, puts the bytes at child/key in Firebase Storage,
 * then asks for the stored object's download URL and reports the result through
 * LocalBroadcastManager. A counter of uploads in flight decides when the service stops, so one
 * finished upload does not end others that are still running. A file that cannot be read is
 * reported as an error at once, without touching Storage.
 */
package com.pelnevio.bibleoffline_pt_ra.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a picked file to Storage at extra_child_name/extra_file_key ("profile/<uid>",
 * "eventos/<event key>") and broadcasts upload_completed with its download URL, or upload_error.
 */
public class MyUploadService extends Service {

    public static final String ACTION_UPLOAD = "action_upload";
    public static final String UPLOAD_COMPLETED = "upload_completed";
    public static final String UPLOAD_ERROR = "upload_error";
    public static final String EXTRA_FILE_URI = "extra_file_uri";
    public static final String EXTRA_FILE_KEY = "extra_file_key";
    public static final String EXTRA_CHILD_NAME = "extra_child_name";
    public static final String EXTRA_DOWNLOAD_URL = "extra_download_url";

    /**
     * Uploads started and not yet finished; it is changed from onStartCommand and from the task
     * listener, and both run on the main thread.
     */
    private int running = 0;

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPLOAD_COMPLETED);
        filter.addAction(UPLOAD_ERROR);
        return filter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_UPLOAD.equals(intent.getAction())) {
            Uri fileUri = intent.getParcelableExtra(EXTRA_FILE_URI);
            String key = intent.getStringExtra(EXTRA_FILE_KEY);
            String child = intent.getStringExtra(EXTRA_CHILD_NAME);
            upload(fileUri, child, key);
        }
        // If the process dies before the service stops, the intent is redelivered and the upload
        // is retried from the start.
        return START_REDELIVER_INTENT;
    }

    private void upload(final Uri fileUri, String child, String key) {
        byte[] bytes;
        try (InputStream in = getContentResolver().openInputStream(fileUri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            bytes = out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Log.w("MyUploadService", "upload: cannot read " + fileUri, e);
            broadcast(null, fileUri);
            // This file never raised the counter, so the service stops only if no other upload is
            // in flight.
            if (running == 0) stopSelf();
            return;
        }
        // Raised only once the bytes are in hand, so a failed read never leaves the count above
        // zero.
        running++;
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(child).child(key);
        ref.putBytes(bytes)
                .continueWithTask(task -> task.getResult().getStorage().getDownloadUrl())
                .addOnCompleteListener(task -> {
                    broadcast(task.isSuccessful() ? task.getResult() : null, fileUri);
                    // Decrements first and then checks for zero: with two uploads in flight, the
                    // first to finish takes the count from 2 to 1 and leaves the service running.
                    if (--running == 0) stopSelf();
                });
    }

    /** upload_completed when there is a download URL, else upload_error; both carry the file's URI. */
    private void broadcast(Uri downloadUrl, Uri fileUri) {
        // On failure downloadUrl is null, so the upload_error intent still carries the
        // download-URL extra, but with a null value.
        Intent broadcast = new Intent(downloadUrl != null ? UPLOAD_COMPLETED : UPLOAD_ERROR)
                .putExtra(EXTRA_DOWNLOAD_URL, downloadUrl)
                .putExtra(EXTRA_FILE_URI, fileUri);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }
}
