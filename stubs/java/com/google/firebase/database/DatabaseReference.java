// Stand-in for the Firebase Realtime Database client's DatabaseReference: a path in the
// in-memory tree that FirebaseDatabase holds (its server can't be had).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DatabaseReference {

    private static long lastPushKey;

    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.append(path, pathString));
    }

    // A new child whose key sorts after every key pushed before it: the time in milliseconds
    // times 1000, counted on by one for each further key within that millisecond, as 19 digits.
    public DatabaseReference push() {
        return child(pushKey());
    }

    private static synchronized String pushKey() {
        lastPushKey = Math.max(System.currentTimeMillis() * 1000, lastPushKey + 1);
        return String.format(Locale.ROOT, "%019d", lastPushKey);
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    // Writes each value at its (relative) path in one change, as the real updateChildren does.
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(FirebaseDatabase.append(path, entry.getKey()), entry.getValue());
        }
        database.write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }
}
