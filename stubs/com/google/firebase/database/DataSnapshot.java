// Stand-in for Firebase Realtime Database: an unchanging copy of a location's data, read into the app's models.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object tree;

    /** tree's children are in the order to hand out (a query's order, or key order). */
    DataSnapshot(DatabaseReference ref, Object tree, boolean ordered) {
        this.ref = ref;
        this.tree = ordered ? tree : Query.sortByKey(tree);
    }

    public DatabaseReference getRef() { return ref; }
    public String getKey() { return ref.getKey(); }
    public boolean exists() { return tree != null; }
    public Object getValue() { return ValueMapper.plain(tree); }
    public <T> T getValue(Class<T> valueType) { return ValueMapper.convert(tree, valueType); }
    /**
     * Always null here because priorities are not kept, while Firebase gives the priority set on
     * the location.
     */
    public Object getPriority() { return null; }

    public DataSnapshot child(String path) {
        Object node = tree;
        for (String part : DatabaseReference.split(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        return new DataSnapshot(ref.child(path), node, true);
    }

    public boolean hasChild(String path) { return child(path).exists(); }
    public boolean hasChildren() { return tree instanceof Map && !((Map<?, ?>) tree).isEmpty(); }
    public long getChildrenCount() { return tree instanceof Map ? ((Map<?, ?>) tree).size() : 0; }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (tree instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
                out.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue(), true));
            }
        }
        return out;
    }

    @Override
    public String toString() { return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }"; }
}
