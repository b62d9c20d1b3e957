// Stand-in for the Firebase Realtime Database client's ValueEventListener: told the data at its
// path of the in-memory tree (see FirebaseDatabase) on attach and on every change.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
