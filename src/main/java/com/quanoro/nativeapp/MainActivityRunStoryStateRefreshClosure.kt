/*
 * Loads social data and chats on the IO dispatcher, then applies them to the activity only if this
 * refresh is still current. It stores the social data, schedules the next refresh for when the
 * soonest story expires, rebuilds per-user story presence, swaps in the chat list and redraws the
 * visible tab when asked. Whether the refresh is current is judged by comparing the captured
 * sequence and profile id with the activity's present values.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityRunStoryStateRefreshClosure(private val sequence: Int, private val activity: MainActivity, private val requestedProfileId: String, private val render: Boolean, private val reason: String, private val started: Long, private val requestedAt: Long) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val (social, chats) = withContext(Dispatchers.IO, MainActivityRunStoryStateRefreshLoadClosure(activity))
        // Drops the result if a newer refresh started or the profile changed while loading, so
        // stale data never overwrites newer state.
        if (sequence != activity.storyStateSequence || activity.session.activeProfileId != requestedProfileId) return
        activity.updateMemorySocial(social)
        val now = System.currentTimeMillis()
        val stories = social.stories
        // Refresh again once the next story expires.
        stories.map { it.expiresAtMs }.filter { it > now }.minOrNull()?.let {
            // The callback checks sequence and profile again because it fires later. For example,
            // stories expiring at now+5000 and now+90000 give one callback after 5000 ms.
            activity.root.postDelayed({ if (sequence == activity.storyStateSequence && activity.session.activeProfileId == requestedProfileId) activity.onStoryStateChanged("story_expired") }, (it - now).coerceAtLeast(1L))
        }
        // A story with expiresAtMs of zero or less counts as never expiring.
        val activeStories = stories.filter { it.uploadStatus !in setOf("failed", "deleted", "expired") && (it.expiresAtMs <= 0L || it.expiresAtMs > now) }
        // A user maps to true only when every active story of theirs is seen, so one unseen story
        // out of two gives false; users without active stories are absent.
        val presence = activeStories.groupBy { it.userId }.mapValues { entry -> entry.value.all { it.seen } }
        activity.roomUserRepositoryProvider.get().replaceStoryPresence(presence)
        activity.allChats = chats
        // Take the open chat from the new list but keep its loaded messages.
        activity.setActiveChat(activity.activeChat?.let { current -> activity.allChats.firstOrNull { it.id == current.id }?.copy(messages = current.messages) ?: current })
        val renderStarted = System.currentTimeMillis()
        if (render) {
            when {
                // The chat list redraws only while no chat is open.
                activity.currentTab == "Chats" && activity.activeChat == null -> activity.chatListRender?.invoke().also { Log.d("KrewPerf", "updateVisibleSurface surface=Chats ms=${System.currentTimeMillis() - renderStarted}") }
                activity.currentTab == "Updates" -> activity.updatesRenderSnapshot?.invoke().also { Log.d("KrewPerf", "updateVisibleSurface surface=Updates ms=${System.currentTimeMillis() - renderStarted}") }
                activity.currentTab == "Profile" -> activity.profileRenderSnapshot?.invoke().also { Log.d("KrewPerf", "updateVisibleSurface surface=Profile ms=${System.currentTimeMillis() - renderStarted}") }
                else -> Log.d("KrewPerf", "updateVisibleSurface surface=none ms=${System.currentTimeMillis() - renderStarted}")
            }
        }
        Log.d("KrewPerf", "onStoryStateChanged reason=$reason ms=${System.currentTimeMillis() - started}")
        Log.d("KrewChatList", "storyPresence applied reason=$reason stories=${stories.size} chatsWithRing=${activity.allChats.count { it.user.hasStory }}")
        // Time the refresh waited between being requested and starting.
        Log.d("KrewPerf", "onStoryStateChanged queuedMs=${started - requestedAt}")
    }
}
