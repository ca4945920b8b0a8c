/*
 * Draws a chat's messages as bubbles built entirely in code. onCreateViewHolder assembles a
 * header, a reply quote, a MessageTextLayout holding the body and time/ticks, and a reactions
 * line, and keeps references to them in Holder. onBindViewHolder fills these views from the
 * message and the chat's theme. submit replaces the whole list. replaceMessage swaps one message
 * found by identity and updates only that row, or appends the message when it is absent. Taps open
 * a game or the media viewer, and long presses open the message actions.
 */
package com.quanoro.nativeapp

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The legacy chat screen's message list: one bubble per message (reply quote, media label, text with time and ticks, reactions). */
class ChatMessageAdapter(private val activity: MainActivity, private val chat: KrewChat) : RecyclerView.Adapter<ChatMessageAdapter.Holder>() {
    class Holder(val row: FrameLayout, val bubble: LinearLayout, val header: TextView, val quote: TextView, val body: TextView, val meta: TextView, val reactions: TextView) :
        RecyclerView.ViewHolder(row)

    /**
     * Readable by callers; submit and replaceMessage always replace it with a new list rather than
     * changing it.
     */
    var items: List<KrewMessage> = emptyList()
        private set
    /**
     * The position whose bubble is drawn in yellow; -1 matches none. Setting it does not redraw by
     * itself.
     */
    var highlightedIndex = -1

    fun submit(messages: List<KrewMessage>) {
        // toList copies the caller's list, so later changes to it cannot drift from what the
        // adapter was notified about.
        items = messages.toList()
        notifyDataSetChanged()
    }

    fun replaceMessage(message: KrewMessage, payload: Any?) {
        val index = activity.findMessageIndexByIdentity(items, message)
        // An unknown message is appended and the whole list redrawn.
        if (index < 0) return submit(items + message)
        // The entry is replaced in a fresh copy, then only that position is notified. No
        // payload-aware bind is overridden here, so the row is fully rebound.
        items = items.toMutableList().also { it[index] = message }
        notifyItemChanged(index, payload)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = with(activity) {
        val bubble = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val header = text("", 12f, brandMuted, bold = true)
        val quote = text("", 13f, brandMuted).apply { setPadding(dp(6), dp(2), dp(6), dp(2)); background = box(brandBorder, brandBorder, 6) }
        val body = text("")
        val meta = text("", 11f, brandMuted).apply { setPadding(dp(6), 0, 0, 0) }
        val textLayout = MessageTextLayout(this).apply { addView(body); addView(meta) }
        val reactions = text("", 13f)
        listOf(header, quote, textLayout, reactions).forEach(bubble::addView)
        val row = FrameLayout(this).apply { setPadding(dp(8), dp(3), dp(8), dp(3)); layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT) }
        // A WRAP_CONTENT bubble inside a full-width row, so gravity on its layout params can move
        // it to either side.
        row.addView(bubble, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        Holder(row, bubble, header, quote, body, meta, reactions)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = with(activity) {
        val message = items[position]
        // A theme saved in the session for this chat takes precedence over the chat's own theme.
        val theme = session.localChatTheme(chat.id) ?: chat.theme
        // Null or unparsable colour strings fall back to a pale indigo for outgoing bubbles and to
        // the surface colour for incoming ones.
        val fill = parseColorOr(if (message.fromMe) theme.outgoingBubble else theme.incomingBubble, if (message.fromMe) 0xFFE0E7FF.toInt() else brandSurface)
        // The highlighted position overrides the bubble colour. highlightedIndex is qualified
        // because with(activity) makes this the activity.
        holder.bubble.background = box(if (position == this@ChatMessageAdapter.highlightedIndex) 0xFFFFF3B0.toInt() else fill, brandBorder)
        (holder.bubble.layoutParams as FrameLayout.LayoutParams).gravity = if (message.fromMe) Gravity.END else Gravity.START
        holder.bubble.tag = "msg:" + message.text.ifBlank { message.type }
        // The header holds "Forwarded" when forwarded and the sender name only for incoming group
        // messages. A forwarded group message from sender A reads "Forwarded · A"; an empty header
        // is hidden by show.
        val header = listOfNotNull("Forwarded".takeIf { message.forwarded }, message.senderName.takeIf { chat.isGroup && !message.fromMe }).joinToString(" · ")
        holder.header.show(header)
        holder.quote.show(message.replyTo?.let { "↪ " + it.previewLabel() }.orEmpty())
        holder.body.text = messageLabel(message)
        holder.body.setTextColor(brandText)
        // Only own messages get ticks. Status is matched case-insensitively, and any unknown
        // status shows a single tick.
        val ticks = if (!message.fromMe) "" else when (message.status.lowercase()) {
            "pending", "sending", "locating" -> " 🕓"; "failed" -> " ⚠"; "delivered" -> " ✓✓"; "seen", "read" -> " ✓✓ seen"; else -> " ✓"
        }
        // Blank parts are dropped before joining: time "10:42", edited, status "delivered" gives
        // "10:42 edited ✓✓".
        holder.meta.text = listOf(message.time, if (message.edited) "edited" else "").filter { it.isNotBlank() }.joinToString(" ") + ticks
        holder.reactions.show(message.reactions.joinToString(" ") { it.emoji })
        holder.bubble.setOnLongClickListener { showMessageActions(chat, message); true }
        // A game takes priority over media; a message with neither does nothing on tap.
        holder.bubble.setOnClickListener { val game = message.game; if (game != null) openGame(game) else if (message.mediaUrl != null) showMediaViewer(message) }
    }

    private fun TextView.show(value: String) {
        text = value
        // Blank values hide the view, so an empty header, quote or reactions line leaves no gap.
        visibility = if (value.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Builds a type label and joins it with the text on separate lines, dropping blank parts and
     * repeating identical ones only once. A photo captioned "Hi" shows "📷 Photo\nHi"; a plain text
     * message shows only its text.
     */
    private fun messageLabel(message: KrewMessage): String = when (message.type) {
        "image" -> "📷 Photo"; "video" -> "🎬 Video"; "gif" -> "GIF"; "sticker" -> "Sticker"; "audio", "voice" -> "🎤 Voice message"
        "file" -> "📄 " + (message.fileName ?: "File")
        "location" -> "📍 " + (if (message.locationMode == "live") "Live location" else "Location") +
            (if (message.latitude != null) " %.5f, %.5f".format(message.latitude, message.longitude) else "")
        else -> ""
    }.let { label -> listOf(label, message.text).filter { it.isNotBlank() }.distinct().joinToString("\n") }

    companion object {
        /**
         * Null or any string Color.parseColor rejects yields fallback instead of throwing.
         */
        fun parseColorOr(value: String?, fallback: Int): Int = value?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: fallback
    }
}
