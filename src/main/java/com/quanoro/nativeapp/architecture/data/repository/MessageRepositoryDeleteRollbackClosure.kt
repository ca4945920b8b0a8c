/*
 * Suspend callback that writes a captured message entity back unchanged, then refreshes the chat
 * preview so it reflects the restored row.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity

internal class MessageRepositoryDeleteRollbackClosure(
    private val access: MessageRepository.ProfileAccess,
    private val stored: MessageEntity,
    private val repository: MessageRepository,
    private val chatId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val dao = access.database.messageDao()
        // Writes the full snapshot, so the row matches it again.
        dao.upsert(stored)
        repository.refreshChatPreview(access, chatId)
    }
}
