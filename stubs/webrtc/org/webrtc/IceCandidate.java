// Stand-in for the native org.webrtc library (io.getstream:stream-webrtc-android), carrying data
// channels over loopback TCP (127.0.0.1), so the app can run on the JVM (Robolectric).
package org.webrtc;

/** One ICE candidate line ("candidate:..."), as exchanged through the app's signaling. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
