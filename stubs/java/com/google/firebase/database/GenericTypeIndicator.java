// Stand-in for the Firebase Realtime Database client's GenericTypeIndicator: an anonymous
// subclass carries the generic type that DataSnapshot.getValue reads the in-memory data as.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
