/*
 * Handles creating a WebRTC offer. Once the offer is set locally it is signalled and a waiting
 * status is shown. On a failure the error, or a default message, is shown as the status.
 */
package com.quanoro.nativeapp

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class KrewCallEngineMakeOfferClosure(private val peer: PeerConnection, private val engine: KrewCallEngine) : KrewCallEngine.SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        peer.setLocalDescription(object : KrewCallEngine.SimpleSdpObserver() {
            override fun onSetSuccess() {
                engine.sendSignal("description", peer.localDescription ?: description)
                engine.onStatus(engine.waitingStatus())
                // makingOffer is cleared on all three outcomes (success, set failure and create
                // failure), so the engine is never left flagged as mid-offer.
                engine.makingOffer = false
            }
            override fun onSetFailure(error: String?) {
                engine.makingOffer = false
                engine.onStatus(error ?: "Call signaling failed.")
            }
        }, description)
    }

    override fun onCreateFailure(error: String?) {
        engine.makingOffer = false
        engine.onStatus(error ?: "Could not create call offer.")
    }
}
