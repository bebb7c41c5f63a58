// Stand-in for Firebase Realtime Database: a location in the in-memory tree; writes land at once and listeners hear them.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInScope;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(Repo repo, List<String> path) { super(repo, path); }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        if (path == null) return out;
        for (String part : path.split("/")) if (!part.isEmpty()) out.add(part);
        return out;
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(split(pathString));
        return new DatabaseReference(repo, p);
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public DatabaseReference push() { return child(nextPushKey()); }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean same = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) { key[i] = PUSH_CHARS.charAt((int) (now % 64)); now /= 64; }
        if (!same) {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(repo, path.subList(0, path.size() - 1));
    }

    public DatabaseReference getRoot() { return new DatabaseReference(repo, new ArrayList<>()); }

    public FirebaseDatabase getDatabase() { return FirebaseDatabase.getInstance(repo.url); }

    /**
     * Lands in memory at once and completes successfully, while Firebase's task completes only
     * once the server accepts the write, and it can fail.
     */
    public Task<Void> setValue(Object value) {
        Map<List<String>, Object> w = new LinkedHashMap<>();
        w.put(path, ValueMapper.toTree(value));
        repo.write(w);
        return Tasks.forResult(null);
    }

    /** Writes the value, then tells the listener (on the main looper) that it landed. */
    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        StandInScope.post(() -> listener.onComplete(null, this));
    }

    /** Reads, changes and writes the value in one step, so no other write falls between. */
    public void runTransaction(Transaction.Handler handler) {
        DataSnapshot after;
        boolean committed;
        synchronized (repo) {
            MutableData data = new MutableData(repo.read(path));
            committed = handler.doTransaction(data).success;
            if (committed) {
                Map<List<String>, Object> w = new LinkedHashMap<>();
                w.put(path, ValueMapper.toTree(data.value));
                repo.write(w);
            }
            after = new DataSnapshot(this, repo.read(path), false);
        }
        StandInScope.post(() -> handler.onComplete(null, committed, after));
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    /** Priorities are not kept: the children keep their key order. */
    public Task<Void> setPriority(Object priority) { return Tasks.forResult(null); }

    /** Sets each relative path ("a/b" too) of the map at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> w = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> p = new ArrayList<>(path);
            p.addAll(split(e.getKey()));
            w.put(p, ValueMapper.toTree(e.getValue()));
        }
        repo.write(w);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() { return setValue(null); }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(repo.url.endsWith("/") ? repo.url.substring(0, repo.url.length() - 1) : repo.url);
        for (String part : path) s.append('/').append(part);
        return s.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
