/*
 * Runs as a suspend block that deletes one post. It closes the confirmation dialog and, when the
 * post belongs to a circle, hides it locally first. It then asks the server to delete it, and on
 * failure it drops the id from the local-deletion set.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import kotlinx.coroutines.CoroutineScope

internal class MainActivityConfirmDeletePostApiClosure(
    private val circleId: String?,
    private val activity: MainActivity,
    private val post: KrewPost,
    private val dialog: Dialog,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            dialog.dismiss()
            // Hide the post right away; it is restored if the server delete fails.
            if (circleId != null) {
                locallyDeletedPostIds.add(post.id)
                // A circle with no cached posts ends up with an empty list entry rather than none.
                circlePostCache[circleId] = (circlePostCache[circleId].orEmpty()).filterNot { it.id == post.id }
                showCircleDetail(circleId)
            }
            api.deletePost(post.id).onFailure { error ->
                locallyDeletedPostIds.remove(post.id)
                if (!handleAuthFailure(error)) toast(error.message ?: "Could not delete post")
                if (circleId != null) showCircleDetail(circleId)
            }
        }
    }
}
