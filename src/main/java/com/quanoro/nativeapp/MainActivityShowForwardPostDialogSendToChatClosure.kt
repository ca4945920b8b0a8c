/*
 * Sends a post into a chat. The source circle is passed when one is given, and the post's own
 * circleId is used otherwise. Success toasts the chat user's name; failure either ends quietly
 * after auth handling or toasts the error or a fallback.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowForwardPostDialogSendToChatClosure(
  private val activity: MainActivity,
  private val chat: KrewChat,
  private val post: KrewPost,
  private val sourceCircleId: String?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val result = activity.api.forwardPostToChat(chat.id, post.id, sourceCircleId ?: post.circleId)
    result.onSuccess { activity.toast("Sent to ${chat.user.name}") }
    result.onFailure { throwable ->
      if (activity.handleAuthFailure(throwable)) return
      activity.toast(throwable.message ?: "Could not send feed")
    }
  }
}
