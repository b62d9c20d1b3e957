/*
 * Keeps one process-wide instance that reads the stored user info string from AppPreferenceManager
 * and parses it with Gson into a UserModel.
 */
package com.health.creen;

import android.content.Context;

import com.google.gson.Gson;
import com.health.creen.ui.models.UserModel;
import com.health.creen.utils.AppPreferenceManager;

public class UserInfoSingleton {
    private static UserInfoSingleton instance;
    private Context context;
    private Gson gson;

    private UserInfoSingleton(Context ctx) {
        context = ctx;
        gson = new Gson();
    }

    /**
     * Creates the instance on the first call only; later calls ignore their Context and reuse the
     * first one.
     */
    public static UserInfoSingleton getInstance(Context ctx) {
        if (instance == null)
            instance = new UserInfoSingleton(ctx);
        return instance;
    }

    public UserModel getUserInfo() {
        String info = AppPreferenceManager.getInstance(context).getUserInfo();
        // Gson returns null here when the stored string is null or empty.
        return gson.fromJson(info,UserModel.class);
    }
}
