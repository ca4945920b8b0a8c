// STAND-IN for stream-webrtc-android's org.webrtc: its native library (libjingle_peerconnection_so) is built for Android devices
// and cannot load under Robolectric on the JVM. These plain classes hold only the org.webrtc members KrewCallEngine calls. Compiled
// into target/test-classes, they come before the real classes (unpacked into target/classes) on the test classpath, so the tests
// load these and the app is built against the real API. No media flows: a peer connection makes text descriptions, reports one
// host ICE candidate once its local description is set and reports CONNECTED once both descriptions are set. A device has no camera.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        default void onConnectionChange(PeerConnectionState state) {}
    }

    public static class IceServer {
        public final String uri;
        IceServer(String uri) { this.uri = uri; }
        public static Builder builder(String uri) { return new Builder(uri); }
        public static class Builder {
            private final String uri;
            Builder(String uri) { this.uri = uri; }
            public IceServer createIceServer() { return new IceServer(uri); }
        }
    }

    /** WebRTC calls its observers on its own signaling thread. */
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-stand-in-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static int seq = 0;
    private final Observer observer;
    private final int id = ++seq;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private volatile SessionDescription local, remote;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) { describe(sdp, SessionDescription.Type.OFFER); }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) SIGNALING.execute(() -> sdp.onCreateFailure("no remote offer"));
        else describe(sdp, SessionDescription.Type.ANSWER);
    }

    private void describe(SdpObserver sdp, SessionDescription.Type type) {
        String text = "v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n";
        SIGNALING.execute(() -> sdp.onCreateSuccess(new SessionDescription(type, text)));
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        SIGNALING.execute(() -> {
            local = description;
            sdp.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 " + (50000 + id) + " typ host"));
            settle();
        });
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        SIGNALING.execute(() -> {
            remote = description;
            sdp.onSetSuccess();
            settle();
        });
    }

    public SessionDescription getLocalDescription() { return local; }
    public SessionDescription getRemoteDescription() { return remote; }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null) return false;
        synchronized (remoteCandidates) { remoteCandidates.add(candidate); }
        return true;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) { return new RtpSender(); }

    public void dispose() { state = PeerConnectionState.CLOSED; }

    private void settle() {
        if (local == null || remote == null || state != PeerConnectionState.NEW) return;
        state = PeerConnectionState.CONNECTED;
        observer.onConnectionChange(state);
    }
}
