package com.prirolix.ecg.jniwrappers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The file and credential store the native core and the screens share.
 */
public class SpauldingAndroidFileRepository {
    private static Context context;
    private static boolean isTablet;

    public static void InitializeDefaults(boolean tablet) {
        isTablet = tablet;
    }

    public static void SetApplicationContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Called by the native core.
     *
     * @return the app's files directory, where the core keeps its data
     */
    public static String GetFilesDirectory() {
        return context == null ? "" : context.getFilesDir().getAbsolutePath();
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences("com.prirolix.ecg", Context.MODE_PRIVATE);
    }

    public static String GetUsername() {
        return preferences().getString("username", "");
    }

    public static void SetUsername(String username) {
        preferences().edit().putString("username", username).commit();
    }

    public static String GetPassword() {
        return preferences().getString("password", "");
    }

    public static void SetPassword(String password) {
        preferences().edit().putString("password", password).commit();
    }

    public static boolean GetShouldRequireLogin() {
        return preferences().getBoolean("shouldRequireLogin", false);
    }

    /**
     * Called by the native core: true at log out (no remembered login until the next successful one).
     */
    public static void SetShouldRequireLogin(boolean require) {
        preferences().edit().putBoolean("shouldRequireLogin", require).commit();
    }

    public static String GetPlatformName() {
        return isTablet ? "AndroidTablet" : "Android";
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
