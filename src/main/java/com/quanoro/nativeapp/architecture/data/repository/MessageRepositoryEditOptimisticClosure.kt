/*
 * Suspend callback that writes an optimistic domain message into local storage, then refreshes the
 * chat preview so it reflects that optimistic version.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.mapper.toEntity
import com.quanoro.nativeapp.architecture.domain.model.Message

internal class MessageRepositoryEditOptimisticClosure(
    private val access: MessageRepository.ProfileAccess,
    private val optimistic: Message,
    private val stored: MessageEntity,
    private val repository: MessageRepository,
    private val chatId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val dao = access.database.messageDao()
        // Converts using stored.rawJson, so the written row keeps the stored message's raw
        // payload.
        dao.upsert(optimistic.toEntity(stored.rawJson))
        repository.refreshChatPreview(access, chatId)
    }
}
