package com.health.creen.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * True when the process named packageName is in the foreground, that is, while the user is in
     * the app.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    /**
     * Saves the bitmap as a new jpg file in folder under the app's files directory and returns the
     * file's path. A failed write is logged, and the path then names no file.
     */
    public static String persistImage(Activity activity, Bitmap bitmap, String folder) {
        File directory = new File(activity.getFilesDir(), folder);
        File imageFile = new File(directory, System.nanoTime() + ".jpg");
        try {
            directory.mkdirs();
            OutputStream outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing bitmap", e);
        }
        return imageFile.getAbsolutePath();
    }
}
