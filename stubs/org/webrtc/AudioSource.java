// STAND-IN for stream-webrtc-android (see PeerConnection.java): WebRTC's native library cannot load under Robolectric on the JVM.
package org.webrtc;

public class AudioSource extends MediaSource {}
