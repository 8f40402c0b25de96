/*
 * Wraps the app's default SharedPreferences for string and boolean values. The first PREFS created
 * loads the shared store from its context, and every later wrapper reuses it, so getInstance is
 * cheap to call often.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PREFS {

    private static SharedPreferences pref;

    public static PREFS getInstance(Context context) {
        return new PREFS(context);
    }

    private PREFS(Context context) {
        if(pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public void putStringParams(String key, String value) {
        // commit() writes synchronously, so the value is on disk before this method returns.
        pref.edit().putString(key, value).commit();
    }

    public String getStringParams(String key) {
        if(pref == null) {
            return null;
        }
        // A missing key gives an empty string, not null. Null is returned only when no store has
        // been loaded.
        return pref.getString(key, "");
    }

    public String getStringParams(String key, String _default) {
        if(pref != null) return pref.getString(key, _default);
        else return _default;
    }


    public void putBooleanParams(String key, boolean value) {
        pref.edit().putBoolean(key, value).commit();
    }

    /**
     * A missing key, or a store that is not loaded, gives false.
     */
    public boolean getBooleanParams(String key) {
        if(pref != null) {
            return pref.getBoolean(key, false);
        }
        return false;
    }

    public boolean getBooleanParams(String key, boolean _default) {
        if(pref == null) return false;
        return pref.getBoolean(key, _default);
    }


}
