/*
 * Builds the story state refresh data by refreshing cached story presence and then reading the
 * cached social data and a normalized, ordered chat list, which are returned together as a pair.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRunStoryStateRefreshLoadClosure(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Pair<KrewSocial, List<KrewChat>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<KrewSocial, List<KrewChat>> {
        val startedAt = System.currentTimeMillis()
        // This runs before cachedSocial, so the social value returned reflects the refresh.
        activity.api.refreshCachedStoryPresence()
        val social = activity.api.cachedSocial()
        val chats = activity.chatRepository.getChatsSnapshot()
            .map(activity::normalizeChatIdentity)
            .let(activity::orderChatsForList)
        // The logged time covers the refresh, the social read and the chat ordering together.
        Log.d("KrewPerf", "storyPresenceCompute ms=${System.currentTimeMillis() - startedAt}")
        return social to chats
    }
}
