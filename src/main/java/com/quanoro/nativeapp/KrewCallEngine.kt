/*
 * Runs one call's WebRTC side and turns every local description and ICE candidate into a JSON
 * frame tagged with [chatId], handed to [send]. [start] builds the factory, peer connection,
 * microphone track and, for video, a camera track. It then sends the first frame. [handleSignal]
 * takes the other side's frames: an accept starts the caller's offer, and a description is applied
 * before any queued candidates are added. WebRTC callbacks on other threads reach the UI only
 * through posts to the main handler. [close] releases everything [start] made.
 */
package com.quanoro.nativeapp

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The peer connection of one voice or video call in a chat. Its descriptions and ICE candidates travel as `call.*` frames over the
 * realtime websocket ([send]): the caller invites, the callee accepts, then the caller makes the offer and the callee answers.
 * [status] and [connected] change on the main thread and are reported to [onChange] (the call screen showing now).
 */
class KrewCallEngine(
    private val context: Context,
    val chatId: String,
    val mode: String,
    val outgoing: Boolean,
    private val send: (String) -> Boolean,
) {
    /**
     * A do-nothing SdpObserver, so the anonymous observers below override only the callbacks they
     * need; any callback left alone ignores its result or error.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    /**
     * WebRTC calls the observer on its own threads, so every change to status or connected is
     * posted here and onChange always runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    @Volatile var makingOffer = false
    /**
     * The callee accepts inside start, so it begins accepted; the caller waits for the first
     * call.accept.
     */
    var accepted = !outgoing
        private set
    var status = ""
        private set
    var connected = false
        private set
    var muted = false
        private set
    var onChange: (() -> Unit)? = null
    /**
     * Remote candidates that arrive before any remote description is set; guarded by synchronizing
     * on the list itself.
     */
    private val pendingCandidates = mutableListOf<IceCandidate>()
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var capturer: CameraVideoCapturer? = null
    private var eglBase: EglBase? = null
    private val previews = mutableListOf<KrewLocalVideoPreview>()
    private var remoteView: ImageView? = null
    /**
     * True only after startCamera found a camera, so audio calls and camera-less devices report
     * false.
     */
    val canSwitchCamera: Boolean get() = capturer != null

    /**
     * Can be called from any thread; the write to status and the callback both happen later, on
     * the main thread.
     */
    fun onStatus(text: String) {
        main.post { status = text; onChange?.invoke() }
    }

    /**
     * A callee, or a caller once accepted, shows "Connecting…"; a caller still waiting shows
     * "Calling…".
     */
    fun waitingStatus(): String = if (accepted) "Connecting…" else "Calling…"

    /** Opens the microphone (and the front camera into [localView] for video), then invites (caller) or accepts (callee). */
    fun start(localView: ImageView?, remoteView: ImageView?) {
        this.remoteView = remoteView
        // The library needs initialize before any factory is built; it runs on every start.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions())
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
        // One public STUN server and no TURN server.
        val servers = listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        // If no peer connection can be made, the call stops here with a status message and no
        // invite or accept frame is sent.
        val peer = factory.createPeerConnection(servers, observer) ?: return onStatus("Could not start the call.")
        this.peer = peer
        // The audio source is kept so close can dispose it; the track joins stream id "krew".
        audioTrack = factory.createAudioTrack("krew-audio", factory.createAudioSource(MediaConstraints()).also { audioSource = it }).also { peer.addTrack(it, listOf("krew")) }
        if (mode == "video") startCamera(factory, peer, localView)
        // A caller sends call.invite and a callee sends call.accept, and both carry the mode.
        frame(if (outgoing) "invite" else "accept") { put("mode", mode) }
        onStatus(waitingStatus())
    }

    private fun startCamera(factory: PeerConnectionFactory, peer: PeerConnection, localView: ImageView?) {
        val cameras = Camera2Enumerator(context)
        // Prefers a front camera, else the first camera; with none, the call goes on with audio
        // only and capturer stays null.
        val name = cameras.deviceNames.firstOrNull(cameras::isFrontFacing) ?: cameras.deviceNames.firstOrNull() ?: return
        val egl = EglBase.create().also { eglBase = it }
        val source = factory.createVideoSource(false).also { videoSource = it }
        capturer = cameras.createCapturer(name, null).apply {
            initialize(SurfaceTextureHelper.create("KrewCamera", egl.eglBaseContext).also { textureHelper = it }, context, source.capturerObserver)
            // Captures at 640x480, 24 frames per second.
            startCapture(640, 480, 24)
        }
        videoTrack = factory.createVideoTrack("krew-video", source).also { track ->
            peer.addTrack(track, listOf("krew"))
            // The local preview is kept in previews so close can release it.
            localView?.let { track.addSink(KrewLocalVideoPreview(it).also(previews::add)) }
        }
    }

    fun sendSignal(type: String, description: SessionDescription) {
        frame(type) { put("sdpType", description.type.canonicalForm()).put("sdp", description.description) }
    }

    /**
     * Builds {"type":"call.<type>","chatId":...} plus the extra fields and returns send's result.
     * For example, frame("accept") { put("mode", "video") } sends type "call.accept" with mode
     * "video".
     */
    private fun frame(type: String, fields: JSONObject.() -> Unit = {}) =
        send(JSONObject().put("type", "call.$type").put("chatId", chatId).apply(fields).toString())

    /** A `call.*` frame from the other side of this call. */
    fun handleSignal(event: JSONObject) {
        // A frame that arrives before start or after close, when peer is null, is dropped.
        val peer = peer ?: return
        when (event.optString("type")) {
            "call.accept" -> if (outgoing && !accepted) {
                // Only a caller's first accept gets past the check above, so a repeated accept
                // cannot start a second offer.
                accepted = true
                makingOffer = true
                onStatus(waitingStatus())
                peer.createOffer(KrewCallEngineMakeOfferClosure(peer, this), MediaConstraints())
            }
            "call.description" -> {
                // An unknown sdpType makes fromCanonicalForm throw, and a missing field makes
                // getString throw; either one shows the failure status and sets nothing.
                val description = runCatching {
                    SessionDescription(SessionDescription.Type.fromCanonicalForm(event.getString("sdpType")), event.getString("sdp"))
                }.getOrElse { return onStatus("Call signaling failed.") }
                peer.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        // Once a remote description is set, queued candidates are added in arrival
                        // order. This runs under the same lock as the candidate branch, so no
                        // candidate can be queued after the flush.
                        synchronized(pendingCandidates) { pendingCandidates.forEach(peer::addIceCandidate); pendingCandidates.clear() }
                        // Only a received offer needs an answer; a received answer completes the
                        // caller's side.
                        if (description.type == SessionDescription.Type.OFFER) peer.createAnswer(KrewCallEngineCreateAnswerClosure(peer, this@KrewCallEngine), MediaConstraints())
                    }
                    override fun onSetFailure(error: String?) = onStatus(error ?: "Call signaling failed.")
                }, description)
            }
            "call.candidate" -> {
                // Missing fields become "" or 0 through optString and optInt instead of throwing.
                val candidate = IceCandidate(event.optString("sdpMid"), event.optInt("sdpMLineIndex"), event.optString("candidate"))
                // Checking and queuing happen under one lock with the flush in onSetSuccess;
                // otherwise a candidate could land in the list just after it was emptied and never
                // be added.
                synchronized(pendingCandidates) { if (peer.remoteDescription == null) pendingCandidates += candidate else peer.addIceCandidate(candidate) }
            }
        }
    }

    fun toggleMute() {
        // Mute disables the track but keeps the microphone source open, so unmuting takes effect
        // at once.
        muted = !muted
        audioTrack?.setEnabled(!muted)
    }

    @Suppress("DEPRECATION")
    fun toggleSpeaker(): Boolean = context.getSystemService(AudioManager::class.java).run {
        // Communication mode is set before the speakerphone is flipped; the new speakerphone state
        // is returned.
        mode = AudioManager.MODE_IN_COMMUNICATION
        isSpeakerphoneOn = !isSpeakerphoneOn
        isSpeakerphoneOn
    }

    fun switchCamera() {
        capturer?.switchCamera(null)
    }

    fun close() {
        // Cleared first, so main-thread posts still queued cannot redraw a screen that has closed.
        onChange = null
        previews.forEach { it.close() }
        // stopCapture can throw while stopping; the throw is ignored so the rest of the release
        // still runs.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        // The peer connection is disposed before its tracks and sources, and the factory last.
        // peer is nulled so later signals are dropped.
        peer?.dispose()
        peer = null
        audioTrack?.dispose()
        videoTrack?.dispose()
        audioSource?.dispose()
        videoSource?.dispose()
        textureHelper?.dispose()
        eglBase?.release()
        factory?.dispose()
        @Suppress("DEPRECATION")
        context.getSystemService(AudioManager::class.java).run { isSpeakerphoneOn = false; mode = AudioManager.MODE_NORMAL }
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Each local candidate goes out at once as a call.candidate frame; none are batched.
            frame("candidate") { put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp) }
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            when (state) {
                // Connected is written on the main thread with the status, then onChange runs.
                PeerConnection.PeerConnectionState.CONNECTED -> main.post { connected = true; status = "Connected"; onChange?.invoke() }
                PeerConnection.PeerConnectionState.DISCONNECTED -> onStatus("Reconnecting…")
                PeerConnection.PeerConnectionState.FAILED -> onStatus("The call's connection failed.")
                else -> Unit
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // Only remote video is rendered here; other track kinds return early.
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            // The sink is attached on the main thread into the remote view, and kept in previews
            // so close releases it.
            main.post { remoteView?.let { track.addSink(KrewLocalVideoPreview(it).also(previews::add)) } }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }
}
