/*
 * Forwards a post into a circle and confirms with a toast naming the circle. On failure, auth
 * handling may end it quietly; otherwise the error is shown as a toast.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowForwardPostDialogPostToCircleClosure(
    private val activity: MainActivity,
    private val post: KrewPost,
    private val circle: KrewCircle
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        activity.api.forwardPostToCircle(post.id, circle.id)
            .onSuccess {
                // The API may return no post. When it does return one, that post goes to the front
                // of the circle's cached list, and a circle with no cached list is treated as
                // empty.
                it?.let { newPost ->
                    activity.circlePostCache[circle.id] = listOf(newPost) + activity.circlePostCache[circle.id].orEmpty()
                }
                activity.toast("Posted to ${circle.name}")
            }
            .onFailure {
                if (activity.handleAuthFailure(it)) return
                activity.toast(it.message ?: "Could not forward post")
            }
    }
}
