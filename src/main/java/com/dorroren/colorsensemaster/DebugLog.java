/*
 * Logging entry points with empty bodies, so calls to debug and error produce no output at all.
 */
package com.dorroren.colorsensemaster;

public class DebugLog {
    public static void debug(String tag, String message) {}

    public static void error(String tag, String message) {}
}
