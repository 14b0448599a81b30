package com.sylavex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Both methods use the private "Sylavex" preferences file; apply() writes to disk
 * asynchronously.
 */
public final class PreferenceStore {
   public static String getPreference(Context context, String key, String defaultValue) {
      return context.getSharedPreferences("Sylavex", Context.MODE_PRIVATE).getString(key, defaultValue);
   }

   public static void putPreference(Context context, String key, String value) {
      SharedPreferences.Editor editor = context.getSharedPreferences("Sylavex", Context.MODE_PRIVATE).edit();
      editor.putString(key, value);
      editor.apply();
   }
}
