/*
 * Writes debug messages to standard output as tag, colon and message, which the tests capture by
 * redirecting System.out.
 */
package com.safedk.android.utils;

public class Logger {

    private static final String DEFAULT_TAG = "Logger";

    public static void d(String message) {
        d(DEFAULT_TAG, message);
    }

    public static void d(String tag, String message) {
        System.out.println(tag + ": " + message);
    }
}
