/*
 * Renders the Chats tab rows and the profile-music preview controls. ChatListAdapter builds each
 * row in code as an avatar letter, a two-line text column and an unread badge. onBindViewHolder
 * finds those views again by child index, so both methods must keep the same child order. submit
 * swaps in new chats, selection and typing state and redraws every row, skipping the redraw when
 * nothing changed unless forced. Row taps, long presses and avatar taps go to the constructor's
 * callbacks. The companion extension maps a playback state onto a spinner, a play/pause icon and a
 * status line.
 */
package com.quanoro.nativeapp

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The header above the chat rows (pinned circles, the phone search action, the section title and the spinner). */
typealias PinnedHeaderAdapter = MainActivityShowChatsPinnedHeaderAdapterClosure

/** The rows of the Chats tab: avatar (tap: its actions), name, last message or typing, unread count; selected rows are tinted. */
class ChatListAdapter(
    private val activity: MainActivity,
    private val onOpen: (KrewChat) -> Unit,
    private val onLongPress: (KrewChat) -> Unit,
    private val onAvatar: (KrewChat) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Readable so callers can map a position back to its chat; only submit replaces it.
     */
    var chats: List<KrewChat> = emptyList()
        private set
    private var selected: Set<String> = emptySet()
    /**
     * Maps a chat id to the ids typing in it; a chat shows as typing only when its set is
     * non-empty.
     */
    private var typing: Map<String, Set<String>> = emptyMap()

    fun submit(chats: List<KrewChat>, selected: Set<String>, typing: Map<String, Set<String>>, force: Boolean) {
        // Lists, sets and maps compare by content, so resubmitting equal data does nothing; force
        // redraws regardless.
        if (!force && chats == this.chats && selected == this.selected && typing == this.typing) return
        // selected is copied with toSet, so later changes to the caller's set cannot alter this
        // adapter's selection; chats and typing are kept as given.
        this.chats = chats; this.selected = selected.toSet(); this.typing = typing
        // No diff is computed, so every visible row is rebound on each accepted submit.
        notifyDataSetChanged()
    }

    override fun getItemCount() = chats.size

    /**
     * with(activity) gives access to the activity's text, dp, box and brand colours while building
     * views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = with(activity) {
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(10), dp(16), dp(10))
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }
        // Child 0: the 46dp avatar letter.
        row.addView(text("", 18f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(46), dp(46)))
        // Child 1: a column that takes the remaining width (weight 1) and holds the name and the
        // preview line.
        row.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(8), 0)
            addView(text("", 16f, bold = true).apply { maxLines = 1 })
            addView(text("", 14f, brandMuted).apply { maxLines = 1 })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Child 2: the unread badge, with a minimum width so a one-digit count still gets a sized
        // background.
        row.addView(text("", 12f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER; minWidth = dp(22); setPadding(dp(6), dp(2), dp(6), dp(2)) })
        // A plain holder is enough because binding looks views up by position.
        object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = with(activity) {
        val chat = chats[position]
        val row = holder.itemView as LinearLayout
        val avatar = row.getChildAt(0) as TextView
        val column = row.getChildAt(1) as LinearLayout
        val badge = row.getChildAt(2) as TextView
        // The tag carries the chat id, so the row can be found with findViewWithTag.
        row.tag = "chat:${chat.id}"
        // Unselected rows are reset to transparent because a recycled row may still carry an
        // earlier tint.
        row.setBackgroundColor(if (chat.id in selected) 0x224F46E5 else Color.TRANSPARENT)
        row.setOnClickListener { onOpen(chat) }
        row.setOnLongClickListener { onLongPress(chat); true }
        // Shows the first letter of the name in upper case; a blank name gives "?".
        avatar.text = chat.user.name.take(1).uppercase().ifBlank { "?" }
        // The second colour passed to box differs from the fill only when the user has a story
        // that is not yet seen.
        avatar.background = box(brandPrimary, if (chat.user.hasStory && !chat.user.storySeen) 0xFFF59E0B.toInt() else brandPrimary, 23)
        avatar.setOnClickListener { onAvatar(chat) }
        (column.getChildAt(0) as TextView).text = (if (chat.pinned) "\uD83D\uDCCC " else "") + chat.user.name.ifBlank { "Krew user" }
        (column.getChildAt(1) as TextView).text = if (typing[chat.id].isNullOrEmpty()) chat.lastMessage else "typing…"
        // Tagged with the chat id, so the badge can be found by chat.
        badge.tag = "unread:${chat.id}"
        badge.text = chat.unread.toString()
        badge.background = box(brandPrimary, brandPrimary, 11)
        // INVISIBLE rather than GONE keeps the badge's space, so rows with and without unread
        // messages line up.
        badge.visibility = if (chat.unread > 0) View.VISIBLE else View.INVISIBLE
    }
}

/** The music preview's play button, spinner and status line for [state] (called as `MainActivity.showChatListMusicPreviewRenderState`). */
fun MainActivity.Companion.showChatListMusicPreviewRenderState(
    spinner: ProgressBar, playPauseIcon: ImageView, playPause: FrameLayout, status: TextView, state: MainActivity.ProfileMusicPlaybackState,
) {
    // While loading, the icon is INVISIBLE rather than GONE, so it keeps its layout space while
    // the spinner shows.
    val loading = state == MainActivity.ProfileMusicPlaybackState.LOADING
    spinner.visibility = if (loading) View.VISIBLE else View.GONE
    playPauseIcon.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    val playing = state == MainActivity.ProfileMusicPlaybackState.PLAYING
    // Every state but PLAYING shows the play icon and the "Play" description, including LOADING
    // and ERROR.
    playPauseIcon.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    playPause.contentDescription = if (playing) "Pause" else "Play"
    // The when covers all five states, so a new state must get a status text here.
    status.text = when (state) {
        MainActivity.ProfileMusicPlaybackState.IDLE -> "Preview ended"
        MainActivity.ProfileMusicPlaybackState.LOADING -> "Loading…"
        MainActivity.ProfileMusicPlaybackState.PLAYING -> "Playing preview"
        MainActivity.ProfileMusicPlaybackState.PAUSED -> "Paused"
        MainActivity.ProfileMusicPlaybackState.ERROR -> "This song can't be played."
    }
}
