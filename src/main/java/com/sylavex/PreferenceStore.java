package com.sylavex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Both methods use the private (mode 0) "Sylavex" preferences file; apply() writes to disk
 * asynchronously.
 */
public final class PreferenceStore {
   public static String getPreference(Context context, String key, String defaultValue) {
      return context.getSharedPreferences("Sylavex", 0).getString(key, defaultValue);
   }

   public static void putPreference(Context context, String key, String value) {
      SharedPreferences preferences;
      SharedPreferences.Editor editor;
      (editor = (preferences = context.getSharedPreferences("Sylavex", 0)).edit()).putString(key, value);
      editor.apply();
   }
}
