/*
 * Tracks scrolling in the chat message list. It shows the jump-to-bottom control, decides whether
 * the chat keeps following the newest message, loads older cached messages, and closes the
 * reaction popup. The following flag changes only through user drags. A drag start is marked in
 * onScrollStateChanged, onScrolled updates the flag during the drag, and the return to idle
 * settles the flag and clears the drag mark.
 */
package com.quanoro.nativeapp

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicReference

class MainActivityShowChatMessageScrollClosure(
    private val jumpToBottom: TextView,
    private val activity: MainActivity,
    private val loadedMessageStart: AtomicReference<Int?>,
    private val allKnownMessages: List<KrewMessage>,
    private val messages: List<KrewMessage>,
    private val chat: KrewChat
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // canScrollVertically(1) is true while content remains below, so the control shows
        // whenever the list is not at its end.
        jumpToBottom.visibility = if (recyclerView.canScrollVertically(1)) View.VISIBLE else View.GONE
        if (activity.activeChatUserDragging) {
            activity.activeChatFollowingLatest = !recyclerView.canScrollVertically(1)
        }
        // A negative dy means the user scrolled up toward older messages.
        if (dy < 0) activity.loadOlderCachedMessagesIfNeeded(loadedMessageStart, allKnownMessages, messages, chat, recyclerView)
        if (dy != 0) activity.dismissReactionPopup()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            activity.activeChatUserDragging = true
        } else if (newState == RecyclerView.SCROLL_STATE_IDLE && activity.activeChatUserDragging) {
            activity.activeChatFollowingLatest = !recyclerView.canScrollVertically(1)
            activity.activeChatUserDragging = false
            activity.updateJumpToLatestVisibility()
        }
    }
}
