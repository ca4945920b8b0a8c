// STAND-IN for stream-webrtc-android (see PeerConnection.java): WebRTC's native library cannot load under Robolectric on the JVM.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
