// Stand-in for the native org.webrtc library (io.getstream:stream-webrtc-android), carrying data
// channels over loopback TCP (127.0.0.1), so the app can run on the JVM (Robolectric).
package org.webrtc;

/** Diagnostics switch; when enabled, this stand-in logs its connection events to stderr. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity level = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        level = severity;
    }

    static void log(String message) {
        if (level.ordinal() <= Severity.LS_INFO.ordinal()) {
            System.err.println("[webrtc-loopback] " + message);
        }
    }
}
