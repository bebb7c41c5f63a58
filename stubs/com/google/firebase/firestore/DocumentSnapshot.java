// Stand-in for Cloud Firestore: a copy of a document's fields, read into the app's models.
package com.google.firebase.firestore;

import com.google.firebase.database.ValueMapper;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Object tree;

    DocumentSnapshot(DocumentReference ref, Object tree) {
        this.ref = ref;
        this.tree = tree;
    }

    public String getId() { return ref.getId(); }
    public DocumentReference getReference() { return ref; }
    public boolean exists() { return tree != null; }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() { return tree == null ? null : (Map<String, Object>) ValueMapper.plain(tree); }

    public <T> T toObject(Class<T> valueType) { return tree == null ? null : ValueMapper.convert(tree, valueType); }

    public Object get(String field) {
        Object node = tree;
        for (String part : field.split("\\.")) node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        return ValueMapper.plain(node);
    }

    /**
     * A field holding a non-string value gives null here, while Firestore's getString throws a
     * RuntimeException for it.
     */
    public String getString(String field) {
        Object v = get(field);
        return v instanceof String ? (String) v : null;
    }
}
