/*
 * Deletes a story on the server after it has already been removed locally. On failure the story is
 * put back locally; an auth failure then ends handling quietly, and any other error is shown as a
 * toast with its message or a fallback.
 */
package com.quanoro.nativeapp

import android.util.Log

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowDeleteStoryDialogDeleteOnServerClosure(
    private val activity: MainActivity,
    private val deleteId: String,
    private val story: KrewStory
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        activity.api.deleteStory(deleteId)
            .onSuccess { Log.d("KrewStoryDelete", "apiSuccess storyId=$deleteId") }
            .onFailure {
                Log.w("KrewStoryDelete", "apiFailed storyId=$deleteId", it)
                // The restore runs before the auth check, so the story comes back even when the
                // failure was an auth failure.
                activity.restoreDeletedStoryLocally(story)
                if (activity.handleAuthFailure(it)) return
                activity.toast(it.message ?: "Could not delete story; restored locally")
            }
    }
}
