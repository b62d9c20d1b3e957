// Stand-in for the Firebase Realtime Database client's DataSnapshot: the data at one path of the
// in-memory tree (see FirebaseDatabase) as it was when the event was raised.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object data;

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return data != null;
    }

    public boolean hasChildren() {
        return data instanceof Map;
    }

    public long getChildrenCount() {
        return hasChildren() ? ((Map<?, ?>) data).size() : 0;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(data, FirebaseDatabase.append(Collections.emptyList(), path)));
    }

    // In key order.
    public Iterable<DataSnapshot> getChildren() {
        if (!hasChildren()) {
            return Collections.emptyList();
        }
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
        }
        return children;
    }

    public Object getValue() {
        return FirebaseDatabase.export(data);
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        ParameterizedType indicator = (ParameterizedType) typeIndicator.getClass().getGenericSuperclass();
        return convert(indicator.getActualTypeArguments()[0]);
    }

    // A value that already is of the asked type (a HashMap for a HashMap, a String for a
    // String) is given as it is; anything else, such as a bean, is read through Gson.
    @SuppressWarnings("unchecked")
    private <T> T convert(Type type) {
        Object value = getValue();
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        if (value == null || (raw instanceof Class && ((Class<?>) raw).isInstance(value))) {
            return (T) value;
        }
        return FirebaseDatabase.gson.fromJson(FirebaseDatabase.gson.toJsonTree(value), type);
    }
}
