/*
 * Wraps Android logging so that debug, error and info messages reach Logcat only while the shared
 * static mode is DebugMode.ON; under the default OFF every message is dropped silently.
 */
package de.daltalix.android.idhashlib;

import android.util.Log;

public class IRLogger {
	
	public static DebugMode mode = DebugMode.OFF;
	
	IRLogger() {
		
	}

	public static void logDebugMessage(String tag, String msg) {
		if(mode == DebugMode.ON) {
			Log.d(tag, msg);
		}
	}
	
	public static void logErrorMessage(String tag, String msg) {
		if(mode == DebugMode.ON) {
			Log.e(tag, msg);
		}
	}
	
	public static void logInfoMessage(String tag, String msg) {
		if(mode == DebugMode.ON) {
			Log.i(tag, msg);
		}
	}
}
