/*
 * Refreshes the chat list screen as a suspend block run with a CoroutineScope. It may show a
 * spinner, then loads the social payload through the activity's api. On success it stores the
 * payload, reloads chats from the local database, redraws the pinned circles and the chat list,
 * and then opens any pending notification chat. On failure it hides the spinner and shows an error
 * only when no cached chats are on screen.
 */
package com.quanoro.nativeapp

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/** Reloads the social payload and re-renders the chat list. */
internal class MainActivityShowChatsRefreshChatsClosure(
    private val progress: ProgressBar,
    private val showSpinner: Boolean,
    private val cached: List<KrewChat>,
    private val activity: MainActivity,
    private val pinnedHeaderCircles: AtomicReference<List<KrewCircle>?>,
    private val pinnedHeaderAdapter: PinnedHeaderAdapter,
    private val searchOpen: AtomicReference<Boolean?>,
    private val search: AtomicReference<EditText?>,
    private val selectedCount: TextView,
    private val pinSelection: LinearLayout,
    private val selectionBar: LinearLayout,
    private val header: LinearLayout,
    private val forceNextChatListRefresh: AtomicReference<Boolean?>,
    private val adapter: AtomicReference<ChatListAdapter?>,
    private val filterViews: Map<String, TextView>,
    private val phoneSearchAction: LinearLayout,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                // The spinner shows only when the caller asked for it and either nothing is cached
                // or fresh chats are required; with showSpinner true, five cached chats and no
                // fresh requirement, it stays GONE.
                progress.visibility = if (showSpinner && (cached.isEmpty() || activity.requireFreshChatsBeforeOpen)) View.VISIBLE else View.GONE
                activity.api.loadSocial().onSuccess { social ->
                    activity.updateMemorySocial(social)
                    activity.lastChatRefreshAt = System.currentTimeMillis()
                    progress.visibility = View.GONE
                    activity.scheduleAvatarWarm(social)
                    // checkRemote is false because the remote payload was just fetched in this
                    // call.
                    activity.reloadChatsFromLocalDb(checkRemote = false)
                    // Snapshot warming waits until startup allows heavy refresh work.
                    if (activity.startupReadyForHeavyRefresh) activity.warmChatOpenSnapshots(activity.allChats)
                    // This is cleared only on success, so after a failed load the next refresh
                    // still shows the spinner even when cached chats exist.
                    activity.requireFreshChatsBeforeOpen = false
                    // This reads circles from the fast snapshot, which reflects the payload stored
                    // by updateMemorySocial above.
                    activity.renderPinnedCircles(pinnedHeaderCircles, pinnedHeaderAdapter, activity.fastSocialSnapshot().circles)
                    activity.renderChats(
                        searchOpen, search, selectedCount, pinSelection,
                        selectionBar, header, forceNextChatListRefresh,
                        adapter, filterViews, phoneSearchAction
                    )
                    // This runs last, so the chat list is already rendered when a pending
                    // notification chat opens.
                    activity.openPendingNotificationChat()
                }.onFailure { err ->
                    progress.visibility = View.GONE
                    // The return leaves invoke from inside the inlined lambda, so no toast is
                    // shown when the auth failure was handled.
                    if (activity.handleAuthFailure(err)) return
                    // A toast appears only when no cached list is left to fall back on.
                    if (cached.isEmpty()) activity.toast(err.message ?: "Could not load chats")
                }
    }
}
