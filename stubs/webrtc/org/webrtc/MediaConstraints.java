// Stand-in for the native org.webrtc library (io.getstream:stream-webrtc-android), carrying data
// channels over loopback TCP (127.0.0.1), so the app can run on the JVM (Robolectric).
package org.webrtc;

/** Offer/answer constraints; the app only ever passes an empty instance. */
public class MediaConstraints {
}
