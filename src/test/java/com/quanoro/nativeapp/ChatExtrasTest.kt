/*
 * Exercises chat extras from Ann's side of her chat with Ben: media and GIF attachments, current
 * and live location, disappearing messages, chat themes, clearing and blocking. Each test opens
 * the chat through MainActivity, works the attach or chat menus by view tag, and then polls the
 * stub's ChatRoutes state, under its lock, until the change shows there and on screen. setUp
 * resets the stub, creates both accounts and the chat with Ann's session, fakes a validated
 * network, and swaps WorkManager's static instance for one that runs work inline, because uploads
 * are WorkManager jobs tagged krew-media-upload. The local until also advances the main looper,
 * which delayed and debounced UI steps need.
 */
package com.quanoro.nativeapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.ChatRoutes
import com.quanoro.stub.KrewStub
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Ann uses the app in her chat with Ben; what reaches Ben is read from the stand-in's state. */
@RunWith(RobolectricTestRunner::class)
class ChatExtrasTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var chatId: String
    /**
     * Looks the chat up again on every access; read it inside server { } because the stub's
     * threads change it.
     */
    private val chat get() = ChatRoutes.chats.getValue(chatId)
    /** Reads the stand-in's state under its lock (its server threads change it). */
    private fun <T> server(read: () -> T): T = synchronized(ChatRoutes) { read() }

    @Before
    fun setUp() {
        KrewStub.start().reset()
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        // The session is Ann's token plus a cached account with her id and name, so the app
        // launches as Ann.
        val session = KrewTestSupport.session.apply { token = "tua"; cachedAccountJson = JSONObject().put("id", "ua").put("name", "Ann").toString() }
        chatId = runBlocking { KrewApi(session).startChat(userId = "ub").getOrThrow() }.id
        // A validated network, as WorkManager's CONNECTED constraint asks for one.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // A network that is both INTERNET and VALIDATED counts as connected, so constrained upload
        // work is allowed to run.
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The capabilities are attached to the active network, which is the one WorkManager
        // checks.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // WorkManager is a static singleton: a fresh one per test, on this test's application (its files directory).
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        // The executor runs each job inline on the thread that hands it over, while task
        // bookkeeping gets its own single thread.
        runCatching { WorkManager.initialize(context, Configuration.Builder().setExecutor { it.run() }.setTaskExecutor(Executors.newSingleThreadExecutor()).build()) }
    }

    /** Like KrewTestSupport.until, but the main looper's clock moves too (delays, debounces). */
    private fun until(what: String, done: () -> Boolean) {
        // Gives the condition 20 seconds of real time; after that, check throws an
        // IllegalStateException naming what was awaited.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round advances the looper by 100 ms of virtual time and then sleeps 20 ms of
            // real time, so the stub's HTTP threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
        }
    }

    /**
     * Summarises each upload job as "STATE error", with the error taken from the job's output
     * data.
     */
    private fun uploads() = WorkManager.getInstance(context).getWorkInfosByTag("krew-media-upload").get().map { "${it.state} ${it.outputData.getString("error")}" }

    /**
     * A timeout message is extended with those summaries, so a failed wait shows whether the
     * upload failed, is still queued or is blocked.
     */
    private fun untilUploaded(what: String, done: () -> Boolean) =
        try { until(what, done) } catch (e: IllegalStateException) { throw IllegalStateException("${e.message}; uploads ${uploads()}") }

    private fun openChat(): MainActivity {
        val activity = launchAs("ua")
        until("the chat") { KrewStub.connected("ua") && activity.allChats.any { it.id == chatId } }
        activity.showChat(activity.allChats.first { it.id == chatId })
        // chatInput only exists once the chat screen has been built.
        until("the chat screen") { activity.view<View>("chatInput") != null }
        return activity
    }

    /**
     * Clicks the view with this tag in the most recent dialog; the !! fails the test if the tag is
     * missing.
     */
    private fun tap(tag: String) = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>(tag)!!.performClick()

    /**
     * The first tag is clicked on the activity and each later tag in the then-latest dialog. For
     * example, menu("attach", "attach:Location", "location:current") opens the attach menu, then
     * Location, then current.
     */
    private fun MainActivity.menu(vararg tags: String) {
        view<View>(tags[0])!!.performClick()
        tags.drop(1).forEach(::tap)
    }

    /**
     * Writes a blank 40×30 RGB PNG into the cache directory and returns its file Uri, for picker
     * answers.
     */
    private fun png(name: String): Uri = File(context.cacheDir, name).also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.let(Uri::fromFile)

    private fun MainActivity.answerPicker(uri: Uri) {
        // Takes the intent the activity started for a result and answers it with RESULT_OK and the
        // Uri as data, as a picker app would.
        val picker = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aPickedImageReachesBenAsMediaAndOpensInTheViewer() {
        val activity = openChat()
        activity.menu("attach", "attach:Photo or video")
        activity.answerPicker(png("beach.png"))
        // A visible attachment chip means the picked image is staged before Send is pressed.
        until("the chosen attachment") { activity.view<View>("attachmentChip")!!.visibility == View.VISIBLE }
        activity.view<View>("send")!!.performClick()
        untilUploaded("the image on the server") { server { chat.messages.any { it.json.optString("type") == "image" && it.json.optString("mediaUrl").startsWith("https://") } } }
        // Exactly one message on screen, already sent and pointing at the remote URL, so the local
        // draft was replaced and not duplicated.
        until("sent on screen") { activity.activeChatMessages!!.single().let { it.status == "sent" && it.mediaUrl!!.startsWith("https://") } }
        until("the bubble") { activity.view<View>("msg:image") != null }
        activity.view<View>("msg:image")!!.performClick()
        until("the full image") { activity.view<ImageView>("mediaImage")?.drawable != null }
        activity.view<View>("mediaViewerClose")!!.performClick()
        // Closing the viewer removes its view, and not just hides it.
        assertNull(activity.view<View>("mediaViewer"))
    }

    @Test
    fun aGiphySearchSendsTheChosenGif() {
        val activity = openChat()
        activity.menu("attach", "attach:GIF")
        val tray = ShadowDialog.getLatestDialog().window!!.decorView
        // The stub's trending list includes "Party parrot"; after typing "cat" that item must be
        // gone and cat results present, which shows the search replaced trending.
        until("trending") { tray.findViewWithTag<View>("giphy:Party parrot") != null }
        tray.findViewWithTag<EditText>("giphySearch").setText("cat")
        until("the search") { tray.findViewWithTag<View>("giphy:Party parrot") == null && tray.findViewWithTag<View>("giphy:Dancing cat") != null }
        tray.findViewWithTag<View>("giphy:Happy cat").performClick()
        // The GIF arrives as a gif-type message with a media URL.
        untilUploaded("the GIF on the server") { server { chat.messages.any { it.json.optString("type") == "gif" && it.json.optString("mediaUrl").isNotBlank() } } }
    }

    @Test
    fun currentAndLiveLocationReachBen() {
        // Fine location is granted, GPS is enabled and a fresh last-known fix at 41.39, 2.17 is
        // set, so sharing the current location sends those coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.39; longitude = 2.17; accuracy = 8f; time = System.currentTimeMillis()
        })
        val activity = openChat()
        activity.menu("attach", "attach:Location", "location:current")
        until("the location") { server { chat.messages.any { it.json.optString("locationMode") == "current" && it.json.optDouble("latitude") == 41.39 } } }
        activity.menu("attach", "attach:Location", "location:live15")
        // live15 creates a live-location message whose status on the server is active.
        until("the live session") { server { chat.messages.any { it.json.optString("liveLocationStatus") == "active" } } }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started: android.content.Intent? = null
        // Drains started services until it finds one aimed at KrewLiveLocationService; the other
        // intents it drains are dropped.
        until("the live-location service started") {
            started = generateSequence { app.nextStartedService }.firstOrNull { it.component?.className == KrewLiveLocationService::class.java.name }
            started != null
        }
        // The service is built from the intent the app started, then created and given a start
        // command, so it can receive a fix directly.
        val service = Robolectric.buildService(KrewLiveLocationService::class.java, started).create().startCommand(0, 1).get()
        service.onLocationChanged(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.40; longitude = 2.18; accuracy = 5f })
        until("the live update") { server { chat.messages.any { it.json.optString("locationMode") == "live" && it.json.optDouble("latitude") == 41.40 } } }
        // Both the current-location and live-location messages are shown as sent, so the count is
        // exactly 2.
        until("both on screen") { activity.activeChatMessages!!.count { it.type == "location" && it.status == "sent" } == 2 }
    }

    @Test
    fun disappearingMessagesReachTheServer() {
        val activity = openChat()
        // "24 hours" must become disappearSeconds 86,400 (24 × 3,600), both on the server and on
        // the active chat.
        activity.menu("chatMenu", "menu:Disappearing messages", "disappear:24 hours")
        until("the setting") { server { chat.disappearSeconds == 86_400 && activity.activeChat?.disappearSeconds == 86_400 } }
    }

    @Test
    fun aChatThemeWithAnImageIsStoredAndShown() {
        val activity = openChat()
        // The colour is chosen in the theme dialog, then a wallpaper is picked before Apply is
        // pressed.
        activity.menu("chatMenu", "menu:Chat theme", "themeColor:#0EA5E9")
        tap("themeImage")
        activity.answerPicker(png("wallpaper.png"))
        // The label text starting with "Background" marks the picked image as staged in the
        // dialog.
        until("the staged image") { ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<android.widget.TextView>("themeImageLabel").text.startsWith("Background") }
        tap("themeApply")
        // The server stores both the colour and an uploaded https image URL.
        until("the theme on the server") { server { chat.theme.optString("color") == "#0EA5E9" && chat.theme.optString("imageUrl").startsWith("https://") } }
        // The chat background turns into a BitmapDrawable once the uploaded image has loaded.
        until("the background shown") { activity.view<View>("chatBackground")?.background is BitmapDrawable }
        assertEquals("#0EA5E9", activity.activeChat!!.theme.color)
    }

    @Test
    fun clearingTheChatEmptiesItForAnn() {
        // Sent with Ann's session before the activity opens, so the chat begins with one message.
        runBlocking { KrewApi(KrewTestSupport.session).sendMessage(chatId, "old news").getOrThrow() }
        val activity = openChat()
        until("the message") { activity.activeChatMessages?.size == 1 }
        activity.menu("chatMenu", "menu:Clear chat", "clearConfirm")
        // Clearing hides the message for ua instead of deleting it: it stays on the server, and
        // single() fails if it is gone, while Ann's list is empty.
        until("cleared") { server { chat.messages.single().hiddenFor.contains("ua") && activity.activeChatMessages?.isEmpty() == true } }
    }

    @Test
    fun blockingBenReturnsToTheChatsListedAsBlocked() {
        val activity = openChat()
        activity.menu("chatMenu", "menu:Block Ben", "blockConfirm")
        // After the block the activity returns to the Chats tab with no active chat and no chat
        // input.
        until("the chat list") { activity.currentTab == "Chats" && activity.activeChat == null && activity.view<View>("chatInput") == null }
        // The block shows in the app's cached social data as well as in the UI.
        until("Ben blocked") { activity.api.cachedSocial().blockedUsers.any { it.id == "ub" } }
    }
}
