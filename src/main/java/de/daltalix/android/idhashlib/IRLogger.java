package de.daltalix.android.idhashlib;

import android.util.Log;

public class IRLogger {
	
	/**
	 * Every log method is a no-op unless this is ON; errors are hidden too.
	 */
	public static DebugMode mode = DebugMode.OFF;
	
	IRLogger() {
		
	}

	public static void logDebugMessage(String Tag, String msg) {
		if(mode == DebugMode.ON) {
			Log.d(Tag, msg);
		}
	}
	
	public static void logErrorMessage(String Tag, String msg) {
		if(mode == DebugMode.ON) {
			Log.e(Tag, msg);
		}
	}
	
	public static void logInfoMessage(String Tag, String msg) {
		if(mode == DebugMode.ON) {
			Log.i(Tag, msg);
		}
	}
}
