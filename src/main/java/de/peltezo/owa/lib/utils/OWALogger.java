/*
 * Forwards debug, error and info messages to the Android log, but only while the shared static
 * mode is ON.
 */
package de.peltezo.owa.lib.utils;

import android.util.Log;

import de.peltezo.owa.lib.DebugMode;

/**
 * 
 * This class logs debug and error messages into the LOGCAT.
 *
 */
public class OWALogger {
  
  /**
   * Public and mutable; setting it to any other value silences all three methods.
   */
  public static DebugMode mode = DebugMode.ON;
  
  public static void logDebugMessage(String tag, String message){
    if (mode == DebugMode.ON) {
      Log.d(tag, message);
    }
  }
  
  public static void logErrorMessage(String tag, String message){
    if (mode == DebugMode.ON) {
      Log.e(tag, message);
    }
  }
  
  public static void logInfoMessage(String tag, String message){
    if (mode == DebugMode.ON) {
      Log.i(tag, message);
    }
  }

}
