// Stand-in for the native org.webrtc library (io.getstream:stream-webrtc-android), carrying data
// channels over loopback TCP (127.0.0.1), so the app can run on the JVM (Robolectric).
package org.webrtc;

/** An offer or answer SDP blob. */
public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
