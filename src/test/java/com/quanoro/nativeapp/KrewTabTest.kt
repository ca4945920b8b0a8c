/*
 * Screen tests for the Krew tab. Each test seeds the KrewStub server with stubCall under another
 * account's token, launches MainActivity signed in as one account, and drives views it finds by
 * tag. It then uses until to wait for the activity's chats or the stub's route tables to reach the
 * expected state. The @Before hook resets the stub and creates only Ann, Ben and Cid. Assertions
 * read both the activity's in-memory state and GroupRoutes or ChatRoutes, so each case checks that
 * what the client shows matches what the server stored.
 */
package com.quanoro.nativeapp

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.View.MeasureSpec
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.ChatRoutes
import com.quanoro.stub.GroupRoutes
import com.quanoro.stub.KrewStub
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** What another account does on the stand-in, through its HTTP routes with its own token (GET when [body] is null). */
fun stubCall(token: String, path: String, body: JSONObject? = null): JSONObject {
    // The request always goes to BuildConfig.API_URL with the account's bearer token. The apply
    // block switches the builder to POST only when a body is given, so one helper serves both
    // reads and writes.
    val request = Request.Builder().url(BuildConfig.API_URL + path).header("Authorization", "Bearer $token")
        .apply { if (body != null) post(body.toString().toRequestBody("application/json".toMediaType())) }.build()
    // The reply is parsed as a JSON object whatever its HTTP status, so refusals come back as
    // objects whose "error" field callers can assert on. use closes the response, and body!! fails
    // the test outright when the reply has no body.
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}

