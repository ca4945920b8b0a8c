/*
 * These tests call KrewApi and KrewRealtime directly against KrewStub under Robolectric. They
 * cover OTP sign-in, a chat message seen from both sides, a rejected token, presigned media upload
 * and download, and socket push. smsCode captures System.out while sendOtp runs and takes the
 * six-digit code from the printed text. signIn chains that code, verification and a name update,
 * and returns the resulting token. Tests switch users on the one session by setting session.token
 * and clearing activeProfileId.
 */
package com.quanoro.nativeapp

import com.quanoro.stub.KrewStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KrewApiTest {
    private val session = KrewSession(RuntimeEnvironment.getApplication())
    private val api by lazy { KrewApi(session) }

    @Before
    fun startStandIn() {
        KrewStub.start()
        KrewStub.reset()
    }

    /**
     * System.out is redirected only while sendOtp runs and is restored in finally even if the call
     * throws. The code is the first six digits after "code is"; if no match is printed, the !!
     * fails the test.
     */
    private fun smsCode(phone: String): String {
        val console = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            runBlocking { api.sendOtp(phone, "+1").getOrThrow() }
        } finally {
            System.setOut(console)
        }
        return Regex("code is (\\d{6})").find(printed.toString())!!.groupValues[1]
    }

    /**
     * Returns the token so a test can later switch back to this user by assigning it to
     * session.token.
     */
    private fun signIn(phone: String): String = runBlocking {
        api.verifyOtp(phone, "+1", smsCode(phone)).getOrThrow()
        api.updateAccountName("User $phone").getOrThrow()
        session.token!!
    }

    @Test
    fun signInNeedsThePrintedCode() = runBlocking {
        val code = smsCode("5550100")
        session.token = null
        // The wrong code can never equal the real one: the test uses 654321 when the real code is
        // 123456, and 123456 otherwise. A failed verify must leave the token null.
        assertTrue(api.verifyOtp("5550100", "+1", if (code == "123456") "654321" else "123456").isFailure)
        assertNull(session.token)
        val verified = api.verifyOtp("5550100", "+1", code).getOrThrow()
        assertTrue(verified.isNewUser && verified.requiresName)
        assertFalse(session.token.isNullOrBlank())
        // A new account has exactly one cached profile, and its type is "main".
        assertEquals("main", api.cachedProfiles().single().type)
    }

    @Test
    fun sentTextComesBackThroughLoadSocial() = runBlocking {
        val friendToken = signIn("5550101")
        signIn("5550102")
        // Runs as the second user, 5550102, and starts the chat with the first user by phone
        // number.
        val chat = api.startChat(phone = "5550101", dialCode = "+1").getOrThrow()
        val sent = api.sendMessage(chat.id, "hello there", clientMsgId = "local-1").getOrThrow()
        assertEquals("local-1", sent.clientMessageId)
        assertTrue(api.loadSocial().getOrThrow().chats.single().messages.single().fromMe)
        session.token = friendToken
        // activeProfileId is cleared together with the token, so the friend's requests do not use
        // the sender's profile.
        session.activeProfileId = null
        val received = api.loadSocial().getOrThrow().chats.single()
        // On the receiver's side the chat counts the one message as unread and not fromMe.
        assertEquals(1, received.unread)
        assertEquals("hello there", received.messages.single().text)
        assertFalse(received.messages.single().fromMe)
    }

    @Test
    fun rejectedTokenRaisesAuthExpired() = runBlocking {
        session.token = "not-a-token"
        // A token the server rejects comes back as a failed Result holding AuthExpiredException,
        // not as a thrown exception.
        assertTrue(api.loadSocial().exceptionOrNull() is KrewApi.AuthExpiredException)
    }

    @Test
    fun mediaMessageServesTheUploadedBytes() = runBlocking {
        signIn("5550103")
        val chat = api.startChat(self = true).getOrThrow()
        // A repeating byte pattern that is not constant, so a truncated or shifted copy would not
        // compare equal.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val file = File.createTempFile("photo", ".png").apply { writeBytes(bytes); deleteOnExit() }
        val upload = api.presignMediaUpload(file.name, "image/png", "image").getOrThrow()
        api.uploadPresignedFile(upload, file, "image/png").getOrThrow()
        val message = api.sendMediaMessage(chat.id, "", "image", upload.path, "image/png").getOrThrow()
        // Fetches mediaUrl with the API's own OkHttp client and compares the served bytes with the
        // uploaded ones.
        val served = api.client.newCall(Request.Builder().url(message.mediaUrl!!).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }

    @Test
    fun sentMessageIsPushedToTheSendersSocket() = runBlocking {
        signIn("5550104")
        val chat = api.startChat(self = true).getOrThrow()
        val events = LinkedBlockingQueue<String>()
        // Both callbacks feed one queue. A connect adds the string "connected", and each event
        // adds its raw JSON text, so poll order matches arrival order.
        val realtime = KrewRealtime(session, onRefresh = {}, onConnected = { events.add("connected") }, onEvent = { events.add(it) })
        realtime.connect()
        // Each poll waits up to 10 seconds. A null result fails the assertion or, at the JSON
        // parse, the !!.
        assertEquals("connected", events.poll(10, TimeUnit.SECONDS))
        api.sendMessage(chat.id, "over the socket", clientMsgId = "local-2").getOrThrow()
        val event = JSONObject(events.poll(10, TimeUnit.SECONDS)!!)
        realtime.disconnect()
        assertEquals("message.created", event.getString("type"))
        assertEquals(chat.id, event.getString("chatId"))
        // parseMessage must keep the clientMsgId that was sent, so the pushed event can be matched
        // to the sender's local message.
        assertEquals("local-2", api.parseMessage(event).clientMessageId)
    }
}
