/*
 * Toggles the like on one comment, then refetches all of the post's comments and re-renders them
 * with the same reply state and input. Each failure first goes to handleAuthFailure and shows a
 * toast only when that returns false.
 */
package com.quanoro.nativeapp

import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderCircleCommentsLikeCommentClosure(
    private val activity: MainActivity,
    private val post: KrewPost,
    private val comment: KrewPostComment,
    private val target: LinearLayout,
    private val replyTarget: Array<KrewPostComment?>,
    private val input: EditText,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            api.togglePostCommentLike(post.id, comment.id).onSuccess {
                // Comments are reloaded rather than patched locally, so the like count shown comes
                // from the server.
                api.postComments(post.id).onSuccess { comments ->
                    renderCircleComments(target, post, comments, replyTarget, input)
                }.onFailure {
                    if (!handleAuthFailure(it)) toast(it.message ?: "Could not load comments")
                }
            }.onFailure {
                if (!handleAuthFailure(it)) toast(it.message ?: "Could not like comment")
            }
        }
    }
}
