/*
 * Sends every log level (error, event, warning and debug) through Write, which prints the message
 * to standard output with no level prefix.
 */
package com.misario.ezsign.log;

public class KSigLog {

    public static void Write(String msg) {
        System.out.println(msg);
    }

    public static void LogError(String message) {
        Write(message);
    }

    public static void LogEvent(String message) {
        Write(message);
    }

    public static void LogWarning(String message) {
        Write(message);
    }

    public static void LogDebug(String message) {
        Write(message);
    }


}
