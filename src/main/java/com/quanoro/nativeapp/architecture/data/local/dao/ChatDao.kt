package com.quanoro.nativeapp.architecture.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope ORDER BY pinned DESC, COALESCE(pinOrder, 1000000) ASC, updatedAtMs DESC")
    fun observeAll(scope: String): Flow<List<ChatEntity>>

    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope ORDER BY pinned DESC, COALESCE(pinOrder, 1000000) ASC, updatedAtMs DESC")
    suspend fun all(scope: String): List<ChatEntity>

    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope ORDER BY pinned DESC, COALESCE(pinOrder, 1000000) ASC, updatedAtMs DESC LIMIT :limit")
    suspend fun preload(scope: String, limit: Int): List<ChatEntity>

    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope AND chatId = :chatId")
    suspend fun get(scope: String, chatId: String): ChatEntity?

    @Query("SELECT * FROM chats_v2 WHERE profileScope = :scope AND chatId = :chatId")
    fun observe(scope: String, chatId: String): Flow<ChatEntity?>

    @Query("SELECT COUNT(*) FROM chats_v2 WHERE profileScope = :scope")
    suspend fun count(scope: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(chat: ChatEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(chats: List<ChatEntity>)

    @Query("DELETE FROM chats_v2 WHERE profileScope = :scope AND chatId = :chatId")
    suspend fun delete(scope: String, chatId: String)

    @Query("UPDATE chats_v2 SET unreadCount = 0, unreadMarkerMessageId = NULL, localUpdatedAtMs = :now, syncState = 'saved' WHERE profileScope = :scope AND chatId = :chatId")
    suspend fun markRead(scope: String, chatId: String, now: Long)

    @Query("UPDATE chats_v2 SET pinned = :pinned, pinOrder = :pinOrder, localUpdatedAtMs = :now, syncState = 'saved' WHERE profileScope = :scope AND chatId = :chatId")
    suspend fun setPinned(scope: String, chatId: String, pinned: Boolean, pinOrder: Int?, now: Long)
}
