/*
 * Saves a sent text message locally, then sets its chat's preview to the message text and both
 * timestamps to the send time.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.mapper.toEntity
import com.quanoro.nativeapp.architecture.domain.model.Message

internal class TextSendUpdate(
    private val access: MessageRepository.ProfileAccess,
    private val message: Message,
    private val chatId: String,
    private val text: String,
    private val now: Long,
) {
    suspend fun run() {
        access.database.messageDao().upsert(message.toEntity())
        // When the chat row is missing, run stops after the message upsert and leaves the chat
        // unchanged.
        val chat = access.database.chatDao().get(access.scope, chatId) ?: return
        access.database.chatDao().upsert(
            chat.copy(
                lastMessage = text,
                latestMessageAtMs = now,
                updatedAtMs = now,
            ),
        )
    }
}
