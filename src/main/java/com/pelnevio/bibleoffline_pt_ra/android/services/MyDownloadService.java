/*
 * A started service that, for each action_download intent, fetches a Storage object's bytes into
 * memory, within the getBytes size limit, and announces the outcome through LocalBroadcastManager.
 * Callers register with getIntentFilter to hear both outcomes. Only the byte count is passed on,
 * not the bytes themselves. Each request stops the service by its own start id when its task
 * completes.
 */
package com.pelnevio.bibleoffline_pt_ra.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.storage.FirebaseStorage;

/**
 * Downloads the Storage object at extra_download_path and broadcasts download_completed with the
 * number of bytes (extra_bytes_downloaded), or download_error; both carry the path.
 */
public class MyDownloadService extends Service {

    public static final String ACTION_DOWNLOAD = "action_download";
    public static final String DOWNLOAD_COMPLETED = "download_completed";
    public static final String DOWNLOAD_ERROR = "download_error";
    public static final String EXTRA_DOWNLOAD_PATH = "extra_download_path";
    public static final String EXTRA_BYTES_DOWNLOADED = "extra_bytes_downloaded";

    /**
     * 10 MiB, which is 10 × 1024 × 1024 = 10,485,760 bytes; getBytes fails the task for a larger
     * object, and that failure goes out as download_error.
     */
    private static final long MAX_BYTES = 10L * 1024 * 1024;

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DOWNLOAD_COMPLETED);
        filter.addAction(DOWNLOAD_ERROR);
        return filter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, so it returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
            final String path = intent.getStringExtra(EXTRA_DOWNLOAD_PATH);
            FirebaseStorage.getInstance().getReference().child(path).getBytes(MAX_BYTES)
                    .addOnCompleteListener(task -> {
                        Intent broadcast = new Intent(task.isSuccessful() ? DOWNLOAD_COMPLETED : DOWNLOAD_ERROR)
                                .putExtra(EXTRA_DOWNLOAD_PATH, path);
                        if (task.isSuccessful()) {
                            broadcast.putExtra(EXTRA_BYTES_DOWNLOADED, (long) task.getResult().length);
                        }
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
                        // stopSelf(startId) stops the service only if this was the latest start,
                        // so an earlier download that finishes does not cut off a later one still
                        // running.
                        stopSelf(startId);
                    });
        }
        // If the process is killed before stopSelf runs, the same intent is delivered again and
        // the download starts over.
        return START_REDELIVER_INTENT;
    }
}
