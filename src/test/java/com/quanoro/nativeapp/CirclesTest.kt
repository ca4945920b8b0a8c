/*
 * These tests drive MainActivity's circle screens under Robolectric against KrewStub. Each test
 * checks that an action done through the UI reaches StoryCircleRoutes or ChatRoutes, and that the
 * other circle member can see the result. Setup resets KrewStub, registers users ua (Ann) and ub
 * (Ben), opens a chat between them as ua, and writes a "Hikers" circle with both members straight
 * into the route state. inCircle switches the shared session to one user and opens that circle's
 * feed. Tests then click views addressed by string keys such as "post:<id>", and wait with until
 * on server lists that are read under the routes' monitors.
 */
package com.quanoro.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.ChatRoutes
import com.quanoro.stub.KrewStub
import com.quanoro.stub.StoryCircleRoutes
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class CirclesTest {
    /**
     * A lazy reference to KrewTestSupport's shared session. Every KrewApi built in this class is
     * given this session, so the token set here decides which user each call acts as.
     */
    private val session by lazy { KrewTestSupport.session }
    private lateinit var chatId: String
    private lateinit var circleId: String

    @Before
    fun twoFriendsInOneCircle() {
        KrewStub.start().reset()
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        session.token = "tua"
        chatId = runBlocking { KrewApi(session).startChat(userId = "ub").getOrThrow().id }
        // The circle is created in StoryCircleRoutes directly, not through the API, so it already
        // holds both members before any activity starts.
        circleId = StoryCircleRoutes.createCircle("Hikers", "ua", "ub").id
    }

    /**
     * Overwrites the cached account with the given user and clears the cached social JSON, then
     * launches as that user. The second user in a test therefore does not start from the first
     * user's cache. The method returns only after the circle feed shows a non-empty title.
     */
    private fun inCircle(id: String, name: String): MainActivity {
        session.cachedAccountJson = JSONObject().put("id", id).put("name", name).toString()
        session.cachedSocialJson = null
        val activity = launchAs(id)
        activity.view<View>("tab:Updates")!!.performClick()
        // The circle row appears only after the Updates tab has loaded its data, so the method
        // waits before clicking it.
        until("the circle on the Updates tab") { activity.view<View>("circle:$circleId") != null }
        activity.view<View>("circle:$circleId")!!.performClick()
        until("the circle feed") { activity.view<TextView>("circleTitle")?.text?.isNotEmpty() == true }
        return activity
    }

    /**
     * Creates a post by ua through the API, not the UI, and returns its id. The token is reset to
     * tua first so the author is ua whatever user the test last acted as.
     */
    private fun postedByAnn(caption: String): String {
        session.token = "tua"
        return runBlocking { KrewApi(session).createPost(caption, circleId).getOrThrow()!!.id }
    }

    /**
     * Looks only inside the most recently shown dialog and returns null when no dialog has been
     * shown.
     */
    private fun inDialog(tag: String): View? = ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag(tag)
    private fun tapInDialog(tag: String) { until(tag) { inDialog(tag) != null }; inDialog(tag)!!.performClick() }
    /**
     * Copies the post JSON while holding the StoryCircleRoutes monitor. The copy is a snapshot, so
     * later server changes do not affect it.
     */
    private fun posts() = synchronized(StoryCircleRoutes) { StoryCircleRoutes.posts.map { it.json } }
    /**
     * Clicking pickMedia must come first, because that click starts the picker activity that
     * nextStartedActivityForResult returns. A 4×4 PNG is then written to the cache directory, and
     * its file URI is sent back with RESULT_OK as the pick result.
     */
    private fun MainActivity.pickPhoto() {
        view<View>("pickMedia")!!.performClick()
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "peak.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val pick = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }
    private fun comments() = synchronized(StoryCircleRoutes) { StoryCircleRoutes.comments.map { it.json } }

    @Test
    fun aTextPostAndAnImagePostByAAppearInBsFeed() {
        val ann = inCircle("ua", "Ann")
        ann.view<View>("newPost")!!.performClick()
        ann.view<EditText>("caption")!!.setText("Trail today")
        ann.view<View>("share")!!.performClick()
        until("the text post on the server") { posts().any { it.getString("caption") == "Trail today" } }
        // The newPost button appearing again marks the return from the composer to the feed, so
        // the second post can be started.
        until("back on the feed") { ann.view<View>("newPost") != null }
        ann.view<View>("newPost")!!.performClick()
        ann.pickPhoto()
        ann.view<View>("share")!!.performClick()
        // The image post is recognised by a mediaUrl that starts with https, since the text post
        // has none.
        until("the image post on the server") { posts().any { it.optString("mediaUrl").startsWith("https://") } }
        // Destructures the first two entries as image then text. This relies on
        // StoryCircleRoutes.posts listing the newer image post first.
        val (image, text) = posts()

        val ben = inCircle("ub", "Ben")
        until("both posts in Ben's feed") { ben.view<View>("postMedia:${image.getString("id")}") != null && ben.view<View>("postCaption:${text.getString("id")}") != null }
    }

    @Test
    fun anImagePostTheServerCannotTakeIsMarkedFailed() {
        val ann = inCircle("ua", "Ann")
        ann.view<View>("newPost")!!.performClick()
        ann.pickPhoto()
        KrewStub.online = false
        ann.view<View>("share")!!.performClick()
        until("the post marked failed") { ann.circlePostCache[circleId].orEmpty().singleOrNull()?.uploadStatus == "failed" }
    }

    @Test
    fun bsCommentAndAReplyToItShowForA() {
        val postId = postedByAnn("Summit!")
        val ben = inCircle("ub", "Ben")
        ben.view<View>("comments:$postId")!!.performClick()
        until("the comments sheet") { inDialog("commentInput") != null }
        (inDialog("commentInput") as EditText).setText("Congrats")
        tapInDialog("commentSend")
        until("Ben's comment on the server") { comments().any { it.getString("body") == "Congrats" } }
        // single() holds because at this point ub's comment is the only comment on the server.
        val commentId = comments().single().getString("id")
        // Closes ub's screen before ua's screen is launched.
        ben.finish()

        val ann = inCircle("ua", "Ann")
        ann.view<View>("comments:$postId")!!.performClick()
        // Tapping reply on ub's comment makes the next send a reply. The reply is then found on
        // the server by its parentId equal to that comment's id.
        tapInDialog("reply:$commentId")
        (inDialog("commentInput") as EditText).setText("Thanks")
        tapInDialog("commentSend")
        until("the reply under Ben's comment") { comments().any { it.optString("parentId") == commentId } }
        val replyId = comments().first { it.optString("parentId") == commentId }.getString("id")
        until("both in Ann's sheet") { inDialog("comment:$commentId") != null && inDialog("comment:$replyId") != null }
    }

    @Test
    fun renamingTheCircleReachesB() {
        val ann = inCircle("ua", "Ann")
        ann.view<View>("circleTitle")!!.performClick()
        ann.view<EditText>("circleNameInput")!!.setText("Mountain hikers")
        ann.view<View>("renameCircle")!!.performClick()
        // Waits on the server's circle record, not the UI, so ub is launched only after the rename
        // has been stored.
        until("the new name on the server") { StoryCircleRoutes.circles[circleId]!!.name == "Mountain hikers" }
        val ben = inCircle("ub", "Ben")
        // Read right after inCircle, which returns once the title is non-empty. This is therefore
        // the first title ub sees.
        assertEquals("Mountain hikers", ben.view<TextView>("circleTitle")!!.text.toString())
    }

    @Test
    fun forwardingAPostToAChatDeliversItThere() {
        val postId = postedByAnn("Look at this view")
        val ann = inCircle("ua", "Ann")
        until("the post") { ann.view<View>("forward:$postId") != null }
        ann.view<View>("forward:$postId")!!.performClick()
        tapInDialog("forwardChat:$chatId")
        // Finds the chat message that carries the forwarded postId, reading ChatRoutes under its
        // monitor. The message's text must equal the post caption.
        val delivered = { synchronized(ChatRoutes) { ChatRoutes.chats[chatId]!!.messages.map { it.json }.firstOrNull { it.optString("postId") == postId } } }
        until("the post in the chat") { delivered() != null }
        assertEquals("Look at this view", delivered()!!.getString("text"))
    }

    @Test
    fun deletingAPostRemovesIt() {
        val postId = postedByAnn("Wrong photo")
        val ann = inCircle("ua", "Ann")
        until("the post") { ann.view<View>("deletePost:$postId") != null }
        ann.view<View>("deletePost:$postId")!!.performClick()
        // Delete asks for confirmation first. The positive button of the latest alert dialog
        // confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the post gone from the server") { posts().isEmpty() }
        until("the post gone from the feed") { ann.view<View>("post:$postId") == null }
    }

    @Test
    fun leavingTheCircleRemovesItFromAsList() {
        val ann = inCircle("ua", "Ann")
        ann.view<View>("circleTitle")!!.performClick()
        ann.view<View>("leaveCircle")!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until ua is removed from the circle's memberIds on the server. Only then is the UI
        // checked, which must be back on the Updates tab with the circle row gone.
        until("Ann out of the circle") { "ua" !in StoryCircleRoutes.circles[circleId]!!.memberIds }
        until("the circle gone from Ann's Updates tab") { ann.view<View>("tab:Updates") != null && ann.view<View>("circle:$circleId") == null }
    }

    @Test
    fun anEmptyPostIsNotSent() {
        val ann = inCircle("ua", "Ann")
        ann.view<View>("newPost")!!.performClick()
        ann.view<EditText>("caption")!!.setText("   ")
        ann.view<View>("share")!!.performClick()
        assertEquals("Write something or add a photo", ShadowToast.getTextOfLatestToast())
        assertTrue(posts().isEmpty())
        assertTrue(ann.view<View>("share")!!.isEnabled)
    }
}
