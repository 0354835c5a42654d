/*
 * The plug-in's stored settings, kept in the app's SharedPreferences.
 */
package com.ralbebex.ble;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public enum KEYS {
        ENABLED
    }

    private static final String NAME = "com.ralbebex.ble.prefs";

    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public Prefs(Context context) {
        this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Opens an edit session; each set after it is written through at once.
     */
    public void apply() {
        this.editor = this.preferences.edit();
    }

    public void setBool(String key, boolean value) {
        if (this.editor == null) {
            this.apply();
        }
        this.editor.putBoolean(key, value).apply();
    }

    public boolean getBool(String key) {
        return this.preferences.getBoolean(key, false);
    }
}
