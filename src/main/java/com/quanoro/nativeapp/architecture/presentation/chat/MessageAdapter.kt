/*
 * Builds the chat list: submitMessages turns a flat list of messages into rows with a date row
 * inserted whenever the separator key changes, and hands them to ListAdapter, whose diffing uses
 * the Diff object. When only parts of a message change, Diff returns a bit mask of PAYLOAD flags,
 * and the payload overload of onBindViewHolder merges those masks so MessageHolder.bind redraws
 * only the layout, content, reactions or status sections. Each MessageHolder keeps the last bound
 * message so its click listeners, set once at creation, act on the message currently shown.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanoro.nativeapp.architecture.domain.model.Message
import com.quanoro.nativeapp.architecture.domain.model.MessageStatus
import com.quanoro.nativeapp.architecture.domain.model.MessageType
import com.quanoro.nativeapp.architecture.util.KrewImageLoader
import com.quanoro.nativeapp.architecture.util.TimeUtils
import com.quanoro.nativeapp.databinding.ItemMessageDateV2Binding
import com.quanoro.nativeapp.databinding.ItemMessageV2Binding
import java.io.File

class MessageAdapter(
    private val images: KrewImageLoader,
    private val onMessageLongClick: (Message, View) -> Unit,
    private val onMediaClick: (Message) -> Unit,
    private val onReplyClick: (String) -> Unit,
    private val onRetry: (Message) -> Unit,
) : ListAdapter<MessageAdapter.Item, RecyclerView.ViewHolder>(Diff) {
    /**
     * Rows are either a date separator or a message; Diff and getItemId treat the two kinds
     * separately, so a date row never matches a message row.
     */
    sealed interface Item {
        data class DateRow(val key: String, val label: String) : Item
        data class MessageRow(val message: Message) : Item
    }

    companion object {
        /**
         * Every message type other than the nine listed here maps to TYPE_FILE, and every non-date
         * type uses the same MessageHolder layout.
         */
        private const val TYPE_DATE = 0
        private const val TYPE_TEXT = 1
        private const val TYPE_IMAGE = 2
        private const val TYPE_VIDEO = 3
        private const val TYPE_AUDIO = 4
        private const val TYPE_STICKER = 5
        private const val TYPE_LOCATION = 6
        private const val TYPE_SYSTEM = 7
        private const val TYPE_FILE = 8

        /**
         * Each flag is one bit so several changes combine with or; PAYLOAD_ALL is 1|2|4|8 = 15 and
         * makes bind redraw every section.
         */
        private const val PAYLOAD_CONTENT = 1 shl 0
        private const val PAYLOAD_STATUS = 1 shl 1
        private const val PAYLOAD_REACTIONS = 1 shl 2
        private const val PAYLOAD_LAYOUT = 1 shl 3
        private const val PAYLOAD_ALL = PAYLOAD_CONTENT or PAYLOAD_STATUS or PAYLOAD_REACTIONS or PAYLOAD_LAYOUT

        /**
         * Converts dp to pixels and truncates, e.g. 52 at density 2.75 gives 143.0, which becomes
         * 143 px.
         */
        private fun Int.dp(view: View): Int = (this * view.resources.displayMetrics.density).toInt()

        private fun bubble(color: Int): GradientDrawable = GradientDrawable().apply {
            cornerRadius = 16f
            setColor(color)
        }
    }

    init {
        // Stable ids come from getItemId, so they must stay the same for a row across submissions.
        setHasStableIds(true)
    }

    /**
     * A date row is added only when a message's separator key differs from the previous message's
     * key. For example, messages on keys A, A, B give DateRow(A), M1, M2, DateRow(B), M3. A key
     * that comes back after another key gets a second date row. onCommitted runs after the list
     * has been diffed and applied.
     */
    fun submitMessages(messages: List<Message>, onCommitted: (() -> Unit)? = null) {
        var previousDate: String? = null
        val rows = ArrayList<Item>(messages.size + 8)
        messages.forEach { message ->
            val (key, label) = TimeUtils.separator(message.createdAtMs)
            if (key != previousDate) {
                rows += Item.DateRow(key, label)
                previousDate = key
            }
            rows += Item.MessageRow(message)
        }
        submitList(rows) {
            onCommitted?.invoke()
        }
    }

    /**
     * Returns null for date rows and for out-of-range positions, so callers only get real
     * messages.
     */
    fun messageAt(position: Int): Message? = (currentList.getOrNull(position) as? Item.MessageRow)?.message

    /**
     * The prefix keeps a date row's hashed string apart from the message stableKey strings it
     * would otherwise share a hash space with.
     */
    override fun getItemId(position: Int): Long = when (val item = getItem(position)) {
        is Item.DateRow -> "date:${item.key}".hashCode().toLong()
        is Item.MessageRow -> item.message.stableKey.hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int = when (val item = getItem(position)) {
        is Item.DateRow -> TYPE_DATE
        is Item.MessageRow -> when (item.message.type) {
            MessageType.TEXT, MessageType.STORY_REPLY -> TYPE_TEXT
            MessageType.IMAGE -> TYPE_IMAGE
            MessageType.VIDEO -> TYPE_VIDEO
            MessageType.AUDIO -> TYPE_AUDIO
            MessageType.STICKER -> TYPE_STICKER
            MessageType.LOCATION -> TYPE_LOCATION
            MessageType.SYSTEM -> TYPE_SYSTEM
            else -> TYPE_FILE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_DATE) {
            DateHolder(ItemMessageDateV2Binding.inflate(inflater, parent, false))
        } else {
            MessageHolder(ItemMessageV2Binding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is Item.DateRow -> (holder as DateHolder).bind(item)
            is Item.MessageRow -> (holder as MessageHolder).bind(item.message, PAYLOAD_ALL)
        }
    }

    /**
     * Empty payloads or a date holder fall back to a full bind. Several queued updates arrive as
     * several Int payloads, e.g. STATUS (2) and REACTIONS (4) combine to 6. If no Int flag is
     * present, the mask is 0 and becomes PAYLOAD_ALL.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty() || holder !is MessageHolder) {
            onBindViewHolder(holder, position)
            return
        }
        val item = getItem(position) as? Item.MessageRow ?: return
        // Combine all integer payload flags; fall back to a full bind when none are set.
        val mask = payloads.filterIsInstance<Int>().fold(0) { acc, mask -> acc or mask }.takeIf { it != 0 } ?: PAYLOAD_ALL
        holder.bind(item.message, mask)
    }

    private class DateHolder(
        private val binding: ItemMessageDateV2Binding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Item.DateRow) {
            binding.date.text = item.label
        }
    }

    /**
     * Inner, so holders can reach the adapter's image loader and click callbacks.
     */
    inner class MessageHolder(
        private val binding: ItemMessageV2Binding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Set at the start of every bind; it is null before the first bind, so clicks on a fresh
         * holder do nothing.
         */
        private var bound: Message? = null

        fun bind(message: Message, payload: Int) {
            bound = message
            if (payload and PAYLOAD_LAYOUT != 0) {
                // The cast requires the bubble's parent to be a FrameLayout. Outgoing messages sit
                // at the end with a 52dp start margin, incoming ones at the start with a 52dp end
                // margin.
                val params = binding.bubble.layoutParams as FrameLayout.LayoutParams
                params.gravity = if (message.fromMe) Gravity.END else Gravity.START
                params.marginEnd = if (message.fromMe) 0 else 52.dp(binding.root)
                params.marginStart = if (message.fromMe) 52.dp(binding.root) else 0
                // Reassigning the params asks the view to lay out again with the new gravity and
                // margins.
                binding.bubble.layoutParams = params
                binding.bubble.background = bubble(
                    if (message.fromMe) Color.rgb(55, 104, 107) else Color.rgb(35, 41, 52),
                )
            }
            if (payload and PAYLOAD_CONTENT != 0) {
                binding.sender.isVisible = !message.fromMe && !message.senderName.isNullOrBlank()
                binding.sender.text = message.senderName.orEmpty()
                // A blank text falls back to a label by type. A live location with
                // liveLocationEndedAtMs set reads "Live location ended". Any other location uses
                // its name, then its address, then "Current location". Types without a label end
                // up with a hidden body.
                val text = message.text.ifBlank {
                    when (message.type) {
                        MessageType.LOCATION -> when {
                            message.locationMode == "live" && message.liveLocationEndedAtMs != null -> "Live location ended"
                            message.locationMode == "live" -> "Live location"
                            else -> message.locationName ?: message.locationAddress ?: "Current location"
                        }
                        MessageType.FILE -> message.fileName ?: "File"
                        MessageType.AUDIO -> message.fileName ?: "Voice note"
                        else -> ""
                    }
                }
                binding.body.text = text
                binding.body.isVisible = text.isNotBlank()
                binding.reply.isVisible = message.replyTo != null
                // The quoted message shows its sender name and text on two lines, with an empty
                // name when senderName is null.
                binding.reply.text = message.replyTo?.let { "${it.senderName.orEmpty()}\n${it.text}" }.orEmpty()
                val storyReply = message.storyReply
                binding.storyReplyContainer.isVisible = storyReply != null
                if (storyReply != null) {
                    binding.storyReplyText.text = when {
                        !storyReply.available -> "Story unavailable"
                        !storyReply.caption.isNullOrBlank() -> storyReply.caption
                        else -> "Replied to a story"
                    }
                    // Prefer a local file when it exists, otherwise the remote URLs.
                    val thumb: Any? = (storyReply.localThumbnailPath ?: storyReply.localMediaPath)
                        ?.let(::File)?.takeIf { it.isFile }
                        ?: storyReply.thumbnailUrl ?: storyReply.mediaUrl
                    binding.storyReplyThumb.isVisible = thumb != null
                    // The drawable is cleared whenever there is nothing to show, so a recycled
                    // holder does not keep a previous message's image.
                    if (thumb != null) images.load(binding.storyReplyThumb, thumb) else binding.storyReplyThumb.setImageDrawable(null)
                } else {
                    binding.storyReplyThumb.setImageDrawable(null)
                }
                val media = message.type in setOf(MessageType.IMAGE, MessageType.VIDEO, MessageType.STICKER)
                binding.media.isVisible = media
                // Existing local media wins over thumbnailUrl, which wins over mediaUrl. For
                // videos, 1000 ms is passed as videoFrameMs.
                val cachedMedia = message.localMediaPath?.takeIf { File(it).isFile }
                if (media) images.load(
                    binding.media,
                    cachedMedia?.let(::File) ?: message.thumbnailUrl ?: message.mediaUrl,
                    videoFrameMs = if (message.type == MessageType.VIDEO) 1_000L else null,
                ) else binding.media.setImageDrawable(null)
            }
            if (payload and PAYLOAD_REACTIONS != 0) {
                // Each counted key is shown alone when its count is 1 and followed by its count
                // otherwise, e.g. counts A=3 and B=1 give "A 3 B".
                val reactionText = MessageAdapterReactionsByEmojiGrouping(message.reactions)
                    .eachCount()
                    .entries
                    .joinToString(" ") { (emoji, count) -> if (count > 1) "$emoji $count" else emoji }
                binding.reactions.text = reactionText
                binding.reactions.isVisible = reactionText.isNotBlank()
            }
            if (payload and PAYLOAD_STATUS != 0) {
                // The when covers each status without an else, so adding a MessageStatus value
                // forces this mapping to be updated.
                val status = when (message.status) {
                    MessageStatus.PENDING, MessageStatus.SENDING -> "  ◷"
                    MessageStatus.SENT -> "  ✓"
                    MessageStatus.DELIVERED, MessageStatus.SEEN -> "  ✓✓"
                    MessageStatus.FAILED -> "  Retry"
                }
                // The status mark is appended only for own messages, while the red-tinted colour
                // for FAILED applies to any message.
                binding.meta.text = TimeUtils.chatTime(message.createdAtMs) + if (message.fromMe) status else ""
                val failed = message.status == MessageStatus.FAILED
                binding.meta.setTextColor(Color.rgb(if (failed) 255 else 170, if (failed) 92 else 178, if (failed) 135 else 191))
            }
        }

        init {
            // Returning true consumes the long press, so no click handler on the bubble fires
            // after it.
            binding.bubble.setOnLongClickListener {
                bound?.let { message -> onMessageLongClick(message, binding.bubble) }
                true
            }
            binding.media.setOnClickListener { bound?.let(onMediaClick) }
            // Taps on the body open media only for location, file and audio messages, the types
            // whose body shows a fallback label.
            binding.body.setOnClickListener { bound?.takeIf {
                it.type in setOf(MessageType.LOCATION, MessageType.FILE, MessageType.AUDIO)
            }?.let(onMediaClick) }
            binding.reply.setOnClickListener {
                bound?.replyTo?.messageId?.let(onReplyClick)
            }
            binding.meta.setOnClickListener {
                // Retry runs only while the bound message is FAILED, matching the "Retry" label
                // shown in meta.
                bound?.takeIf { message -> message.status == MessageStatus.FAILED }?.let(onRetry)
            }
        }
    }

    private object Diff : DiffUtil.ItemCallback<Item>() {
        override fun areItemsTheSame(old: Item, new: Item): Boolean = when {
            old is Item.DateRow && new is Item.DateRow -> old.key == new.key
            old is Item.MessageRow && new is Item.MessageRow -> old.message.stableKey == new.message.stableKey
            else -> false
        }

        /**
         * Whole-item equality, so any field change makes the row count as changed and asks for a
         * payload.
         */
        override fun areContentsTheSame(old: Item, new: Item): Boolean = old == new

        /**
         * Date rows get null, which makes the payload list empty and leads to a full bind.
         */
        override fun getChangePayload(old: Item, new: Item): Any? {
            if (old !is Item.MessageRow || new !is Item.MessageRow) return null
            var mask = 0
            if (old.message.status != new.message.status) mask = mask or PAYLOAD_STATUS
            if (old.message.reactions != new.message.reactions) mask = mask or PAYLOAD_REACTIONS
            if (old.message.fromMe != new.message.fromMe) mask = mask or PAYLOAD_LAYOUT
            // Any difference outside status, reactions and layout counts as a content change.
            if (old.message.copy(
                    fromMe = new.message.fromMe,
                    status = new.message.status,
                    reactions = new.message.reactions,
                ) != new.message
            ) {
                mask = mask or PAYLOAD_CONTENT
            }
            // A zero mask becomes null, and the payload overload then receives no flags and does a
            // full bind.
            return mask.takeIf { bits -> bits != 0 }
        }
    }
}
