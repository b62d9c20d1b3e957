// Stand-in for FirebaseInstanceId (com.google.firebase:firebase-iid), whose real client won't start
// without a real Google API key and its servers: the token is a random id made once per install,
// kept in the preferences of the default FirebaseApp's context, or for the process when no
// FirebaseApp was initialized.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String KEY_TOKEN = "token";

    private String processToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences preferences = preferences();
        if (preferences == null) {
            if (processToken == null) processToken = UUID.randomUUID().toString();
            return processToken;
        }
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    private static SharedPreferences preferences() {
        try {
            return FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        } catch (IllegalStateException noDefaultApp) {
            return null;
        }
    }
}
