// STAND-IN for stream-webrtc-android (see PeerConnection.java): WebRTC's native library cannot load under Robolectric on the JVM.
package org.webrtc;

import android.content.Context;

/** A device without cameras: a video call goes on without local video. */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {}
    public String[] getDeviceNames() { return new String[0]; }
    public boolean isFrontFacing(String deviceName) { return false; }
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        throw new IllegalArgumentException("no camera " + deviceName);
    }
}
