/*
 * Leaves a group optimistically: the chat is removed from allChats before the API call. Success
 * toasts and returns to the chat list. Failure puts the chat back and, unless auth handling takes
 * over, toasts the error and reopens the group's info screen.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowGroupInfoScreenLeaveGroupClosure(
  private val activity: MainActivity,
  private val chat: KrewChat,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    activity.allChats = activity.allChats.filterNot { it.id == chat.id }
    val result = activity.api.leaveGroupChat(chat.id)
    result.onSuccess {
      activity.toast("Exited group")
      activity.showChats()
    }
    // The none check stops the chat from being added twice when it is already back in allChats.
    result.onFailure { throwable ->
      if (activity.allChats.none { it.id == chat.id }) activity.allChats = activity.allChats + chat
      if (activity.handleAuthFailure(throwable)) return
      activity.toast(throwable.message ?: "Could not exit group")
      activity.showGroupInfoScreen(chat)
    }
  }
}
