package com.ixvoza.lib.seclibng.comms;

import android.content.Context;

/**
 * The library's own private SharedPreferences file.
 */
public final class PreferenceStore {

    private static final String PREFERENCES_NAME = "seclibng_preferences";

    private PreferenceStore() {
        //no instantiation of this class allowed
    }

    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
