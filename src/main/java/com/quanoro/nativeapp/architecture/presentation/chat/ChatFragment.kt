package com.quanoro.nativeapp.architecture.presentation.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanoro.nativeapp.R
import com.quanoro.nativeapp.architecture.domain.model.Message
import com.quanoro.nativeapp.architecture.realtime.RealtimeCoordinator
import com.quanoro.nativeapp.architecture.util.KrewImageLoader
import com.quanoro.nativeapp.architecture.util.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class ChatFragment : Hilt_ChatFragment(R.layout.fragment_chat_v2) {
    /**
     * Result of copying a picked file into app storage. type is one of image, video, audio or
     * file.
     */
    data class AttachmentImport(val file: File, val mimeType: String, val displayName: String, val type: String)

    @Inject lateinit var images: KrewImageLoader
    @Inject lateinit var realtime: RealtimeCoordinator
    /**
     * The owner is the fragment itself, so the view model is scoped to the fragment and outlives
     * its view.
     */
    private val owner = lazy(LazyThreadSafetyMode.NONE, ChatFragmentChatViewModelStoreOwnerInitializer(ChatFragmentChatViewModelOwnerProducer(this)))
    internal val viewModel: ChatViewModel by ViewModelLazy(
        ChatViewModel::class,
        ChatFragmentChatViewModelStoreProducer(owner),
        ChatFragmentChatViewModelFactoryProducer(this, owner),
        ChatFragmentChatViewModelExtrasProducer(null, owner),
    )
    internal val binding by viewBinding(ChatFragmentBindingClosure)
    internal lateinit var adapter: MessageAdapter
    /**
     * roomMessages is the latest stored page. liveMessages holds realtime messages keyed by
     * stableKey until the stored list contains them.
     */
    internal var roomMessages: List<Message> = emptyList()
    internal val liveMessages = mutableMapOf<String, Message>()
    /**
     * Set by the Edit menu action. While set, the next send edits this message instead of sending
     * new text.
     */
    private var editing: Message? = null
    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::importAttachment) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Retry identifies the message by clientMessageId when present, otherwise by stableKey.
        adapter = MessageAdapter(images, ::showMenu, ::openMedia, ChatFragmentOnViewCreatedScrollToReplyClosure(this)) { viewModel.retry(it.clientMessageId ?: it.stableKey) }
        // stackFromEnd anchors a short conversation at the bottom, next to the input.
        binding.list.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        binding.list.adapter = adapter
        binding.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(list: RecyclerView, dx: Int, dy: Int) {
                binding.jumpBottom.isVisible = list.canScrollVertically(1)
                // Older messages load only when scrolling up reaches the top and the last page
                // filled its limit.
                if (dy < 0 && !list.canScrollVertically(-1) && viewModel.state.value.canLoadOlder) viewModel.loadOlder()
            }
        })
        binding.jumpBottom.setOnClickListener { binding.list.scrollToPosition(adapter.itemCount - 1) }
        binding.send.setOnClickListener {
            val text = binding.input.text.toString()
            // editing is cleared after either path, so an edit never carries over to a later send.
            editing?.let { viewModel.edit(it, text) } ?: viewModel.send(text)
            editing = null
            binding.input.text.clear()
        }
        binding.closeReply.setOnClickListener { viewModel.clearReply() }
        binding.attach.setOnClickListener { picker.launch("*/*") }
        binding.back.setOnClickListener { findNavController().navigateUp() }
        binding.audioCall.setOnClickListener { (activity as? ChatHostActions)?.startChatCall(viewModel.chatId, "audio") }
        binding.videoCall.setOnClickListener { (activity as? ChatHostActions)?.startChatCall(viewModel.chatId, "video") }
        val lifecycleScope = viewLifecycleOwner.lifecycleScope
        // Each collector starts when the view reaches STARTED and is cancelled when it drops
        // below, so no UI updates run while the view is stopped.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, ChatFragmentOnViewCreatedRenderStateClosure(this@ChatFragment)) }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, ChatFragmentOnViewCreatedShowEventsClosure(this@ChatFragment)) }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, ChatFragmentOnViewCreatedTypingClosure(this@ChatFragment)) }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, ChatFragmentOnViewCreatedLiveMessagesClosure(this@ChatFragment)) }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.chat.collect { chat -> binding.title.text = chat?.let { it.title + if (it.peer.online) " · online" else "" }.orEmpty() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The chat is marked active only between resume and pause.
        realtime.setActiveChat(viewModel.chatId)
    }

    override fun onPause() {
        realtime.setActiveChat(null)
        super.onPause()
    }

    /**
     * Matches identity against id, serverMessageId or clientMessageId. Does nothing when the
     * message is not among the loaded rows.
     */
    fun scrollToIdentity(identity: String) {
        val index = adapter.currentList.indexOfFirst { (it as? MessageAdapter.Item.MessageRow)?.message?.let { m -> identity in listOf(m.id, m.serverMessageId, m.clientMessageId) } == true }
        if (index >= 0) binding.list.scrollToPosition(index)
    }

    private fun importAttachment(uri: Uri) {
        // The copy runs on IO. Any failure, including an unopenable stream, shows a toast and
        // sends nothing.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO, ChatFragmentImportAttachmentCopyToStorageClosure(this@ChatFragment, uri)) }
                .onSuccess { viewModel.sendMedia(it.file.absolutePath, it.mimeType, it.displayName, it.type) }
                .onFailure { Toast.makeText(requireContext(), it.message ?: "Attachment could not be read", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun showMenu(message: Message, anchor: View) {
        // linkedMapOf keeps insertion order, which is the menu order. Edit needs an own message
        // with text; delete for everyone needs an own message.
        val actions = linkedMapOf<String, () -> Unit>("Reply" to { viewModel.replyTo(message) })
        listOf("👍", "❤️", "😂").forEach { emoji -> actions[emoji] = { viewModel.react(message, emoji) } }
        if (message.fromMe && message.text.isNotBlank()) actions["Edit"] = { editing = message; binding.input.setText(message.text) }
        actions["Copy"] = { requireContext().getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("message", message.text)) }
        actions["Delete for me"] = { viewModel.delete(message, false) }
        if (message.fromMe) actions["Delete for everyone"] = { viewModel.delete(message, true) }
        PopupMenu(requireContext(), anchor).apply {
            actions.forEach { (title, action) -> menu.add(title).setOnMenuItemClickListener { action(); true } }
        }.show()
    }

    private fun openMedia(message: Message) {
        val context = requireContext()
        val local = message.localMediaPath?.let(::File)?.takeIf { it.isFile }
        // Prefers an existing local file, then a location, then the remote URL. With none of
        // these, the tap does nothing.
        val uri = local?.let { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it) }
            ?: message.latitude?.let { Uri.parse("geo:$it,${message.longitude}") }
            ?: message.mediaUrl?.let(Uri::parse) ?: return
        // If no app can handle the intent, a toast is shown instead of the exception propagating.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, message.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure { Toast.makeText(context, "No app can open this", Toast.LENGTH_SHORT).show() }
    }
}

/** Shows the room messages with the live ones not yet stored, oldest first, following the newest when the list is at the bottom. */
internal fun renderMessages(fragment: ChatFragment) {
    // A live message is shown only until a stored message matches it, so the same message never
    // appears twice.
    val live = fragment.liveMessages.values.filter { live -> fragment.roomMessages.none { it.sameMessage(live) } }
    val list = fragment.binding.list
    // Read before submitting, since the new items change whether the list can scroll further.
    val atBottom = !list.canScrollVertically(1)
    fragment.adapter.submitMessages((fragment.roomMessages + live).sortedBy { it.createdAtMs }) {
        if (atBottom && fragment.adapter.itemCount > 0) list.scrollToPosition(fragment.adapter.itemCount - 1)
        fragment.binding.jumpBottom.isVisible = list.canScrollVertically(1)
    }
}
