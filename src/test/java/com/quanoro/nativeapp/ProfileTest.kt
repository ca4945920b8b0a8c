/*
 * Profile tab tests. annOnProfile seeds Ann and Ben, starts their chat through KrewApi, selects
 * the profile space "pa" and launches signed in as Ann on the Profile tab. Each test then drives
 * tagged views and the latest dialog, and checks the stub's ProfileRoutes and AccountRoutes tables
 * or what another account sees. File pickers are answered with Robolectric's receiveResult and a
 * file Uri.
 */
package com.quanoro.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.AccountRoutes
import com.quanoro.stub.KrewStub
import com.quanoro.stub.ProfileRoutes
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val session by lazy { KrewTestSupport.session }
    /**
     * Set only by annOnProfile, so a test must call it before reading chat.
     */
    private lateinit var chat: KrewChat

    @Before
    fun startStandIn() {
        KrewStub.start().reset()
    }

    /** Ann ("ua", main space "pa") with a chat to Ben, signed in on the Profile tab. */
    private fun annOnProfile(): MainActivity {
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        session.token = "tua"
        // The chat is started before launch, while the session belongs to Ann, so it exists in her
        // main space.
        chat = runBlocking { KrewApi(session).startChat(phone = "5550199", dialCode = "+1").getOrThrow() }
        // Sets the active profile before launch, so the activity starts in space "pa".
        session.activeProfileId = "pa"
        return launchAs("ua").apply {
            view<View>("tab:Profile")!!.performClick()
            until("the profile") { view<TextView>("profileName") != null }
        }
    }

    private fun MainActivity.tap(tag: String) = view<View>(tag)!!.performClick()
    /**
     * Searches the latest dialog's views by tag; the result is cast to whatever type the caller
     * asks for.
     */
    private fun <T : View> dialogView(tag: String): T = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag(tag)
    /**
     * Recursively checks whether any TextView in the tree shows exactly the given text.
     */
    private fun View.shows(text: String): Boolean =
        (this is TextView && this.text.toString() == text) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) })

    @Test
    fun editingTheNameAndAvatarShowsOnTheOtherAccountsChat() {
        val activity = annOnProfile()
        activity.tap("profile:Edit")
        activity.tap("editPhoto")
        // Writes a real 16 by 16 PNG into the cache, so the picked file is a decodable image.
        val image = File(activity.cacheDir, "me.png").also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Answers the activity's latest started-for-result intent with RESULT_OK and the file's
        // Uri, as a picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        activity.view<EditText>("editName")!!.setText("Ann Lee")
        activity.tap("saveProfile")
        until("the profile with the new name") { activity.view<TextView>("profileName")?.text?.toString() == "Ann Lee" }
        // Switches the shared session to Ben and clears the profile id, so loadSocial returns
        // Ben's view of the chat.
        session.token = "tub"; session.activeProfileId = null
        val seen = runBlocking { KrewApi(session).loadSocial().getOrThrow() }.chats.single { it.id == chat.id }.user
        assertEquals("Ann Lee", seen.name)
        // The avatar is passed as the assertion message, so a failure shows the URL received; it
        // must be an uploaded avatar from the stub's media path.
        assertTrue(seen.avatar, seen.avatar.startsWith("https://app.example/media/avatar-"))
    }

    @Test
    fun aHighlightIsCreatedRenamedAndDeleted() {
        val activity = annOnProfile()
        activity.tap("profileTab:moments")
        until("the highlights") { activity.view<View>("newHighlight") != null }
        activity.tap("newHighlight")
        dialogView<EditText>("highlightTitle").setText("Trips")
        dialogView<View>("createHighlight").performClick()
        until("the new highlight") { activity.view<View>("highlight:Trips") != null }
        // The rename and delete buttons are found inside the highlight's own row by tag.
        activity.view<View>("highlight:Trips")!!.findViewWithTag<View>("rename").performClick()
        dialogView<EditText>("highlightName").setText("Summer")
        dialogView<View>("applyRename").performClick()
        until("the renamed highlight") { activity.view<View>("highlight:Summer") != null }
        // The server must hold exactly one title, so renaming replaced the highlight rather than
        // adding a second one.
        assertEquals(listOf("Summer"), ProfileRoutes.highlights.map { it.getString("title") })
        activity.view<View>("highlight:Summer")!!.findViewWithTag<View>("delete").performClick()
        // Waits for both the server list and the screen, since either could lag the other.
        until("the highlight to go") { ProfileRoutes.highlights.isEmpty() && activity.view<View>("highlight:Summer") == null }
    }

    @Test
    fun onlyUnlockedAchievementsCanBePinned() {
        val activity = annOnProfile()
        activity.tap("profileTab:achievements")
        until("the achievements") { activity.view<View>("achievement:named") != null }
        // A locked achievement's view is disabled, so it cannot be picked.
        assertFalse(activity.view<View>("achievement:profile_song")!!.isEnabled)
        activity.tap("achievement:named")
        activity.tap("pinAchievements")
        // Pins are stored per profile space, under "pa" here.
        until("the pin on the server") { ProfileRoutes.pinned["pa"] == listOf("named") }
    }

    @Test
    fun aMoodIsSetFromTheProfile() {
        val activity = annOnProfile()
        activity.tap("mood")
        dialogView<EditText>("moodText").setText("At the beach")
        dialogView<View>("emoji:🎧").performClick()
        dialogView<View>("applyMood").performClick()
        // The mood shows as the emoji, a space, then the text.
        until("the mood on the profile") { activity.root.shows("🎧 At the beach") }
    }

    @Test
    fun anUploadedSongBecomesTheProfileMusic() {
        val activity = annOnProfile()
        activity.tap("profile:Music")
        activity.tap("uploadSong")
        // 2048 bytes of a repeating pattern; the title assertion below expects the file's name
        // without its extension.
        val song = File(activity.filesDir, "song.mp3").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(song)))
        until("the uploaded song on the server") { AccountRoutes.music["ua"]?.optString("source") == "upload" }
        assertEquals("song", AccountRoutes.music["ua"]!!.getString("title"))
        assertTrue(AccountRoutes.music["ua"]!!.getString("url").startsWith("https://app.example/media/audio-"))
    }

    @Test
    fun aCatalogueTrackFoundBySearchBecomesTheProfileMusic() {
        val activity = annOnProfile()
        activity.tap("profile:Music")
        activity.view<EditText>("musicQuery")!!.setText("night")
        activity.tap("musicSearch")
        until("the search hit") { activity.view<View>("track:Night Drive") != null }
        // The search for "night" must leave out the other catalogue track.
        assertNull(activity.view<View>("track:Paper Boats"))
        activity.tap("track:Night Drive")
        var preview: ShadowMediaPlayer? = null
        // Every player created reports a 3000 ms duration and a 500 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 500) }
        // ASSERT makes any call in an invalid state fail the test, and the created player's shadow
        // is kept so its state can be read.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); preview = shadow }
        // Two taps before the 500 ms preparation ends; the player must still end up STARTED.
        repeat(2) { dialogView<View>("previewPlay").performClick() }
        // 600 ms is more than the 500 ms preparation delay, so the player has time to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(ShadowMediaPlayer.State.STARTED, preview!!.state)
        dialogView<View>("useSong").performClick()
        until("the profile song on the profile") { activity.root.shows("♫ Night Drive · The Loops") }
        // The profile song's URL must be the catalogue track's preview URL.
        assertEquals("https://app.example/music/previews/audius-1.wav", AccountRoutes.music["ua"]!!.getString("url"))
    }

    @Test
    fun aSecondProfileSpaceKeepsItsOwnChatsAndIsDeletedOnlyWithItsPasscode() {
        val activity = annOnProfile()
        // The chat must be listed in the main space before a second space is made.
        until("the chat") { activity.allChats.any { it.id == chat.id } }
        activity.tap("profile:Spaces")
        activity.view<EditText>("spaceName")!!.setText("Work")
        // This passcode is the one delete will later require.
        activity.view<EditText>("spacePasscode")!!.setText("2468")
        activity.tap("createSpace")
        until("the new space") { activity.view<View>("space:Work") != null }
        fun openSpaces() {
            activity.tap("tab:Profile")
            until("the profile") { activity.view<View>("profile:Spaces") != null }
            activity.tap("profile:Spaces")
        }
        fun switchTo(name: String) {
            until("the space $name") { activity.view<View>("space:$name")?.findViewWithTag<View>("switch") != null }
            activity.view<View>("space:$name")!!.findViewWithTag<View>("switch").performClick()
            until("the space's social state") { activity.memorySocial != null }
        }
        switchTo("Work")
        // The new space's id is the main space's id followed by "-s1", and the new space starts
        // with no chats.
        assertEquals("pa-s1", session.activeProfileId)
        assertTrue(activity.allChats.isEmpty())
        openSpaces()
        // The main space is listed under the account's name, "Ann".
        switchTo("Ann")
        until("the main space's chat") { activity.allChats.any { it.id == chat.id } }
        openSpaces()
        until("the space list") { activity.view<View>("space:Work") != null }
        activity.view<View>("space:Work")!!.findViewWithTag<View>("delete").performClick()
        dialogView<EditText>("deletePasscode").setText("1111")
        dialogView<View>("confirmDelete").performClick()
        until("the refusal") { dialogView<TextView>("deleteError").visibility == View.VISIBLE }
        assertEquals("Wrong passcode", dialogView<TextView>("deleteError").text.toString())
        // After the wrong passcode, the server must still list one extra space.
        assertEquals(1, ProfileRoutes.spacesJson(KrewStub.accounts["ua"]!!).size)
        dialogView<EditText>("deletePasscode").setText("2468")
        dialogView<View>("confirmDelete").performClick()
        until("the space to go") { ProfileRoutes.spacesJson(KrewStub.accounts["ua"]!!).isEmpty() && activity.view<View>("space:Work") == null }
    }

    @Test
    fun aPrivacyChoiceAndThePresenceSwitchReachTheServer() {
        val activity = annOnProfile()
        activity.tap("profile:Settings")
        activity.tap("presence")
        // Tapping presence must turn showPresence off in the account's server record.
        until("presence off on the server") { !AccountRoutes.userJson(KrewStub.accounts["ua"]!!).getBoolean("showPresence") }
        activity.tap("privacy")
        activity.tap("privacy:moments")
        dialogView<View>("visibility:friends").performClick()
        // The choice is stored per account on the server and must show on screen as "Moments:
        // friends".
        until("the privacy choice") { AccountRoutes.privacy["ua"]?.optString("moments") == "friends" && activity.root.shows("Moments: friends") }
    }

    @Test
    fun anUnblockedUserLeavesTheBlockedList() {
        val activity = annOnProfile()
        // Ben is blocked directly on the server after launch, so the Settings screen must load him
        // from there.
        ProfileRoutes.blocked["ua"] = mutableSetOf("ub")
        activity.tap("profile:Settings")
        until("the blocked user") { activity.view<View>("blocked:Ben") != null }
        activity.view<View>("blocked:Ben")!!.findViewWithTag<View>("unblock").performClick()
        // The "noBlocked" placeholder appears once the list is empty.
        until("the empty list") { activity.view<View>("noBlocked") != null }
        assertTrue(ProfileRoutes.blocked["ua"]!!.isEmpty())
    }

    @Test
    fun signingOutReturnsToSignIn() {
        val activity = annOnProfile()
        activity.tap("profile:Settings")
        activity.tap("signOut")
        until("sign-in") { activity.view<View>("phone") != null }
        assertNull(session.token)
    }
}
