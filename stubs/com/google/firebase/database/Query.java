// Stand-in for Firebase Realtime Database: a sorted, filtered view of a location's children, with its listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final Repo repo;
    final List<String> path;
    private String orderBy;          // null (by key), "$key", "$value" or a child path
    private Object start, end;
    private String startKey, endKey;
    private boolean hasStart, hasEnd;
    private int limitFirst, limitLast;

    Query(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
    }

    private Query copy() {
        Query q = new Query(repo, path);
        q.orderBy = orderBy; q.start = start; q.end = end; q.startKey = startKey; q.endKey = endKey;
        q.hasStart = hasStart; q.hasEnd = hasEnd; q.limitFirst = limitFirst; q.limitLast = limitLast;
        return q;
    }

    private boolean isPlain() {
        return orderBy == null && !hasStart && !hasEnd && limitFirst == 0 && limitLast == 0;
    }

    public DatabaseReference getRef() { return new DatabaseReference(repo, path); }

    /**
     * Replaces any order set before. Firebase throws if the query already has an order.
     */
    public Query orderByChild(String child) { Query q = copy(); q.orderBy = child; return q; }
    public Query orderByKey() { Query q = copy(); q.orderBy = "$key"; return q; }
    public Query orderByValue() { Query q = copy(); q.orderBy = "$value"; return q; }
    /**
     * A limit of 0 or less is stored and means no limit. A second limit is kept beside the first,
     * and evaluate applies the first limit, then the last. Firebase throws for a limit that is not
     * positive, or when the query already has a limit.
     */
    public Query limitToFirst(int limit) { Query q = copy(); q.limitFirst = limit; return q; }
    public Query limitToLast(int limit) { Query q = copy(); q.limitLast = limit; return q; }

    public Query startAt(String value) { return bound(true, value, null); }
    public Query startAt(double value) { return bound(true, value, null); }
    public Query startAt(boolean value) { return bound(true, value, null); }
    public Query startAt(String value, String key) { return bound(true, value, key); }
    public Query endAt(String value) { return bound(false, value, null); }
    public Query endAt(double value) { return bound(false, value, null); }
    public Query endAt(boolean value) { return bound(false, value, null); }
    public Query endAt(String value, String key) { return bound(false, value, key); }
    public Query equalTo(String value) { return bound(true, value, null).bound(false, value, null); }
    public Query equalTo(double value) { return bound(true, value, null).bound(false, value, null); }
    public Query equalTo(boolean value) { return bound(true, value, null).bound(false, value, null); }

    /**
     * A second start or end replaces the first. Firebase throws if the query already has that
     * bound.
     */
    private Query bound(boolean isStart, Object value, String key) {
        Query q = copy();
        Object v = ValueMapper.toTree(value);
        if (isStart) { q.hasStart = true; q.start = v; q.startKey = key; }
        else { q.hasEnd = true; q.end = v; q.endKey = key; }
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.add(new Repo.Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.add(new Repo.Registration(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.add(new Repo.Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) { repo.remove(listener); }
    public void removeEventListener(ChildEventListener listener) { repo.remove(listener); }

    /** Nothing is remote: the data is always here. */
    public void keepSynced(boolean keepSynced) { }

    /** The location's value as this query sees it: its children in the query's order, filtered and limited. */
    @SuppressWarnings("unchecked")
    Object evaluate(Object node) {
        if (isPlain()) return sortByKey(node);
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> kids = new ArrayList<>(((Map<String, Object>) node).entrySet());
        kids.sort((a, b) -> {
            int c = orderBy == null || orderBy.equals("$key") ? 0 : compareValues(orderValue(a), orderValue(b));
            return c != 0 ? c : ValueMapper.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : kids) {
            if (hasStart && compareBound(e, start, startKey) < 0) continue;
            if (hasEnd && compareBound(e, end, endKey) > 0) continue;
            kept.add(e);
        }
        if (limitFirst > 0 && kept.size() > limitFirst) kept = kept.subList(0, limitFirst);
        if (limitLast > 0 && kept.size() > limitLast) kept = kept.subList(kept.size() - limitLast, kept.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), sortByKey(e.getValue()));
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings("unchecked")
    static Object sortByKey(Object node) {
        if (!(node instanceof Map)) return node;
        List<String> keys = new ArrayList<>(((Map<String, Object>) node).keySet());
        keys.sort(ValueMapper.KEY_ORDER);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, sortByKey(((Map<String, Object>) node).get(k)));
        return out;
    }

    private Object orderValue(Map.Entry<String, Object> e) {
        if (orderBy == null || orderBy.equals("$key")) return e.getKey();
        if (orderBy.equals("$value")) return e.getValue();
        Object v = e.getValue();
        for (String part : orderBy.split("/")) {
            if (part.isEmpty()) continue;
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        }
        return v;
    }

    private int compareBound(Map.Entry<String, Object> e, Object bound, String boundKey) {
        int c = orderBy == null || orderBy.equals("$key")
                ? ValueMapper.KEY_ORDER.compare(e.getKey(), String.valueOf(bound))
                : compareValues(orderValue(e), bound);
        if (c == 0 && boundKey != null) c = ValueMapper.KEY_ORDER.compare(e.getKey(), boundKey);
        return c;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }
}
