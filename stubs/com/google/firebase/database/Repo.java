// Stand-in helper (not part of Firebase): one in-memory data tree of a database URL, and the listeners on it.
package com.google.firebase.database;

import com.google.firebase.StandInScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Repo {
    final String url;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    Repo(String url) { this.url = url; }

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener v, ChildEventListener c, boolean once) {
            this.query = query; this.valueListener = v; this.childListener = c; this.once = once;
        }
    }

    /**
     * The value comes only from this process's memory. Firebase would also load and sync data from
     * its server.
     */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return ValueMapper.copy(node);
    }

    /** Writes each path's tree (null removes), then tells the listeners once. */
    void write(Map<List<String>, Object> writes) {
        List<Runnable> calls;
        synchronized (this) {
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) root = set(root, w.getKey(), 0, w.getValue());
            calls = changes();
        }
        for (Runnable call : calls) StandInScope.post(call);
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return ValueMapper.copy(value);
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
        Object child = set(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i)); else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    void add(Registration r) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            registrations.add(r);
            deliver(r, calls, true);
        }
        for (Runnable call : calls) StandInScope.post(call);
    }

    synchronized void remove(Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.valueListener == listener || r.childListener == listener) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private List<Runnable> changes() {
        List<Runnable> calls = new ArrayList<>();
        for (Registration r : new ArrayList<>(registrations)) deliver(r, calls, false);
        return calls;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Registration r, List<Runnable> calls, boolean first) {
        Object now = r.query.evaluate(read(r.query.path));
        Object before = r.last;
        if (!first && Objects.equals(before, now)) return;
        r.last = now;
        if (r.once) {
            r.active = false;
            registrations.remove(r);
        }
        if (r.valueListener != null) {
            DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), now, true);
            calls.add(() -> { if (r.active || r.once) r.valueListener.onDataChange(snapshot); });
            return;
        }
        Map<String, Object> oldKids = !first && before instanceof Map ? (Map<String, Object>) before : new LinkedHashMap<>();
        Map<String, Object> newKids = now instanceof Map ? (Map<String, Object>) now : new LinkedHashMap<>();
        DatabaseReference ref = r.query.getRef();
        for (Map.Entry<String, Object> e : oldKids.entrySet()) {
            if (!newKids.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), false);
                calls.add(() -> { if (r.active) r.childListener.onChildRemoved(s); });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : newKids.entrySet()) {
            DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), false);
            String prev = previous;
            if (!oldKids.containsKey(e.getKey())) {
                calls.add(() -> { if (r.active) r.childListener.onChildAdded(s, prev); });
            } else if (!Objects.equals(oldKids.get(e.getKey()), e.getValue())) {
                calls.add(() -> { if (r.active) r.childListener.onChildChanged(s, prev); });
            }
            previous = e.getKey();
        }
    }
}
