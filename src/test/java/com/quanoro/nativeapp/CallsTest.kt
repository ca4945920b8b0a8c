/*
 * Tests voice calls between two accounts against the KrewStub server. Ben runs MainActivity on
 * this device. Ann is played by a raw OkHttp websocket, a KrewCallEngine that is built only in the
 * test where she talks, and direct HTTP calls to the call-end route. setUp resets the stub,
 * creates both accounts and their chat through Ben's session, then opens Ann's socket and waits
 * until the stub reports it connected. Each test then launches Ben's activity, and frames Ann
 * receives are both recorded and replayed to her engine, so assertions cover Ben's views, the
 * stub's call records and what Ann was sent.
 */
package com.quanoro.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.CallRoutes
import com.quanoro.stub.KrewStub
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Ben uses this device; Ann calls from her own phone: her websocket to the stand-in and, when she talks, her own call engine. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var chat: KrewChat
    private lateinit var annSocket: WebSocket
    /**
     * A copy-on-write list, because OkHttp's listener thread appends to it while the test thread
     * scans it inside until blocks.
     */
    private val annReceived = CopyOnWriteArrayList<JSONObject>()
    /**
     * Stays null unless a test builds Ann's engine; frames that arrive while it is null are
     * recorded in annReceived but handled by nothing.
     */
    private var annEngine: KrewCallEngine? = null

    @Before
    fun setUp() {
        KrewStub.start().reset()
        // Every shadow media player reports a duration of 3,600,000 ms (one hour) and no
        // preparation delay, so the ring and ringback prepare at once and are still playing when
        // the test checks them.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        // The microphone is granted up front so Ben can answer without a prompt; the ringback test
        // denies it again to exercise the request path.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        // Ben's token makes the startChat below run as Ben; the phone 5550100 with dial code +1 is
        // Ann's registered number 15550100.
        KrewTestSupport.session.token = "tub"
        chat = runBlocking { KrewApi(KrewTestSupport.session).startChat(phone = "5550100", dialCode = "+1").getOrThrow() }
        annSocket = OkHttpClient().newWebSocket(Request.Builder().url("wss://chat-service.example/ws?token=tua").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = JSONObject(text).also(annReceived::add)
                // Signals are posted to the main looper instead of being handled on OkHttp's
                // thread, so Ann's engine only sees them once that looper is advanced.
                Handler(Looper.getMainLooper()).post { annEngine?.handleSignal(frame) }
            }
        })
        // Waiting here ensures that invites and call events sent later have a registered socket
        // for Ann to receive them on.
        until("Ann's socket") { KrewStub.connected("ua") }
    }

    @After
    fun tearDown() {
        annSocket.cancel()
        // KrewActiveCallState is static, so a call left over from one test would otherwise still
        // be present in the next.
        KrewActiveCallState.clear()
    }

    /**
     * Returns only once the stub sees Ben's socket and his chat list holds the shared chat, so
     * call frames have a screen and a chat to land on.
     */
    private fun benOpensKrew(): MainActivity = launchAs("ub").also { ben ->
        until("Ben's chat and socket") { KrewStub.connected("ub") && ben.allChats.any { it.id == chat.id } }
    }

    /** Ann's phone ends, declines or gives up on the call. */
    private fun annEndsTheCall() = OkHttpClient().newCall(
        Request.Builder().url("https://app.example/api/chats/${chat.id}/call/end").header("Authorization", "Bearer tua").post("{}".toRequestBody()).build(),
    ).execute().use { assertTrue(it.isSuccessful) }

    @Test
    fun annCallsBenWhoAnswersBothConnectAndTheCallEndsOnBothSidesWhenAnnHangsUp() {
        val ben = benOpensKrew()
        // Ann's outgoing voice engine sends its signals through her socket; storing it in
        // annEngine routes her incoming frames to it.
        val ann = KrewCallEngine(app, chat.id, "voice", outgoing = true, annSocket::send).also { annEngine = it }
        ann.start(null, null)
        until("Ben's phone ringing") { ben.view<View>("incomingCall") != null }
        // Ben hears the incoming ring resource, not the ringback used by the caller.
        assertEquals(R.raw.krew_call_ring, shadowOf(ben.callSound).sourceResId)
        assertTrue(ben.callSound!!.isPlaying)

        ben.view<Button>("callAccept")!!.performClick()
        // Both engines must report connected; accepting stops Ben's ring, which clears callSound.
        until("both sides connected") { ann.connected && ben.activeCallEngine?.connected == true }
        assertNull(ben.callSound)
        assertEquals("00:00", ben.view<TextView>("callStatus")!!.text.toString())
        // Real time and looper time both move forward before the status label is checked, and the
        // label goes from 00:00 to 00:01.
        Thread.sleep(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:01", ben.view<TextView>("callStatus")!!.text.toString())
        // The stub holds exactly one call, and answering stamped its answeredAt.
        assertTrue(CallRoutes.calls.single().answeredAt > 0)

        // Ann closes her engine locally and then ends the call on the server; Ben's screen closes
        // from that, and the stub records ua as the one who ended it.
        ann.close()
        annEndsTheCall()
        until("Ben's call screen closing") { ben.view<View>("callScreen") == null && ben.activeCallEngine == null }
        assertEquals("ua", CallRoutes.calls.single().endedBy)
    }

    @Test
    fun anUnansweredCallStopsRingingAfterTheTimeoutAndTheServerRecordsItEnded() {
        val ben = benOpensKrew()
        // A bare invite frame with no engine behind it, so nothing on Ann's side ever answers.
        annSocket.send(JSONObject().put("type", "call.invite").put("chatId", chat.id).put("mode", "voice").toString())
        until("Ben's phone ringing") { ben.view<View>("incomingCall") != null }
        // Advancing the looper by RING_TIMEOUT_MS fires Ben's ring timeout without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KrewIncomingCallState.RING_TIMEOUT_MS))
        // The timeout is ended from Ben's side, so the stub records ub as endedBy, clears the ring
        // and pending state, and tells Ann's socket call.ended.
        until("the server recording the call ended") { CallRoutes.calls.singleOrNull()?.endedBy == "ub" }
        assertNull(ben.view<View>("incomingCall"))
        assertNull(ben.callSound)
        assertNull(KrewIncomingCallState.pending)
        until("Ann's phone told") { annReceived.any { it.optString("type") == "call.ended" } }
    }

    @Test
    fun benCallsFromTheChatAndHearsRingbackUntilAnnDeclines() {
        val ben = benOpensKrew()
        // With the microphone denied, showCallScreen has to ask for it, and no engine may start
        // while the request is pending.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        ben.showCallScreen(ben.allChats.first { it.id == chat.id }, "voice")
        val asked = shadowOf(ben).lastRequestedPermission
        assertNull(ben.activeCallEngine)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Returns the grant under the same request code and permissions that were asked for, which
        // lets the call go ahead.
        ben.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The invite that reaches Ann carries Ben's display name as callerName.
        until("Ann's phone ringing") { annReceived.any { it.optString("type") == "call.invite" && it.optString("callerName") == "Ben" } }
        // Idling lets the ringback set up after the invite take effect before the sound and the
        // "Calling…" status are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.raw.krew_ringback, shadowOf(ben.callSound).sourceResId)
        assertEquals("Calling…", ben.view<TextView>("callStatus")!!.text.toString())
        // Ann ending the call on the server acts as her decline: Ben's screen closes, the ringback
        // stops and his engine is released.
        annEndsTheCall()
        until("Ben's call screen closing") { ben.view<View>("callScreen") == null }
        assertNull(ben.callSound)
        assertNull(ben.activeCallEngine)
    }
}
