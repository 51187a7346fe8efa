/*
 * A thin string store over one private SharedPreferences file, opened anew by each instance.
 * setValue writes with commit, so the value is saved when the call returns.
 */
package com.lorvalix.track.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the library's own SharedPreferences file.
 */
public class SharePreferencesUtil {

    private static final String SP_NAME = "ucar_track";

    private SharedPreferences sp;

    public SharePreferencesUtil(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public void setValue(String key, String value) {
        sp.edit().putString(key, value).commit();
    }
}
