/*
 * Tests the chat list tab on Ann's device against the stub server. Other users' chats and messages
 * are created through KrewApi by switching the shared session's token and profile id. writes()
 * leaves the session on the sender's token and profile, and launchAnn sets the profile id back to
 * pa before launching as ua. rows() forces a layout of the list and collects rows by their "chat:"
 * tags; shown(), row() and badge() build on it, and settled() also waits for the startup server
 * refresh to finish. The tests cover cached-then-server order and unread badges, filters, search,
 * phone chats and invites, pinning and deleting, recovery after a closed socket, and moving a chat
 * to another profile.
 */
package com.quanoro.nativeapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.pumping
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.nativeapp.KrewTestSupport.workerParameters
import com.quanoro.stub.ChatListRoutes
import com.quanoro.stub.ProfileRoutes
import com.quanoro.stub.ChatRoutes
import com.quanoro.stub.KrewStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatsTabTest {
    private val session by lazy { KrewTestSupport.session }

    @Before
    fun startStandIn() {
        KrewStub.start().reset()
        account("ua", "15550100", "Ann"); account("ub", "15550111", "Ben"); account("uc", "15550122", "Cy"); account("ud", "15550133", "Dee")
    }

    /** [from] starts a chat with [to] and sends [texts], through the stand-in and in a profile of its own (this device's cache stays Ann's). */
    private fun writes(from: String, to: String, vararg texts: String): String {
        // Token "t" and profile "p" are followed by the id without its "u": for "ub" that gives
        // token tub and profile pb.
        session.token = "t$from"; session.activeProfileId = "p" + from.removePrefix("u")
        // Starts the chat with `to`, sends each text in order and returns the chat id.
        return runBlocking { KrewApi(session).run { startChat(userId = to).getOrThrow().id.also { id -> texts.forEach { sendMessage(id, it).getOrThrow() } } } }
    }

    private fun launchAnn(): MainActivity {
        session.activeProfileId = "pa"
        return launchAs("ua")
    }

    /** The chat rows the list shows, laid out. */
    private fun MainActivity.rows(): List<View> {
        val list = view<RecyclerView>("chatList")!!
        // A fixed 1080×4000 measure and layout makes the RecyclerView create child views without a
        // window; only rows that fit in that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Only views tagged "chat:" count as rows, so other list items are skipped.
        return (0 until list.childCount).map(list::getChildAt).filter { (it.tag as? String)?.startsWith("chat:") == true }
    }
    private fun MainActivity.shown() = rows().map { (it.tag as String).removePrefix("chat:") }
    private fun MainActivity.row(id: String) = rows().first { it.tag == "chat:$id" }
    /**
     * The unread count, or "" when the badge is hidden.
     */
    private fun MainActivity.badge(id: String) = row(id).findViewWithTag<TextView>("unread:$id").let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    /**
     * Ready when the list order equals the ids and the startup remote refresh is no longer
     * running.
     */
    private fun MainActivity.settled(vararg ids: String) = shown() == ids.toList() && !startupRemoteRefreshInFlight
    private fun <T : View> Dialog.find(tag: String): T? = window!!.decorView.findViewWithTag(tag)

    @Test
    fun theCachedChatsShowAtOnceThenTheServersInOrderWithUnreadCounts() {
        val ben = writes("ub", "ua", "hi Ann")
        session.token = "tua"; session.activeProfileId = "pa"
        // Loading as Ann caches Ben's chat with one unread message; the messages written after
        // this exist only on the server.
        runBlocking { KrewApi(session).loadSocial().getOrThrow() }
        writes("ub", "ua", "are you there?")
        val cy = writes("uc", "ua", "see you at 6")
        // With the stub offline, launch can show only the cache: Ben's chat with badge 1.
        KrewStub.online = false
        val activity = launchAnn()
        until("the cached chat") { activity.shown() == listOf(ben) }
        assertEquals("1", activity.badge(ben))
        KrewStub.online = true
        // Back online, tapping Chats fetches the server's list: Cy's newer chat comes first, and
        // Ben's badge rises to 2.
        activity.view<View>("tab:Chats")!!.performClick()
        until("the server's chats") { activity.shown() == listOf(cy, ben) }
        assertEquals(listOf("1", "2"), listOf(activity.badge(cy), activity.badge(ben)))
    }

    @Test
    fun filtersShowUnreadOrPinnedChats() {
        val ben = writes("ub", "ua", "hi")
        // Ann writes to Dee, so Dee's chat has nothing unread for Ann; the session stays as Ann's,
        // so the pin call below runs as her.
        val dee = writes("ua", "ud", "lunch?")
        runBlocking { KrewApi(session).setChatPinned(dee, true).getOrThrow() }
        val activity = launchAnn()
        // The pinned chat with Dee sorts above Ben's.
        until("both chats") { activity.settled(dee, ben) }
        activity.view<View>("filter:Unread")!!.performClick()
        assertEquals(listOf(ben), activity.shown())
        activity.view<View>("filter:Pinned")!!.performClick()
        assertEquals(listOf(dee), activity.shown())
    }

    @Test
    fun searchFindsChatsByNameAndStartsAChatWithAPhoneNumber() {
        val ben = writes("ub", "ua", "hi")
        val cy = writes("uc", "ua", "hey")
        val activity = launchAnn()
        until("both chats") { activity.settled(cy, ben) }
        activity.view<View>("searchToggle")!!.performClick()
        // "be" matches Ben's chat by name.
        activity.view<EditText>("chatSearch")!!.setText("be")
        assertEquals(listOf(ben), activity.shown())
        // A phone-number query matches no chat, and the phone action starts a chat with Dee
        // (15550133), shows a toast and clears the search.
        activity.view<EditText>("chatSearch")!!.setText("+1 555 0133")
        assertEquals(emptyList<String>(), activity.shown())
        activity.view<View>("phoneSearchAction")!!.performClick()
        until("Dee's chat") { activity.activeChat?.user?.id == "ud" }
        assertEquals("Chat started", ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.view<EditText>("chatSearch")!!.text.toString())
    }

    @Test
    fun aPhoneSearchForAnUnknownNumberOffersAnInvite() {
        val activity = launchAnn()
        activity.view<View>("searchToggle")!!.performClick()
        activity.view<EditText>("chatSearch")!!.setText("+1 555 0999")
        activity.rows()
        activity.view<View>("phoneSearchAction")!!.performClick()
        until("the invite") { ShadowToast.getTextOfLatestToast() == "This number is not on Krew" }
        // An unknown number opens no chat; instead an SMS invite to the normalised +15550999 is
        // started.
        val invite = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, invite.action)
        assertEquals("smsto:+15550999", invite.dataString)
        assertNull(activity.activeChat)
    }

    @Test
    fun aNewChatByPhoneNumberOpensItOrShowsWhyNot() {
        val activity = launchAnn()
        activity.view<View>("newChat")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.find<EditText>("directPhone")!!.setText("5550999")
        dialog.find<View>("directStart")!!.performClick()
        // The number 5550999 is unknown, so the error shows in the dialog and the dialog stays
        // open.
        until("the error") { dialog.find<TextView>("directError")!!.visibility == View.VISIBLE }
        assertEquals("This number is not on Krew", dialog.find<TextView>("directError")!!.text.toString())
        // The same number with a space still resolves to Dee; the dialog closes and Chats is
        // remembered as the tab to return to.
        dialog.find<EditText>("directPhone")!!.setText("555 0133")
        dialog.find<View>("directStart")!!.performClick()
        until("Dee's chat") { activity.activeChat?.user?.id == "ud" }
        assertFalse(dialog.isShowing)
        assertEquals("Chats", activity.pendingChatReturnTab)
    }

    @Test
    fun selectedChatsArePinnedAndDeletedOnTheServerAndInTheList() {
        val ben = writes("ub", "ua", "hi")
        val cy = writes("uc", "ua", "hey")
        val activity = launchAnn()
        until("both chats") { activity.settled(cy, ben) }
        // A long press starts selection mode and shows the selection bar.
        activity.row(ben).performLongClick()
        assertEquals(View.VISIBLE, activity.view<View>("selectionBar")!!.visibility)
        activity.view<View>("pinLabel")!!.performClick()
        // The pin shows both in the list order and in the server's pin order for ua.
        until("Ben's chat pinned first") { activity.shown() == listOf(ben, cy) && ChatListRoutes.pinOrder("ua", ben) == 0 }
        activity.row(cy).performLongClick()
        activity.view<View>("deleteSelection")!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("Cy's chat deleted") { activity.shown() == listOf(ben) && ShadowToast.getTextOfLatestToast() == "Deleted 1 chat" }
        // Deleting removes the chat only from Ann's list and cache; Cy still lists it.
        assertFalse(ChatListRoutes.listed("ua", ChatRoutes.chats.getValue(cy)))
        assertTrue(ChatListRoutes.listed("uc", ChatRoutes.chats.getValue(cy)))
        assertNull(activity.api.cachedChat(cy))
    }

    @Test
    fun aMessageSentWhileTheSocketIsClosedReachesTheListOnceTheRecoveryWorkerRan() {
        val ben = writes("ub", "ua", "hi")
        val activity = launchAnn()
        until("the chat and the socket") { activity.settled(ben) && KrewStub.connected("ua") }
        // Ann's realtime socket is closed, so Ben's next message reaches her by no frame.
        activity.sharedRealtimeProvider.get().disconnect()
        until("the socket closed") { !KrewStub.connected("ua") }
        // Ben posts the message with his token while Ann has no socket.
        stubCall("tub", "/chats/$ben/messages", JSONObject().put("text", "are you there?"))
        // The recovery worker's doWork runs directly with test worker parameters.
        pumping { KrewMessageRecoveryWorker(activity, workerParameters()).doWork() }
        // Badge 2 shows the worker brought the missed message into the list.
        until("Ben's second message in the list") { activity.badge(ben) == "2" }
    }

    @Test
    fun movingAChatNeedsTheMainPasscodeAndTakesItToTheOtherProfile() {
        val ben = writes("ub", "ua", "hi")
        // Ann's main passcode is 2468, and she has one space, ps-work named Work, with a passcode
        // of its own.
        ProfileRoutes.mainPasscodes["ua"] = "2468"
        ProfileRoutes.spaces["ua"] = mutableListOf(ProfileRoutes.Space(JSONObject().put("id", "ps-work").put("name", "Work").put("type", "space").put("hasPasscode", true), "1357"))
        val activity = launchAnn()
        until("the chat") { activity.settled(ben) }
        activity.row(ben).performLongClick()
        activity.view<View>("moveSelection")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fun enter(code: String) { dialog.find<EditText>("mainPasscode")!!.setText(code); dialog.find<View>("passcodeContinue")!!.performClick() }
        // A wrong main passcode is refused: the chat stays listed, and the server gives it no
        // profile for ua.
        enter("1111")
        until("the refusal") { dialog.find<TextView>("passcodeError")?.text?.toString() == "Wrong main profile passcode." }
        assertEquals(listOf(ben), activity.shown())
        assertNull(ChatRoutes.chats.getValue(ben).profiles["ua"])
        // The correct main passcode reveals the move targets.
        enter("2468")
        until("the other profile") { dialog.find<View>("moveTarget:ps-work") != null }
        dialog.find<View>("moveTarget:ps-work")!!.performClick()
        // The server maps the chat to ps-work for ua; afterwards the main list is empty and the
        // cache for ps-work holds the chat.
        until("the move") { ChatRoutes.chats.getValue(ben).profiles["ua"] == "ps-work" && ShadowToast.getTextOfLatestToast() == "Moved to Work" }
        assertEquals(emptyList<String>(), activity.shown())
        assertEquals(listOf(ben), activity.api.cachedChatsForProfile("ps-work").map { it.id })
    }
}
