// Stand-in for Firebase Realtime Database: the value of a location while a transaction changes it.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object tree) { this.value = tree; }

    public <T> T getValue(Class<T> valueType) { return ValueMapper.convert(value, valueType); }

    public void setValue(Object value) { this.value = ValueMapper.toTree(value); }
}
