/*
 * Reads and writes chat rows in chats_v2, always filtered by profileScope, with observeAll giving
 * the ordered live list for display.
 */
package com.quanoro.nativeapp.architecture.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Pinned chats come first, ordered by pinOrder. A null pinOrder counts as the Int maximum, so
     * those pins sort after numbered ones. For unpinned rows the CASE yields NULL for every row,
     * so they fall through to recency. Example: pinned C(1), A(2), B(null), then unpinned D gives
     * C, A, B, D.
     */
    @Query(
        """
        SELECT * FROM chats_v2
        WHERE profileScope = :scope
        ORDER BY pinned DESC,
            CASE WHEN pinned = 1 THEN COALESCE(pinOrder, 2147483647) END ASC,
            latestMessageAtMs DESC,
            updatedAtMs DESC
    """,
    )
    fun observeAll(scope: String): Flow<List<ChatEntity>>

    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope")
    suspend fun all(scope: String): List<ChatEntity>

    /**
     * Returns the limit most recent chats by latest message time, with no pinned ordering.
     */
    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope ORDER BY latestMessageAtMs DESC LIMIT :limit")
    suspend fun preload(scope: String, limit: Int): List<ChatEntity>

    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope AND id = :chatId LIMIT 1")
    suspend fun get(scope: String, chatId: String): ChatEntity?

    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope AND id = :chatId LIMIT 1")
    fun observe(scope: String, chatId: String): Flow<ChatEntity?>

    @Query("SELECT COUNT(*) FROM chats_v2 WHERE profileScope = :scope")
    suspend fun count(scope: String): Int

    @Upsert
    suspend fun upsert(chat: ChatEntity)

    @Upsert
    suspend fun upsertAll(chats: List<ChatEntity>)

    @Query("DELETE FROM chats_v2 WHERE profileScope = :scope AND id = :chatId")
    suspend fun delete(scope: String, chatId: String)

    /**
     * Also bumps updatedAtMs, so the row changes and observers of observeAll receive a new
     * emission.
     */
    @Query("UPDATE chats_v2 SET unreadCount = 0, updatedAtMs = :now WHERE profileScope = :scope AND id = :chatId")
    suspend fun markRead(scope: String, chatId: String, now: Long)

    /**
     * Passing a null pinOrder places a pinned chat after the numbered pins in observeAll.
     */
    @Query("UPDATE chats_v2 SET pinned = :pinned, pinOrder = :pinOrder, updatedAtMs = :now WHERE profileScope = :scope AND id = :chatId")
    suspend fun setPinned(scope: String, chatId: String, pinned: Boolean, pinOrder: Int?, now: Long)
}
