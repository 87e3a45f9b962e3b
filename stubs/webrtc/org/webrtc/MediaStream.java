// Stand-in for the native org.webrtc library (io.getstream:stream-webrtc-android), carrying data
// channels over loopback TCP (127.0.0.1), so the app can run on the JVM (Robolectric).
package org.webrtc;

/** Media streams are never produced by this stand-in; the type exists for observer signatures. */
public class MediaStream {
}
