/*
 * Submits the group form. It creates a new group when no chat is being edited and otherwise
 * updates that chat, sending the name text as typed plus the member and admin ids. Success toasts,
 * reloads chats from the local database and opens the group detail. Failure resets the saving
 * state so the form can be sent again.
 */
package com.quanoro.nativeapp

import android.widget.Button
import android.widget.EditText
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowGroupFormSaveGroupClosure(
  private val selectedMembers: Set<String>,
  private val selectedAdmins: Set<String>,
  private val editing: KrewChat?,
  private val activity: MainActivity,
  private val name: EditText,
  private val saving: AtomicReference<Boolean?>,
  private val applyButton: Button,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Admins are merged into members, so every admin is also sent as a member, and the set union
    // drops duplicates; for example, members {a, b} plus admins {b, c} gives a, b, c.
    val memberIds = (selectedMembers + selectedAdmins).toList()
    val adminIds = selectedAdmins.toList()
    val result = if (editing == null) {
      activity.api.createGroupChat(name.text.toString(), memberIds, adminIds)
    } else {
      activity.api.updateGroupChat(editing.id, name.text.toString(), memberIds, adminIds)
    }
    result.onSuccess { chat ->
      activity.toast(if (editing == null) "Group created" else "Group updated")
      activity.reloadChatsFromLocalDb(false)
      activity.showGroupDetail(chat)
    }
    result.onFailure { throwable ->
      if (activity.handleAuthFailure(throwable)) return
      activity.toast(throwable.message ?: "Could not save group")
      // This reset runs only for non-auth failures, because an auth failure returns first and
      // leaves the button and name field disabled.
      saving.set(false)
      applyButton.isEnabled = true
      name.isEnabled = true
      applyButton.text = if (editing == null) "Create group" else "Save group"
    }
  }
}