/** The phone's contacts: one number of an account on Krew, one of nobody. */
class TwoContactsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { addRow(arrayOf("+1 555-0199")); addRow(arrayOf("+44 20 7946 0000")) }
    /**
     * The write and type methods do nothing and report no rows, because the tests only read
     * contacts.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class KrewTabTest {
    /**
     * Runs before every test, so the routes hold only the three seeded accounts and no chats,
     * groups or close friends.
     */
    @Before
    fun startStandIn() {
        KrewTestSupport.annBenAndCid()
    }

    /**
     * Both helpers use !!, so a tag missing from the screen fails the test at once instead of
     * skipping the click.
     */
    private fun MainActivity.openKrew() = view<View>("tab:Krew")!!.performClick()
    private fun MainActivity.click(tag: String) = view<View>(tag)!!.performClick()
    /**
     * Posts to /groups as the token's owner and returns the new chat's id. Only the other members
     * are passed; the leave test's final check shows the server also lists the creator first among
     * memberIds.
     */
    private fun group(token: String, name: String, vararg members: String) =
        stubCall(token, "/groups", JSONObject().put("name", name).put("memberIds", JSONArray(members.toList()))).getJSONObject("chat").getString("id")
    /**
     * Reads one chat as the token's account sees it, for checking what members other than the
     * signed-in one receive.
     */
    private fun chatOf(token: String, id: String) = stubCall(token, "/chats/$id").getJSONObject("chat")

    @Test
    fun closeFriendsSetOnTheServerShowInTheKrewTabAndATapOpensTheChat() {
        // Ann's chat with Ben is created on the server before launch, and its id is what the strip
        // tap must open.
        val chatId = stubCall("tua", "/chats/start", JSONObject().put("userId", "ub")).getJSONObject("chat").getString("id")
        // Ben is made Ann's close friend on the server before launch, so the strip can only be
        // filled from what the activity loads.
        stubCall("tua", "/close-friends", JSONObject().put("ids", JSONArray().put("ub")))
        val activity = launchAs("ua")
        activity.openKrew()
        // A RecyclerView creates child views only during layout. The strip is therefore measured
        // and laid out at a fixed 1000 by 300 on every read before childCount is checked; without
        // this the wait would never see a row.
        val strip = { activity.view<RecyclerView>("closeFriends")?.apply {
            measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY)); layout(0, 0, 1000, 300)
        } }
        until("Ben in the close friends strip") { strip()?.childCount == 1 }
        strip()!!.getChildAt(0).performClick()
        until("the chat with Ben") { activity.activeChat?.id == chatId }
        // Going back and reopening the tab rebuilds it, so the close:ub control is looked up on a
        // fresh screen.
        activity.click("chatBack")
        activity.openKrew()
        activity.click("close:ub")
        // Compares with an empty list, so the wait passes only once the stub holds an entry for
        // Ann that is empty; a missing entry is null and keeps waiting.
        until("Ben no longer a close friend on the server") { GroupRoutes.closeFriends["ua"] == emptyList<String>() }
    }

    @Test
    fun contactSyncWithTwoContactsReportsTheOneOnKrew() {
        // Registers the two-row provider under the contacts authority, so the app's contact query
        // reads these rows.
        Robolectric.setupContentProvider(TwoContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Grants READ_CONTACTS before the sync starts, so no permission request stands between the
        // click and the query.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = launchAs("ua")
        activity.openKrew()
        activity.click("syncContacts")
        // The sync first asks for confirmation; only pressing the dialog's positive button starts
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the match") { activity.view<TextView>("contactsResult") != null }
        // Two rows are read and only Ben's number matches an account, which gives "1 of 2".
        assertEquals("1 of 2 contacts are on Krew", activity.view<TextView>("contactsResult")!!.text.toString())
        assertNotNull(activity.view<View>("contact:ub"))
    }

    @Test
    fun aGroupCreatedWithTwoMembersReachesBothAndSoDoesAMessage() {
        // Ann starts chats with Ben and Cid; the following wait for two users makes sure both
        // appear as selectable members before the form opens.
        listOf("ub", "uc").forEach { stubCall("tua", "/chats/start", JSONObject().put("userId", it)) }
        val activity = launchAs("ua")
        until("Ann's friends") { activity.memorySocial?.users?.size == 2 }
        activity.openKrew()
        activity.click("newGroup")
        activity.view<EditText>("groupName")!!.setText("Trip")
        // Ben and Cid are picked as members and Cid is also made admin. The assertions below
        // expect Ann to be added as both member and admin without being picked.
        activity.click("member:ub"); activity.click("member:uc"); activity.click("admin:uc")
        activity.click("saveGroup")
        // A group carries its name in user.name, which is how the new group is recognised among
        // Ann's chats.
        until("the group in Ann's chats") { activity.allChats.any { it.isGroup && it.user.name == "Trip" } }
        val group = activity.allChats.first { it.isGroup }
        assertEquals(setOf("ua", "ub", "uc"), group.memberIds.toSet())
        assertEquals(setOf("ua", "uc"), group.adminIds.toSet())
        // Sends through the activity's own API client. getOrThrow turns a failed Result into a
        // test failure.
        runBlocking { activity.api.sendMessage(group.id, "hello group").getOrThrow() }
        // Each other member reads /social with their own token. single fails if the group is
        // missing or listed twice, and the message must be the first one listed.
        listOf("tub", "tuc").forEach { token ->
            val chats = stubCall(token, "/social").getJSONArray("chats")
            val chat = (0 until chats.length()).map(chats::getJSONObject).single { it.getString("id") == group.id }
            assertEquals("Trip", chat.getJSONObject("user").getString("name"))
            assertEquals("hello group", chat.getJSONArray("messages").getJSONObject(0).getString("text"))
        }
    }

    @Test
    fun renamingAGroupShowsForTheOthers() {
        val id = group("tua", "Trip", "ub", "uc")
        val activity = launchAs("ua")
        until("the group") { activity.allChats.any { it.id == id } }
        activity.openKrew()
        activity.click("groupInfo:$id")
        activity.click("editGroup")
        // The edit form must open with the current members already checked.
        assertTrue(activity.view<CheckBox>("member:ub")!!.isChecked)
        activity.view<EditText>("groupName")!!.setText("Road trip")
        activity.click("saveGroup")
        // Polls Ben's view until the rename arrives. Cid is then checked once, since by then the
        // rename is already saved on the server.
        until("the new name for Ben") { chatOf("tub", id).getJSONObject("user").getString("name") == "Road trip" }
        assertEquals("Road trip", chatOf("tuc", id).getJSONObject("user").getString("name"))
    }

    @Test
    fun leavingAGroupRemovesIt() {
        val id = group("tua", "Trip", "ub", "uc")
        // Ben, who is a plain member and not the creator, is the one who leaves.
        val activity = launchAs("ub")
        until("the group") { activity.allChats.any { it.id == id } }
        activity.openKrew()
        activity.click("groupInfo:$id")
        activity.click("leaveGroup")
        // Taking the stub offline before confirming makes the leave request fail. The test expects
        // the "unavailable" toast and the group still listed, so a failed leave must not drop the
        // chat locally.
        KrewStub.online = false
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the refused leave") { ShadowToast.getTextOfLatestToast() == "unavailable" }
        assertTrue(activity.allChats.any { it.id == id })
        // Back online, the same two steps are repeated and must now succeed.
        KrewStub.online = true
        activity.click("leaveGroup")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // All three must hold together: the chat is gone from Ben's list, the server's members are
        // exactly Ann then Cid, and the success toast has shown.
        until("the group gone for Ben") { activity.allChats.none { it.id == id } && ChatRoutes.chats[id]!!.memberIds == listOf("ua", "uc") && ShadowToast.getTextOfLatestToast() == "Exited group" }
        // Reloading from the local database without asking the server checks that the removal was
        // stored, not only dropped from memory.
        activity.reloadChatsFromLocalDb(checkRemote = false)
        assertTrue(activity.allChats.none { it.id == id })
        assertEquals(listOf("ua", "uc"), chatOf("tua", id).getJSONArray("memberIds").let { a -> List(a.length()) { a.getString(it) } })
    }

    @Test
    fun aGroupWithNoNameIsRefusedAsTheFormSays() {
        // One friend is enough for member:ub to exist on the form.
        stubCall("tua", "/chats/start", JSONObject().put("userId", "ub"))
        val activity = launchAs("ua")
        until("Ann's friend") { activity.memorySocial?.users?.size == 1 }
        activity.openKrew()
        activity.click("newGroup")
        activity.click("member:ub")
        // The group has a member but no name, which the form must refuse before anything is sent.
        activity.click("saveGroup")
        assertEquals("Enter a group name.", activity.view<TextView>("groupError")!!.text.toString())
        // No group may reach the server: GroupRoutes.groups must still be empty after the refused
        // save.
        assertTrue(GroupRoutes.groups.isEmpty())
    }
}
