// STAND-IN for stream-webrtc-android (see PeerConnection.java): WebRTC's native library cannot load under Robolectric on the JVM.
package org.webrtc;

/**
 * Lacks the library's serverUrl and adapterType fields.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) { this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp; }
}
