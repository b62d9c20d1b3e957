// Stand-in for the legacy Firebase client (com.firebase:firebase-client-android): its server
// can't be had, so a Firebase(url) is the URL's path (the host is ignored) in the same in-memory
// tree that the com.google.firebase.database stand-in holds.
package com.firebase.client;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class Firebase {

    private static Context androidContext;

    private final DatabaseReference ref;

    public static void setAndroidContext(Context context) {
        androidContext = context.getApplicationContext();
    }

    public Firebase(String url) {
        this(FirebaseDatabase.getInstance().getReference(url.replaceFirst("^[^:/]+://[^/]*", "")));
    }

    private Firebase(DatabaseReference ref) {
        if (androidContext == null) {
            throw new RuntimeException("You need to set the Android context using Firebase.setAndroidContext() before using Firebase.");
        }
        this.ref = ref;
    }

    public Firebase child(String pathString) {
        return new Firebase(ref.child(pathString));
    }

    public void setValue(Object value) {
        ref.setValue(value);
    }
}
