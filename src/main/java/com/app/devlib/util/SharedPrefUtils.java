/*
 * Reads and writes values in one private preferences file named "app". saveData picks the typed
 * setter from the value's runtime class.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** A Boolean or a String; null removes the key. */
    public static void saveData(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Any value that is not a Boolean is cast to String, so other types fail with a
        // ClassCastException.
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, (String) value);
        // apply writes to disk in the background, but reads through the same preferences object
        // see the new value at once.
        editor.apply();
    }

    public static boolean obtainBooleanData(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static String obtainStringData(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }
}
