/*
 * Tests the chat screen from Ann's side while Ben acts as a second client. His HTTP calls go
 * straight to the stub with his bearer token, and his websocket records the realtime frames he
 * receives in benEvents. setUp resets the stub, creates Ann, Ben and Cleo, and has Ben start the
 * chat with Ann. openChat then launches Ann's activity and waits until the screen lists exactly as
 * many messages as the server holds. Each test acts through views found by tag and checks the
 * result both in ChatRoutes, read under its lock, and on screen.
 */
package com.quanoro.nativeapp

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.ChatRoutes
import com.quanoro.stub.KrewStub
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Ann uses the app; Ben acts through the stand-in's HTTP routes and his own websocket. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * One lazily built client is shared by Ben's HTTP calls and his socket.
     */
    private val http by lazy { OkHttpClient() }
    /**
     * A copy-on-write list, because OkHttp's socket thread appends to it while test polls read it.
     */
    private val benEvents = CopyOnWriteArrayList<JSONObject>()
    private lateinit var chatId: String

    @Before
    fun setUp() {
        KrewStub.start().reset()
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        account("uc", "15550177", "Cleo")
        chatId = ben("POST", "/chats/start", JSONObject().put("userId", "ua")).getJSONObject("chat").getString("id")
    }

    /**
     * Calls API_URL plus the path with the given token, which is Ben's unless another is passed. A
     * POST without a body sends {}, since OkHttp requires a body for POST, while other methods
     * send none. The reply must parse as a JSON object or the call throws.
     */
    private fun ben(method: String, path: String, body: JSONObject? = null, token: String = "tub"): JSONObject {
        val request = Request.Builder().url(BuildConfig.API_URL + path).header("Authorization", "Bearer $token")
            .method(method, (body ?: JSONObject().takeIf { method == "POST" })?.toString()?.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /**
     * Returns the server id of Ben's new message, for checks such as replyTo.
     */
    private fun benSays(text: String): String = ben("POST", "/chats/$chatId/messages", JSONObject().put("text", text)).getJSONObject("message").getString("id")

    /**
     * Returns only after the stub sees Ben connected, so frames sent after this reach benEvents.
     */
    private fun benSocket(): WebSocket = http.newWebSocket(Request.Builder().url("wss://chat-service.example/ws?token=tub").build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { benEvents += JSONObject(text) }
    }).also { until("Ben's socket") { KrewStub.connected("ub") } }

    /**
     * Copies each message's JSON inside the lock, so callers can read the copies without holding
     * it.
     */
    private fun serverMessages() = synchronized(ChatRoutes) { ChatRoutes.chats.getValue(chatId).messages.map { JSONObject(it.json.toString()) } }

    /** Ann signed in, her chat with Ben open with the server's messages. */
    private fun openChat(): MainActivity {
        // A cached account with Ann's id and name marks the device as hers before launch.
        KrewTestSupport.session.cachedAccountJson = JSONObject().put("id", "ua").put("name", "Ann").toString()
        val activity = launchAs("ua")
        until("the chat and the socket") { KrewStub.connected("ua") && activity.allChats.any { it.id == chatId } }
        activity.showChat(activity.allChats.first { it.id == chatId })
        // Both the message list and the adapter must match the server's count, so the test acts
        // only after messages are rendered; the server count is read again on each poll.
        until("the server's messages") { activity.activeChatMessages?.size == serverMessages().size && activity.messageAdapter?.itemCount == serverMessages().size }
        return activity
    }

    private fun MainActivity.type(text: String) {
        // Fills the input and presses Send, as Ann would.
        view<EditText>("chatInput")!!.setText(text)
        view<View>("send")!!.performClick()
    }

    private fun MainActivity.longPress(text: String) {
        // A message bubble is tagged "msg:" followed by its text, so it is found by text.
        until("the bubble $text") { view<View>("msg:$text") != null }
        view<View>("msg:$text")!!.performLongClick()
    }

    private fun tapInDialog(tag: String) = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>(tag)!!.performClick()

    @Test
    fun aSentTextReachesBenAndShowsSeenOnceHeReadsIt() {
        benSocket()
        val activity = openChat()
        activity.type("hello Ben")
        // The message shows locally at once, before any server reply.
        assertEquals("hello Ben", activity.activeChatMessages!!.last().text)
        until("Ben's realtime copy") { benEvents.any { it.optString("type") == "message.created" && it.getJSONObject("message").optString("text") == "hello Ben" } }
        // Sent, and its id no longer starts with "local-", so the local row has been replaced by
        // the server's copy.
        until("sent") { activity.activeChatMessages!!.last().status == "sent" && !activity.activeChatMessages!!.last().id.startsWith("local-") }
        // Ben marks the chat read through the route, which turns Ann's message to seen.
        ben("POST", "/chats/$chatId/read")
        until("seen") { activity.activeChatMessages!!.last().status == "seen" }
        activity.view<View>("chatBack")!!.performClick()
        assertEquals("Chats", activity.currentTab)
        assertNull(activity.activeChat)
        // Leaving the chat also clears the active chat in the shared realtime provider.
        assertNull(activity.sharedRealtimeProvider.get().debugActiveChatId())
    }

    @Test
    fun anEmptyInputSendsNothing() {
        val activity = openChat()
        // Input that is only whitespace adds nothing locally, and 300 ms later the server still
        // holds no messages.
        activity.type("   ")
        assertTrue(activity.activeChatMessages!!.isEmpty())
        Thread.sleep(300)
        assertTrue(serverMessages().isEmpty())
    }

    @Test
    fun bensMessageAndTypingArriveThroughRealtimeAndAreRead() {
        val socket = benSocket()
        val activity = openChat()
        // Ben's typing frame goes through his socket and shows as "typing…" in Ann's header.
        socket.send(JSONObject().put("type", "typing.started").put("chatId", chatId).put("typing", true).toString())
        until("Ben typing") { activity.view<TextView>("chatStatus")!!.text == "typing…" }
        benSays("are you there?")
        until("Ben's message") { activity.activeChatMessages!!.any { it.text == "are you there?" } }
        // Having the chat open while Ben's message arrives marks it read by ua on the server.
        until("read by Ann") { synchronized(ChatRoutes) { ChatRoutes.chats.getValue(chatId).messages.single().readBy.contains("ua") } }
        // Typing a single character sends Ben a typing.started frame carrying Ann's userId.
        activity.view<EditText>("chatInput")!!.setText("y")
        until("Ann typing at Ben") { benEvents.any { it.optString("type") == "typing.started" && it.optString("userId") == "ua" } }
    }

    @Test
    fun aReplyCarriesItsQuotedMessage() {
        val asked = benSays("lunch?")
        val activity = openChat()
        activity.longPress("lunch?")
        tapInDialog("action:Reply")
        assertEquals(View.VISIBLE, activity.view<View>("replyBar")!!.visibility)
        activity.type("sure")
        until("the reply on the server") { serverMessages().any { it.optString("text") == "sure" } }
        // The reply stored on the server quotes Ben's message by its id.
        assertEquals(asked, serverMessages().last().getJSONObject("replyTo").getString("id"))
        until("the quote on screen") { activity.activeChatMessages!!.last().replyTo?.text == "lunch?" }
    }

    @Test
    fun aReactionForwardAndDeleteForEveryoneReachTheServer() {
        // The helper is called with Ann's token, so Ann starts a chat with Cleo that serves as the
        // forward target.
        val other = ben("POST", "/chats/start", JSONObject().put("userId", "uc"), token = "tua").getJSONObject("chat").getString("id")
        benSays("nice photo")
        val activity = openChat()
        activity.longPress("nice photo")
        tapInDialog("react:👍")
        // Reactions are keyed by user id, so Ann's thumbs-up is stored under ua.
        until("the reaction") { synchronized(ChatRoutes) { ChatRoutes.chats.getValue(chatId).messages[0].reactions["ua"] == "👍" } }
        until("the reaction on screen") { activity.activeChatMessages!![0].reactions.isNotEmpty() }
        activity.longPress("nice photo")
        tapInDialog("action:Reactions")
        // The reactions dialog lists who reacted by display name.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("reaction:Ann") != null)
        activity.longPress("nice photo")
        tapInDialog("action:Forward")
        tapInDialog("forward:Cleo")
        // The messages are copied under the lock and searched afterwards, for the forwarded flag
        // and text in Cleo's chat.
        until("the forward") { synchronized(ChatRoutes) { ChatRoutes.chats.getValue(other).messages.toList() }.any { it.json.optString("text") == "nice photo" && it.json.optBoolean("forwarded") } }
        activity.type("oops")
        // The test waits for "sent" so that the delete acts on a message the server knows.
        until("sent") { serverMessages().any { it.optString("text") == "oops" } && activity.activeChatMessages!!.last().status == "sent" }
        activity.longPress("oops")
        tapInDialog("action:Delete")
        tapInDialog("delete:everyone")
        // Delete for everyone removes the message from the server list, not only from Ann's view.
        until("deleted on the server") { serverMessages().none { it.optString("text") == "oops" } }
        until("gone from the screen") { activity.activeChatMessages!!.none { it.text == "oops" } }
    }

    @Test
    fun editingChangesTheTextOnTheServer() {
        val activity = openChat()
        activity.type("see you at 5")
        until("sent") { activity.activeChatMessages!!.last().status == "sent" }
        activity.longPress("see you at 5")
        tapInDialog("action:Edit")
        // Edit puts the old text back in the input, and the next send edits the message; single()
        // proves no second message was added.
        assertEquals("see you at 5", activity.view<EditText>("chatInput")!!.text.toString())
        activity.type("see you at 6")
        until("edited") { serverMessages().single().let { it.optString("text") == "see you at 6" && it.optBoolean("edited") } }
        until("edited on screen") { activity.activeChatMessages!!.single().text == "see you at 6" }
    }

    @Test
    fun searchStepsThroughTwoMatches() {
        // Four messages; "pizza" appears in the ones at index 0 and 2.
        listOf("pizza tonight?", "no", "pizza tomorrow then", "ok").forEach(::benSays)
        val activity = openChat()
        activity.view<View>("chatSearchToggle")!!.performClick()
        // An uppercase query still finds both lowercase matches, and the search starts on the
        // newest one: 2/2 at index 2. Prev moves to 1/2 at index 0, and Next returns to 2/2.
        activity.view<EditText>("chatSearch")!!.setText("PIZZA")
        val count = activity.view<TextView>("chatSearchCount")!!
        assertEquals("2/2", count.text.toString())
        assertEquals(2, activity.messageAdapter!!.highlightedIndex)
        activity.view<View>("searchPrev")!!.performClick()
        assertEquals("1/2", count.text.toString())
        assertEquals(0, activity.messageAdapter!!.highlightedIndex)
        activity.view<View>("searchNext")!!.performClick()
        assertEquals("2/2", count.text.toString())
    }

    @Test
    fun scrollingUpLoadsTheOlderPage() {
        (1..45).forEach { benSays("old $it") }
        KrewTestSupport.session.cachedAccountJson = JSONObject().put("id", "ua").toString()
        val activity = launchAs("ua")
        until("the chat") { activity.allChats.any { it.id == chatId } }
        activity.showChat(activity.allChats.first { it.id == chatId })
        // The first page holds the newest 30 messages, ending at "old 45".
        until("the latest page") { activity.messageAdapter?.itemCount == 30 && activity.messageAdapter!!.items.last().text == "old 45" }
        val list = activity.view<RecyclerView>("messages")!!
        // The list needs laid-out children before a scroll can move it.
        until("laid out") { list.childCount > 0 }
        // A scroll far upward reaches the top, which loads the older 15 messages; the list then
        // holds 45 and begins with "old 1".
        list.scrollBy(0, -100_000)
        until("the older page") { activity.messageAdapter!!.itemCount == 45 }
        assertEquals("old 1", activity.messageAdapter!!.items.first().text)
    }
}
