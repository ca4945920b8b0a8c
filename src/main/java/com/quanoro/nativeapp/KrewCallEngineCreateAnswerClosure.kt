/*
 * Handles creating a WebRTC answer. On success it sets the answer as the local description and
 * signals it through the engine only after that succeeds. Failures at either step are only logged.
 */
package com.quanoro.nativeapp

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class KrewCallEngineCreateAnswerClosure(private val peer: PeerConnection, private val engine: KrewCallEngine) : KrewCallEngine.SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        peer.setLocalDescription(object : KrewCallEngine.SimpleSdpObserver() {
            override fun onSetSuccess() {
                // Uses the description the peer actually applied, and falls back to the created
                // one if the peer reports none.
                engine.sendSignal("description", peer.localDescription ?: description)
                Log.d("KrewCall", "answer sent")
            }
            override fun onSetFailure(error: String?) {
                Log.e("KrewCall", "setLocalAnswer failed: $error")
            }
        }, description)
    }

    override fun onCreateFailure(error: String?) {
        Log.e("KrewCall", "createAnswer failed: $error")
    }
}
