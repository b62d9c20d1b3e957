// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): its server
// can't be had, so the database is one in-memory tree in this process, shared with the legacy
// com.firebase.client.Firebase stand-in. Values are stored as the real client stores them
// (maps, String, Long, Double, Boolean); listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    static final Gson gson = new Gson();

    // The real client's child order: integer keys first by value, then the rest as strings.
    private static final Comparator<String> keyOrder = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) {
            int order = x.equals(y) ? Integer.compare(a.length(), b.length()) : Integer.compare(x, y);
            return order != 0 ? order : a.compareTo(b);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    // The whole database: nested TreeMaps in key order with leaf values, null when empty.
    // A write replaces the maps along its path instead of changing them, so a snapshot keeps
    // the data it was taken with.
    private Object root;

    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static List<String> append(List<String> path, String more) {
        List<String> result = new ArrayList<>(path);
        for (String segment : more.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    synchronized void write(Map<List<String>, Object> writes) {
        Object before = root;
        for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
            root = put(root, write.getKey(), 0, plain(gson.toJsonTree(write.getValue())));
        }
        for (Registration registration : registrations) {
            Object now = get(root, registration.ref.path);
            if (!Objects.equals(get(before, registration.ref.path), now)) {
                deliver(registration, now, false);
            }
        }
    }

    synchronized void listen(DatabaseReference ref, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(ref, listener);
        if (!once) {
            registrations.add(registration);
        }
        deliver(registration, get(root, ref.path), once);
    }

    synchronized void unlisten(DatabaseReference ref, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.ref.path.equals(ref.path));
    }

    // As the real client, the data is taken now and handed over on the main thread, unless the
    // listener has been removed by then.
    private void deliver(Registration registration, Object data, boolean once) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!once && !registrations.contains(registration)) {
                    return;
                }
            }
            registration.listener.onDataChange(new DataSnapshot(registration.ref, data));
        });
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(keyOrder);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // What setValue stores: maps, beans and lists become maps (lists keyed "0", "1", ...), whole
    // numbers Long, others Double; nulls and empty maps are no node at all.
    private static Object plain(JsonElement json) {
        if (json.isJsonObject() || json.isJsonArray()) {
            TreeMap<String, Object> map = new TreeMap<>(keyOrder);
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    putIfPresent(map, entry.getKey(), plain(entry.getValue()));
                }
            } else {
                for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                    putIfPresent(map, String.valueOf(i), plain(json.getAsJsonArray().get(i)));
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            try {
                return Long.parseLong(primitive.getAsString());
            } catch (NumberFormatException notWhole) {
                return primitive.getAsDouble();
            }
        }
        return primitive.getAsString();
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    // What DataSnapshot.getValue() gives: a leaf as it is, a node as a HashMap, or as an
    // ArrayList when all its keys are integers and at least half of 0..max are present.
    static Object export(Object data) {
        if (!(data instanceof Map)) {
            return data;
        }
        Map<?, ?> map = (Map<?, ?>) data;
        int maxKey = 0;
        boolean allIntegerKeys = true;
        for (Object key : map.keySet()) {
            Integer number = intKey((String) key);
            if (number == null) {
                allIntegerKeys = false;
                break;
            }
            maxKey = Math.max(maxKey, number);
        }
        if (allIntegerKeys && maxKey < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Arrays.asList(new Object[maxKey + 1]));
            for (int i = 0; i <= maxKey; i++) {
                list.set(i, export(map.get(String.valueOf(i))));
            }
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), export(entry.getValue()));
        }
        return result;
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?[0-9]{1,10}")) {
            return null;
        }
        long number = Long.parseLong(key);
        return number < Integer.MIN_VALUE || number > Integer.MAX_VALUE ? null : (int) number;
    }

    private static class Registration {
        final DatabaseReference ref;
        final ValueEventListener listener;

        Registration(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }
}
