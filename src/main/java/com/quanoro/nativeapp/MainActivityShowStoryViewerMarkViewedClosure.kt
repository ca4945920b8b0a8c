/*
 * Marks a story as viewed on the server. If that fails, the story id is removed from the locally
 * seen set so the story counts as unseen again, and the error is logged unless auth handling took
 * it.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowStoryViewerMarkViewedClosure(
    private val activity: MainActivity,
    private val viewStoryId: String,
    private val locallySeenStoryKeys: MutableSet<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.viewStory(viewStoryId).onFailure { error ->
            locallySeenStoryKeys.remove(viewStoryId)
            if (!activity.handleAuthFailure(error)) Log.w("KrewStory", "Could not mark story viewed", error)
        }
    }
}
