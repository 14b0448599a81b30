package com.sylavex;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    public String label;
    public String name = null;
    public String value = null;
    public String extra = null;

    public PrefStore(String mName, String mLabel, String mValue, String mExtra){
            this.name = mName;
            this.label = mLabel;
            this.value = mValue;
            this.extra = mExtra;
    }

    public PrefStore(){}

    /**
     * Stores in the private "Sylavex" preferences file. apply() updates memory at once and writes
     * to disk in the background.
     */
    public static void putPreference(Context context, String key, String value) {
         SharedPreferences sharedPref = context.getSharedPreferences("Sylavex", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sharedPref.edit();
         editor.putString(key, value);
         editor.apply();
    }

    /**
     * Returns defaultValue when the key has no entry in the "Sylavex" file.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
         SharedPreferences sharedPref = context.getSharedPreferences("Sylavex", Context.MODE_PRIVATE);
         return sharedPref.getString(key, defaultValue);
    }

}
