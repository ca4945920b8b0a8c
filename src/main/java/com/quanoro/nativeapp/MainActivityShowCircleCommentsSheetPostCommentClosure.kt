/*
 * Sends the comment body to the post, with parentId set for a reply. On success, it hands the
 * saved comment to the renderer together with the list, the reply target holder and the composer.
 */
package com.quanoro.nativeapp

import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

/** Posts a comment (or reply) and re-renders the comment list. */
internal class MainActivityShowCircleCommentsSheetPostCommentClosure(
    private val activity: MainActivity,
    private val post: KrewPost,
    private val body: String,
    private val parentId: String?,
    private val list: LinearLayout,
    private val replyTarget: Array<KrewPostComment?>,
    private val composer: EditText,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
            // Auth failures are left to handleAuthFailure; other errors toast the message or a
            // fixed fallback.
            activity.api.createPostComment(post.id, body, parentId).onSuccess { saved ->
                activity.renderCircleComments(list, post, saved, replyTarget, composer)
            }.onFailure { err ->
                if (!activity.handleAuthFailure(err)) activity.toast(err.message ?: "Could not comment")
            }
    }
}
