// Stand-in for the Firebase Realtime Database client's DatabaseError, handed to
// ValueEventListener.onCancelled (the in-memory database never cancels a listener).
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
