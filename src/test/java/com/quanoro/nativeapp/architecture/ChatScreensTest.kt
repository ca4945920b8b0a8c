/*
 * Drives the v2 chat list and chat screens inside MainActivity against the KrewStub server,
 * checking both the server's ArchRoutes data and the adapters' lists. Each test instance builds a
 * new ArchTestGraph and then a u1–u2 chat. The activity is created lazily, so a test can add
 * server data before the first screen loads. Helpers idle the main looper inside eventually, find
 * the nav host's current fragment and read rows from its RecyclerView adapter; openChat taps the
 * first list row to reach ChatFragment.
 */
package com.quanoro.nativeapp.architecture

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quanoro.nativeapp.KrewTestSupport
import com.quanoro.nativeapp.R
import com.quanoro.nativeapp.architecture.domain.model.MessageStatus
import com.quanoro.nativeapp.architecture.domain.model.MessageType
import com.quanoro.nativeapp.architecture.presentation.chat.ChatFragment
import com.quanoro.nativeapp.architecture.presentation.chat.MessageAdapter
import com.quanoro.nativeapp.architecture.presentation.chatlist.ChatListAdapter
import com.quanoro.nativeapp.architecture.presentation.chatlist.ChatListFragment
import com.quanoro.stub.ArchRoutes
import com.quanoro.stub.KrewStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The v2 chat screens in MainActivity's chat_architecture_nav host, signed in as u1 against the stand-in (u2 is the other account). */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    private val graph = ArchTestGraph(RuntimeEnvironment.getApplication())
    /**
     * Declared after graph so it is created on the already reset server; JUnit builds a new
     * instance per test, so each test gets its own chat.
     */
    private val chat = ArchRoutes.chat("u1", "u2")
    private val activity by lazy { // signed in as u1, as the OTP screen leaves the session
        graph.session.cachedAccountJson = """{"id":"u1","name":"Ana"}"""
        // The cached account JSON is written before launch so MainActivity starts already signed
        // in as u1.
        KrewTestSupport.launch().apply { showArchitectureChats() }
    }
    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.architecture_chat_nav_container) as NavHostFragment
    /**
     * Reified so the is T check works at run time; a fragment counts only once its view exists,
     * and the looper is idled on every poll.
     */
    private inline fun <reified T> screen() = eventually { idle(); host.childFragmentManager.primaryNavigationFragment?.takeIf { it is T && it.view != null } }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Like eventually, but runs pending main-looper work before each probe so UI updates can land.
     */
    private fun <T : Any> ui(probe: () -> T?) = eventually { idle(); probe() }
    private fun list(fragment: androidx.fragment.app.Fragment) = fragment.requireView().findViewById<RecyclerView>(R.id.list)
    private fun chatIds(fragment: ChatListFragment) = (list(fragment).adapter as ChatListAdapter).currentList.map { it.id }
    /**
     * Keeps only message rows and skips the adapter's other item kinds.
     */
    private fun messages(fragment: ChatFragment) = (list(fragment).adapter as MessageAdapter).currentList.mapNotNull { (it as? MessageAdapter.Item.MessageRow)?.message }

    private fun openChat(): ChatFragment {
        val rows = list(screen<ChatListFragment>())
        // Prefers the view holder bound to the first item's id and falls back to the first child
        // view when none is found.
        ui { rows.findViewHolderForItemId(rows.adapter!!.getItemId(0))?.itemView ?: rows.getChildAt(0) }.performClick()
        return screen<ChatFragment>() as ChatFragment
    }

    @Test
    fun listShowsTheServersChatsFiltersThemAndRefreshesOnPull() {
        // A second chat pinned by u1 and an unread message from u2 in the first chat give the
        // unread and pinned filters different single results.
        val pinned = ArchRoutes.chat("u1", "u2").apply { pinnedBy += "u1" }
        ArchRoutes.post(chat.id, "u2", "unread hello")
        val fragment = screen<ChatListFragment>() as ChatListFragment
        ui { chatIds(fragment).takeIf { it.toSet() == setOf(chat.id, pinned.id) } }
        fragment.requireView().findViewById<View>(R.id.filterUnread).performClick()
        ui { chatIds(fragment).takeIf { it == listOf(chat.id) } }
        fragment.requireView().findViewById<View>(R.id.filterPinned).performClick()
        ui { chatIds(fragment).takeIf { it == listOf(pinned.id) } }
        fragment.requireView().findViewById<View>(R.id.filterAll).performClick()
        val added = ArchRoutes.chat("u1", "u2")
        val refresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        ui { chatIds(fragment).takeIf { added.id in it } }
    }

    @Test
    fun openingAChatAndSendingATextReachesTheOtherAccount() {
        val fragment = openChat()
        fragment.requireView().findViewById<EditText>(R.id.input).setText("hello Bea")
        fragment.requireView().findViewById<View>(R.id.send).performClick()
        // First waits for the server copy sent by u1, then for the screen's copy to leave PENDING
        // and FAILED.
        ui { chat.messages.firstOrNull { it.optString("text") == "hello Bea" && it.optString("sender_id") == "u1" } }
        ui { messages(fragment).firstOrNull { it.text == "hello Bea" && it.status != MessageStatus.PENDING && it.status != MessageStatus.FAILED } }
    }

    @Test
    fun messageFromTheOtherAccountArrivesThroughRealtimeIntoTheOpenChat() {
        val fragment = openChat()
        // takeIf turns false into null, so eventually keeps polling until u1's realtime connection
        // is open before the message is posted.
        eventually { KrewStub.connected("u1").takeIf { it } }
        ArchRoutes.post(chat.id, "u2", "pushed hello")
        val shown = ui { messages(fragment).firstOrNull { it.text == "pushed hello" } }
        // The pushed message must be shown as not sent by u1.
        assertEquals(false, shown.fromMe)
    }

    @Test
    fun attachmentPickedInTheChatIsSentAsMedia() {
        val fragment = openChat()
        // The upload waits for a validated network (WorkManager's CONNECTED constraint); Robolectric's default one is not validated.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // 64 bytes are written as the picked file; the content URI comes from the app's
        // FileProvider, with the package name plus ".fileprovider" as authority.
        val file = File(activity.cacheDir, "photo.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        fragment.requireView().findViewById<View>(R.id.attach).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Passes only once the message is an IMAGE in SENT state whose mediaUrl is an https URL.
        ui { messages(fragment).firstOrNull { it.type == MessageType.IMAGE && it.status == MessageStatus.SENT && it.mediaUrl?.startsWith("https://") == true } }
    }
}
