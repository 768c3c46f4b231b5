/*
 * Wraps one app-wide SharedPreferences file, named after the app_name string and opened in private
 * mode, behind static getters and setters. init must run before any get, removeKey or hasKey call,
 * because those use the stored instance directly. The put methods instead skip silently while the
 * instance is null. Writes use apply, so the in-memory values change at once and the file is
 * written asynchronously.
 */
package com.quarato;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private static Context mContext;
    private static SharedPreferences mSharedPreferences;



    /**
     * Only the first call opens the file. Later calls just replace the stored context and return
     * the same instance.
     */
    public static SharedPreferences init(Context context) {
        mContext = context;
        if (mSharedPreferences == null) {
            mSharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
        }
        return mSharedPreferences;
    }

    public static void putInt(String key, int value) {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public static void putStr(String key, String value) {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public static void putBool(String key, boolean value) {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public static void putFloat(String key, float value) {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putFloat(key, value);
            editor.apply();
        }
    }

    /**
     * A missing key reads as false here, as null in getStr and as 0 in getInt.
     */
    public static boolean getBool(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public static String getStr(String key) {
        return mSharedPreferences.getString(key, null);
    }

    public static void removeKey(String a_key) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(a_key);
        editor.apply();
    }

    public static int getInt(String key) {
        return mSharedPreferences.getInt(key, 0);
    }

    public static boolean hasKey(String key) {
        return mSharedPreferences.contains(key);
    }


}
