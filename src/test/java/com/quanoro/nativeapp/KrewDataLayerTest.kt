/*
 * These tests cover ChatRoutes' client side, the repositories, the recovery and upload workers,
 * realtime reconnection, the live-location service and KrewMediaCache, all against KrewStub.
 * @Config sets a plain Application, so KrewApplication's own startup does not run and each test
 * builds what it needs. Workers are constructed directly with workerParameters and run inside
 * pumping. until polls a condition for up to 15 seconds, running main-looper tasks between checks.
 * Users are switched as in KrewApiTest, by swapping the token and activeProfileId on one session.
 */
package com.quanoro.nativeapp

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.quanoro.nativeapp.KrewTestSupport.pumping
import com.quanoro.nativeapp.KrewTestSupport.workerParameters
import com.quanoro.stub.KrewStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KrewDataLayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val session = KrewSession(context)
    private val api by lazy { KrewApi(session) }

    @Before
    fun startStandIn() {
        KrewStub.start()
        KrewStub.reset()
    }

    private fun signIn(phone: String): String = runBlocking {
        val console = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try { api.sendOtp(phone, "+1").getOrThrow() } finally { System.setOut(console) }
        api.verifyOtp(phone, "+1", Regex("code is (\\d{6})").find(printed.toString())!!.groupValues[1]).getOrThrow()
        api.updateAccountName("User $phone").getOrThrow()
        session.token!!
    }

    /**
     * Each round idles the main looper so posted main-thread work can run, then sleeps 20 ms.
     * After the deadline the condition is checked once more so a failure is reported. For example,
     * a condition that turns true on the third check returns after about 40 ms.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(condition())
    }

    /**
     * Every element must be an object, because getJSONObject throws on any other kind of value.
     */
    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
    /**
     * Looks up a message in the local store by its clientMessageId. Returns null when the store
     * has no such message for that chat.
     */
    private fun storedMessage(chatId: String, clientId: String) = api.localStore.loadMessagesJson(chatId).objects().firstOrNull { it.optString("clientMessageId") == clientId }

    @Test
    fun textThroughChatRepositoryEndsSentOrFailed() {
        signIn("5550201")
        val chat = runBlocking { api.startChat(self = true).getOrThrow() }
        val repository = ChatRepository(api)
        // The returned local message's id is the clientMessageId under which it is stored, which
        // is what storedMessage matches on.
        val sent = repository.sendText(chat, chat.messages, "hello", null)
        until { storedMessage(chat.id, sent.id)?.optString("status") == "sent" }
        KrewStub.online = false
        // Passes the repository's current snapshot messages so the list includes the first
        // message. Because the server is offline, this send must end as "failed".
        val failed = repository.sendText(chat, repository.getChatSnapshot(chat.id)!!.messages, "lost", null)
        until { storedMessage(chat.id, failed.id)?.optString("status") == "failed" }
    }

    @Test
    fun deletingAMessageKeepsTheChatsUnreadCount() {
        val friendToken = signIn("5550209")
        val myToken = signIn("5550210")
        val myProfile = session.activeProfileId
        val chat = runBlocking { api.startChat(phone = "5550209", dialCode = "+1").getOrThrow() }
        val repository = ChatRepository(api)
        val mine = repository.sendText(chat, chat.messages, "hello", null)
        until { storedMessage(chat.id, mine.id)?.optString("status") == "sent" }
        session.token = friendToken
        session.activeProfileId = null
        // Two replies from the friend, which give the unread count of 2 checked below.
        runBlocking { repeat(2) { api.sendMessage(chat.id, "reply $it").getOrThrow() } }
        session.token = myToken
        session.activeProfileId = myProfile
        // Run as the owner again. loadSocial stores the friend's replies, and the repository
        // snapshot then reflects them.
        runBlocking { api.loadSocial().getOrThrow() }
        assertEquals(2, repository.getChatSnapshot(chat.id)!!.unread)
        var emitted: KrewChat? = null
        repository.addListener { emitted = it.chat }
        // Removes only the owner's message. The chat the listener receives must still count the
        // friend's 2 unread replies.
        repository.removeMessages(chat.id, setOf(mine.id))
        assertEquals(2, emitted!!.unread)
    }

    @Test
    fun mediaUploadWorkerSendsTheFile() {
        signIn("5550202")
        val chat = runBlocking { api.startChat(self = true).getOrThrow() }
        // runCatching lets this run even if WorkManager was already initialized in this process,
        // since a second initialize throws. The executor runs work inline.
        runCatching { WorkManager.initialize(context, Configuration.Builder().setExecutor { it.run() }.setTaskExecutor(Executors.newSingleThreadExecutor()).build()) }
        val bytes = ByteArray(50_000) { (it % 241).toByte() }
        val file = File(context.cacheDir, "photo.png").apply { writeBytes(bytes) }
        // The id of the enqueued work is used to build workerParameters, so the worker that runs
        // directly next is tied to that enqueued request.
        val id = pumping {
            KrewMediaUploadWorker.enqueue(context, file, null, chat.id, "a photo", "image", "image/png", null, "local-media-1",
                session.activeProfileId.orEmpty(), api.cachedAccountProfile()!!.id)
        }
        assertTrue(pumping { KrewMediaUploadWorker(context, workerParameters(id)).doWork() } is androidx.work.ListenableWorker.Result.Success)
        // The uploaded file must arrive as the chat's single message, carrying the clientMessageId
        // that was enqueued.
        val message = runBlocking { api.loadSocial().getOrThrow() }.chats.single { it.id == chat.id }.messages.single()
        assertEquals("local-media-1", message.clientMessageId)
        val served = api.client.newCall(okhttp3.Request.Builder().url(message.mediaUrl!!).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }

    @Test
    fun recoveryWorkerPullsMessagesSentWhileAway() {
        val friendToken = signIn("5550203")
        val myToken = signIn("5550204")
        val myProfile = session.activeProfileId
        val chat = runBlocking { api.startChat(phone = "5550203", dialCode = "+1").getOrThrow() }
        session.token = friendToken
        session.activeProfileId = null
        // The friend sends while the owner's session is switched away, so the owner's local store
        // has not seen the message. The assertNull below confirms this before the recovery worker
        // runs.
        runBlocking { api.sendMessage(chat.id, "while you were away", clientMsgId = "local-away").getOrThrow() }
        session.token = myToken
        session.activeProfileId = myProfile
        assertNull(storedMessage(chat.id, "local-away"))
        val result = pumping { KrewMessageRecoveryWorker(context, workerParameters()).doWork() }
        assertTrue(result is androidx.work.ListenableWorker.Result.Success)
        assertEquals("while you were away", storedMessage(chat.id, "local-away")!!.getString("text"))
    }

    @Test
    fun realtimeHandsOnPushedMessagesAndReconnects() {
        signIn("5550205")
        val chat = runBlocking { api.startChat(self = true).getOrThrow() }
        val events = LinkedBlockingQueue<String>()
        val realtime = KrewRealtime(session, onRefresh = {}, onConnected = { events.add("connected") }, onEvent = { events.add(JSONObject(it).getString("type")) })
        realtime.connect()
        assertEquals("connected", events.poll(10, TimeUnit.SECONDS))
        // Closes the sockets on the KrewStub side so KrewRealtime must reconnect by itself.
        KrewStub.dropSockets()
        var event: String? = null
        // Up to 40 rounds, each advancing the main looper by 500 ms and then polling for 100 ms.
        // The reconnect must therefore be seen within 20 seconds of looper time.
        for (i in 0 until 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            event = events.poll(100, TimeUnit.MILLISECONDS) ?: continue
            break
        }
        assertEquals("connected", event)
        // Waits until KrewStub reports this account as connected before sending, so the push goes
        // over the new socket.
        until { KrewStub.connected(KrewStub.account(session.token)!!.id) }
        runBlocking { api.sendMessage(chat.id, "after the drop", clientMsgId = "local-3").getOrThrow() }
        assertEquals("message.created", events.poll(10, TimeUnit.SECONDS))
        realtime.disconnect()
    }

    @Test
    fun storySavedOfflineUploadsWhenTheServerIsBack() {
        signIn("5550206")
        val repository = StoryRepository(api)
        KrewStub.online = false
        repository.createLocalStory(title = "offline story", mediaFile = null, mime = "text/plain", mediaType = null,
            visibilityType = "all_friends", audienceUserIds = emptyList(), color = "#224466")
        // Waits until the offline attempt has no HTTP call still running while the story stays
        // "uploading". The sleep and assertion that follow check that the story still has not left
        // that state.
        until { api.cachedStories().single().uploadStatus == "uploading" && api.client.dispatcher.runningCallsCount() == 0 }
        Thread.sleep(300)
        assertEquals("uploading", api.cachedStories().single().uploadStatus)
        KrewStub.online = true
        // Once the server is back online, running the recovery worker uploads the stored story,
        // and its status must become "active".
        pumping { KrewMessageRecoveryWorker(context, workerParameters()).doWork() }
        until { api.cachedStories().singleOrNull()?.uploadStatus == "active" }
        assertEquals("offline story", runBlocking { api.loadSocial().getOrThrow() }.stories.single().title)
    }

    @Test
    fun liveLocationServiceSendsUpdatesUntilStopped() {
        signIn("5550208")
        val chat = runBlocking { api.startChat(self = true).getOrThrow() }
        val local = KrewMessage("local-live", true, "", "now", type = "location", latitude = 1.0, longitude = 2.0, clientMessageId = "local-live")
        // Registers a live-location session for the local message on the server; its sessionId is
        // passed to the service below.
        val started = runBlocking { api.startLiveLocation(chat.id, local, 15).getOrThrow() }
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = context.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // expires_at is one minute ahead, so the session does not expire during the test.
        val intent = Intent().putExtra("session_id", started.sessionId).putExtra("expires_at", System.currentTimeMillis() + 60_000)
        val service = Robolectric.buildService(KrewLiveLocationService::class.java, intent).create().startCommand(0, 1)
        // The service has started with fine-location permission granted and GPS enabled. A GPS fix
        // at 52.5, 13.4 must then reach the server's message.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; time = System.currentTimeMillis() })
        val live = { runBlocking { api.loadSocial().getOrThrow() }.chats.single().messages.single() }
        until { live().latitude == 52.5 }
        // Destroying the service must end the session on the server.
        service.destroy()
        until { live().liveLocationStatus == "ended" }
    }

    @Test
    fun mediaCacheServesTheSecondReadFromDisk() {
        signIn("5550207")
        val bytes = ByteArray(10_000) { (it % 13).toByte() }
        val file = File(context.cacheDir, "cached.png").apply { writeBytes(bytes) }
        val upload = runBlocking { api.presignMediaUpload(file.name, "image/png", "image").getOrThrow().also { api.uploadPresignedFile(it, file, "image/png").getOrThrow() } }
        val url = "https://app.example/media/${upload.path}"
        val cache = KrewMediaCache(context)
        val first = cache.resolveOrDownload(url)!!
        KrewStub.online = false
        // The second read happens while offline, so a non-null result with the same file and bytes
        // can only come from the disk copy made by the first read.
        val second = cache.resolveOrDownload(url)!!
        assertEquals(first, second)
        assertArrayEquals(bytes, second.readBytes())
    }
}
