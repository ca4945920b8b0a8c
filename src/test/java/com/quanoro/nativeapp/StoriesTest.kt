/*
 * Checks the story flow across two accounts signed in on one device in turn. ua posts text and
 * image stories; ub sees ua's ring, views the story and replies to it; deletes and offline posts
 * are checked against ChatRoutes on the KrewStub server. Every test starts from a reset server,
 * accounts ua and ub, and a chat between them created through KrewApi with ua's token. onUpdates
 * switches accounts by rewriting the cached account JSON and dropping the cached social data
 * before launching, so each account gets its own MainActivity on the same session. UI steps poll
 * with until for views found by tag, in the activity or in the newest dialog, because server calls
 * complete after the click returns.
 */
package com.quanoro.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.ChatRoutes
import com.quanoro.stub.KrewStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    /**
     * Read once per test; every account switch below rewrites fields of this one session object.
     */
    private val session by lazy { KrewTestSupport.session }
    private lateinit var chatId: String

    @Before
    fun twoFriendsWithAChat() {
        KrewStub.start().reset()
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        session.token = "tua"
        // Created with ua's token, so this is ua's chat with ub; chatId is later used to find ub's
        // story reply and ub's chat-list entry.
        chatId = runBlocking { KrewApi(session).startChat(userId = "ub").getOrThrow().id }
    }

    /** [id] signed in on this device (as sign-in leaves it) with the Updates tab open. */
    private fun onUpdates(id: String, name: String): MainActivity {
        // Clearing cachedSocialJson keeps the previous account's cached social data from being
        // shown for the new one.
        session.cachedAccountJson = JSONObject().put("id", id).put("name", name).toString()
        session.cachedSocialJson = null
        return launchAs(id).also { it.view<View>("tab:Updates")!!.performClick() }
    }

    /**
     * Searches only the newest dialog; returns null when no dialog has been shown or it has no
     * view with this tag.
     */
    private fun inDialog(tag: String): View? = ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag(tag)
    /**
     * Waits for the tagged view first, because the dialog opens only after the preceding click is
     * processed, then clicks it.
     */
    private fun tapInDialog(tag: String) { until(tag) { inDialog(tag) != null }; inDialog(tag)!!.performClick() }
    /**
     * Locks on ChatRoutes while filtering, as the stories list may be changed by the server while
     * the test reads it.
     */
    private fun storiesOf(id: String) = synchronized(ChatRoutes) { ChatRoutes.stories.filter { it.getString("userId") == id } }
    private fun MainActivity.ring(id: String): View? = view("storyRing:$id")

    private fun MainActivity.postTextStory(text: String) {
        // Opens the add-story chooser, picks the text option, fills the caption and shares; the
        // caption becomes the story title checked on the server.
        view<View>("addStory")!!.performClick()
        tapInDialog("storyText")
        view<EditText>("caption")!!.setText(text)
        view<View>("share")!!.performClick()
    }

    private fun postedByApi(id: String, title: String) {
        // Tokens follow the "t" plus id pattern, so "ua" posts with "tua"; the session keeps this
        // token afterwards, and the three-argument callback is ignored.
        session.token = "t$id"
        runBlocking { KrewApi(session).createStory(title, null, "image/jpeg", "all_friends", emptyList(), "#37686B") { _, _, _ -> }.getOrThrow() }
    }

    @Test
    fun aTextAndAnImageStoryByAAppearInBsRings() {
        val ann = onUpdates("ua", "Ann")
        ann.postTextStory("Morning")
        until("the text story on the server") { storiesOf("ua").any { it.getString("title") == "Morning" } }
        // A 4 by 4 PNG in the cache directory serves as the gallery file that gets picked.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "beach.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        ann.view<View>("addStory")!!.performClick()
        tapInDialog("storyGallery")
        // The gallery option must start ACTION_GET_CONTENT for a result; the file URI is then
        // returned as if the user had picked it.
        val pick = shadowOf(ann).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(ann).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        until("the photo composer") { ann.view<View>("previewImage") != null }
        ann.view<View>("share")!!.performClick()
        // Requires an image story with an https mediaUrl, so a story that still points at the
        // local file does not pass.
        until("the image story on the server") { storiesOf("ua").any { it.optString("mediaType") == "image" && it.optString("mediaUrl").startsWith("https://") } }

        val ben = onUpdates("ub", "Ben")
        until("Ann's ring on Ben's Updates tab") { ben.ring("ua") != null }
        // ub's snapshot must hold both of ua's stories, text and image: 2 entries.
        assertEquals(2, ben.fastSocialSnapshot().stories.count { it.userId == "ua" })
        // The story flag must also reach the chat-list entry for the chat made in setup.
        until("Ann's ring on Ben's chat list") { ben.allChats.firstOrNull { it.id == chatId }?.user?.hasStory == true }
    }

    @Test
    fun aSecondStoryFromTheServerIsKeptBesideTheFirst() {
        val ann = onUpdates("ua", "Ann")
        ann.postTextStory("Morning")
        // A set serverStoryId marks the first story as published before the second one is created
        // on the server.
        until("the first story published") { ann.api.cachedStories().any { it.title == "Morning" && it.serverStoryId != null } }
        val second = runBlocking { KrewApi(session).createStory("Evening", null, "image/jpeg", "all_friends", emptyList(), "#37686B") { _, _, _ -> }.getOrThrow()!! }
        // Saving the second server story must add to the cache rather than replace the first, so
        // both titles remain.
        ann.storyRepository.saveServerStory(second)
        assertEquals(setOf("Morning", "Evening"), ann.api.cachedStories().map { it.title }.toSet())
    }

    @Test
    fun bViewingAStoryShowsBInAsViewersSheet() {
        postedByApi("ua", "Lunch")
        val ben = onUpdates("ub", "Ben")
        until("Ann's ring") { ben.ring("ua") != null }
        ben.ring("ua")!!.performClick()
        // The storyReply field appears only once the viewer dialog is showing, so it marks that ub
        // has opened the story.
        until("the story viewer") { inDialog("storyReply") != null }
        // Finished before ua's activity is built on the same session.
        ben.finish()
        val ann = onUpdates("ua", "Ann")
        until("Ann's own ring") { ann.ring("ua") != null }
        ann.ring("ua")!!.performClick()
        // Viewer rows are tagged "viewer:" plus the user id, so viewer:ub is ub's row.
        tapInDialog("storyViewers")
        until("Ben in the viewers sheet") { inDialog("viewer:ub") != null }
    }

    @Test
    fun aReplyReachesTheOwnersChatAsAStoryReply() {
        postedByApi("ua", "Sunset")
        val ben = onUpdates("ub", "Ben")
        until("Ann's ring") { ben.ring("ua") != null }
        ben.ring("ua")!!.performClick()
        until("the reply field") { inDialog("storyReply") != null }
        (inDialog("storyReply") as EditText).setText("Beautiful!")
        tapInDialog("storyReplySend")
        // A lambda rather than a value, so each call rereads the chat's messages under the
        // ChatRoutes lock.
        val reply = { synchronized(ChatRoutes) { ChatRoutes.chats[chatId]!!.messages.map { it.json }.firstOrNull { it.optString("type") == "story_reply" } } }
        until("the story reply in the chat") { reply() != null }
        assertEquals("Beautiful!", reply()!!.getString("text"))
        assertEquals("ub", reply()!!.getString("senderId"))
        // storyCaption must carry the title of the story being answered, here "Sunset".
        assertEquals("Sunset", reply()!!.getJSONObject("storyReply").getString("storyCaption"))
    }

    @Test
    fun deletingAStoryRemovesItForB() {
        postedByApi("ua", "Oops")
        val ann = onUpdates("ua", "Ann")
        until("Ann's ring") { ann.ring("ua") != null }
        ann.ring("ua")!!.performClick()
        tapInDialog("storyDelete")
        // The delete asks for confirmation in an AlertDialog; its positive button performs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the story gone from the server") { storiesOf("ua").isEmpty() }
        until("the ring gone for Ann") { ann.ring("ua") == null }
        val ben = onUpdates("ub", "Ben")
        // An absence cannot be polled for, so the test first waits for ub's social data to load,
        // then idles the main looper so pending UI work runs, and only then checks that no ring is
        // shown.
        until("Ben's social loaded") { ben.memorySocial?.chats?.isNotEmpty() == true }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ben.ring("ua"))
    }

    @Test
    fun aDeleteTheServerRefusesPutsTheStoryBack() {
        postedByApi("ua", "Keep")
        val ann = onUpdates("ua", "Ann")
        until("Ann's ring") { ann.ring("ua") != null }
        ann.ring("ua")!!.performClick()
        tapInDialog("storyDelete")
        // Set after the delete dialog opens and before confirming, so only the delete request
        // meets the offline server.
        KrewStub.online = false
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the failed delete shows "unavailable", the ring must be back and the server must
        // still hold the single story.
        until("the failed delete") { ShadowToast.getTextOfLatestToast() == "unavailable" }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ann.ring("ua"))
        assertEquals(1, storiesOf("ua").size)
    }

    @Test
    fun aStoryPostedWhileTheServerIsDownIsPendingAndPublishedWhenItReturns() {
        val ann = onUpdates("ua", "Ann")
        // Offline before posting, so the story stays local and is marked by the storyPending view.
        KrewStub.online = false
        ann.postTextStory("Offline hello")
        until("the pending story") { ann.view<View>("storyPending") != null }
        assertEquals(0, storiesOf("ua").size)
        KrewStub.online = true
        // Moves the main looper's clock forward by STORY_RETRY_MS so the retry scheduled on that
        // looper runs now that the server is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STORY_RETRY_MS))
        until("the story published") { storiesOf("ua").any { it.getString("title") == "Offline hello" } }
        until("no longer pending") { ann.view<View>("storyPending") == null }
    }
}
