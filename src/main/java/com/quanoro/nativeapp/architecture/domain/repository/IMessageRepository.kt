/*
 * Declares the per-chat message store contract: a Flow for display, offset paging for history, and
 * suspend calls that send, edit, react, delete, retry, merge and update messages. Every call
 * except drainPending takes a chat id; existing messages are addressed by an identity string,
 * while retry takes a client message id.
 */
package com.quanoro.nativeapp.architecture.domain.repository

import com.quanoro.nativeapp.architecture.domain.model.Message
import kotlinx.coroutines.flow.Flow

interface IMessageRepository {

    /**
     * The default limit of 50 matches page's default, so the observed list and one page hold the
     * same number of messages.
     */
    fun observeMessages(
        chatId: String,
        limit: Int = 50,
    ): Flow<List<Message>>

    /**
     * Returns up to [limit] messages starting at [offset].
     */
    suspend fun page(
        chatId: String,
        offset: Int,
        limit: Int = 50,
    ): List<Message>

    /**
     * Both send calls return the Message directly, unlike edit, react and retry, which wrap it in
     * Result.
     */
    suspend fun sendText(
        chatId: String,
        text: String,
        replyToId: String? = null,
    ): Message

    suspend fun sendMedia(
        chatId: String,
        localPath: String,
        mimeType: String,
        fileName: String,
        messageType: String,
        text: String = "",
        replyToId: String? = null,
    ): Message

    suspend fun edit(
        chatId: String,
        identity: String,
        text: String,
    ): Result<Message>

    /**
     * The emoji parameter is nullable, so callers may pass null.
     */
    suspend fun react(
        chatId: String,
        identity: String,
        emoji: String?,
    ): Result<Message>

    suspend fun delete(
        chatId: String,
        identity: String,
        forEveryone: Boolean,
    ): Result<Unit>

    suspend fun retry(
        chatId: String,
        clientMessageId: String,
    ): Result<Message>

    /**
     * incrementUnread defaults to false, so callers must pass true explicitly to ask for it.
     */
    suspend fun mergeIncoming(
        chatId: String,
        message: Message,
        incrementUnread: Boolean = false,
    )

    suspend fun updateStatus(
        chatId: String,
        identity: String,
        status: String,
    )

    suspend fun remove(
        chatId: String,
        identities: Set<String>,
    )

    suspend fun updateLiveLocation(
        chatId: String,
        sessionId: String,
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
        updatedAtMs: Long,
    ): Boolean

    suspend fun endLiveLocation(
        chatId: String,
        sessionId: String,
        endedAtMs: Long,
    ): Boolean

    /**
     * The only call not scoped to a chat; it reports its outcome as Result<Unit>.
     */
    suspend fun drainPending(): Result<Unit>
}
