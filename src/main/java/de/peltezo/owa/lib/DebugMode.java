package de.peltezo.owa.lib;

/**
 * Whether the library logs to logcat.
 */
public enum DebugMode {
    /**
     * ON lets the library write to logcat; OFF keeps it quiet.
     */
    ON, OFF
}
