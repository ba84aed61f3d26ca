/*
 * Persists string, long and boolean values under keys in one private shared-preferences file and
 * reads them back, and every public method loads that file lazily before using it. The preferences
 * object is held in a static field, so the file is opened once per process and later calls reuse
 * it whichever context they pass.
 */
package de.peltezo.owa.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.peltezo.owa.lib.Constants;

/**
 * This class is a helper for storing data into the device.
 */
public final class DataStorage {

  /**
   * Null until the first call to any public method, then set once and never reset.
   */
  private static SharedPreferences pref;

  /**
   * Loads the shared preferences if they are not loaded yet.
   */
  private static void initPreference(Context context) {
    if (pref == null) {
      pref = context.getSharedPreferences(
          Constants.SESSION_PREFERENCE, Context.MODE_PRIVATE);
    }
  }

  /**
   * Update user data by key and value pair.
   */
  public static void setValue(Context context, String key, String value) {
    initPreference(context);
    // commit writes synchronously on the calling thread before returning.
    pref.edit().putString(key, value).commit();
  }

  public static void setValue(Context context, String key, long value) {
    initPreference(context);
    pref.edit().putLong(key, value).commit();
  }

  public static void setValue(Context context, String key, boolean value) {
    initPreference(context);
    pref.edit().putBoolean(key, value).commit();
  }
  
  public static String getStringValue(Context context, String key) {
    initPreference(context);
    // A missing key reads as an empty string, just as getLongValue gives 0 and getBooleanValue
    // false, so an absent key can't be told apart from those stored values.
    return pref.getString(key, "");
  }

  public static long getLongValue(Context context, String key) {
    initPreference(context);
    return pref.getLong(key, 0);
  }

  public static boolean getBooleanValue(Context context, String key) {
    initPreference(context);
    return pref.getBoolean(key, false);
  }
  
  /**
   * Clear user data
   */
  public static void clearData(Context context) {
    initPreference(context);
    SharedPreferences.Editor editor = pref.edit();
    // These five keys are removed in a single commit; any other key stored through setValue stays.
    editor.remove(Constants.APP_IDENTIFIER);
    editor.remove(Constants.LIB_VERSION);
    editor.remove(Constants.APP_VERSION);
    editor.remove(Constants.DEVICE_ID);
    editor.remove(Constants.DISPLAYNAME);
    editor.commit();
  }


}
