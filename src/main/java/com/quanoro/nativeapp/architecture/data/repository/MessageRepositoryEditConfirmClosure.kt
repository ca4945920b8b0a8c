/*
 * Suspend callback that reconciles the stored message row with a confirmed entity in the profile
 * scope, then refreshes the chat preview.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity

internal class MessageRepositoryEditConfirmClosure(
    private val access: MessageRepository.ProfileAccess,
    private val stored: MessageEntity,
    private val confirmed: MessageEntity,
    private val repository: MessageRepository,
    private val chatId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val dao = access.database.messageDao()
        // The stored entity's key, not the confirmed entity's, picks which existing row is
        // reconciled.
        dao.reconcile(access.scope, stored.storageKey, confirmed)
        repository.refreshChatPreview(access, chatId)
    }
}
