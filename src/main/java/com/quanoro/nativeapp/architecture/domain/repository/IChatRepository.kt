/*
 * Declares the chat store contract: chats are observed as Flows, and suspend calls load, refresh,
 * mark read, delete or pin them, with refresh, delete and pin returning Result.
 */
package com.quanoro.nativeapp.architecture.domain.repository

import com.quanoro.nativeapp.architecture.domain.model.Chat
import kotlinx.coroutines.flow.Flow

interface IChatRepository {

    fun observeChats(): Flow<List<Chat>>

    /**
     * The emitted chat is nullable, so collectors must handle a chat being absent.
     */
    fun observeChat(chatId: String): Flow<Chat?>

    suspend fun preload(limit: Int = 30): List<Chat>

    suspend fun refresh(): Result<Unit>

    /**
     * Refreshes a single chat; by default this falls back to a full refresh.
     */
    suspend fun refreshChat(chatId: String): Result<Unit> = refresh()

    suspend fun markRead(chatId: String)

    suspend fun delete(chatId: String): Result<Unit>

    suspend fun setPinned(
        chatId: String,
        pinned: Boolean,
    ): Result<Unit>
}
