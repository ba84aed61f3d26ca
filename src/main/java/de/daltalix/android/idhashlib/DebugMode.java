package de.daltalix.android.idhashlib;

/**
 * Whether IRLogger writes to logcat.
 */
public enum DebugMode {
	/**
	 * ON lets IRLogger write to logcat; OFF keeps it quiet.
	 */
	ON, OFF
}
