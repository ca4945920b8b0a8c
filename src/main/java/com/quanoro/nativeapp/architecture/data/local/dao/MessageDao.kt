/*
 * Queries and updates message rows in messages_v2 for one profileScope: paging chat history,
 * lookup by any of three identifiers, live-location updates, and outbox queries for pending or
 * failed rows. reconcile swaps a locally stored message for its server copy inside one
 * transaction.
 */
package com.quanoro.nativeapp.architecture.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Newest first. The id tie-break fixes the order of rows with equal createdAtMs, so OFFSET
     * pages neither repeat nor skip them. For example, limit 50 with offset 50 gives the 51st to
     * 100th newest messages.
     */
    @Query(
        """
        SELECT * FROM messages_v2
        WHERE profileScope = :scope AND chatId = :chatId
        ORDER BY createdAtMs DESC, id DESC
        LIMIT :limit OFFSET :offset
        """,
    )
    fun observePage(scope: String, chatId: String, limit: Int, offset: Int): Flow<List<MessageEntity>>

    @Query(
        """
        SELECT * FROM messages_v2
        WHERE profileScope = :scope AND chatId = :chatId
        ORDER BY createdAtMs DESC, id DESC
        LIMIT :limit OFFSET :offset
        """,
    )
    suspend fun page(scope: String, chatId: String, limit: Int, offset: Int): List<MessageEntity>

    @Query(
        """
        SELECT * FROM messages_v2
        WHERE profileScope = :scope AND chatId = :chatId
        ORDER BY createdAtMs DESC, id DESC
        LIMIT 1
        """,
    )
    suspend fun latest(scope: String, chatId: String): MessageEntity?

    @Query(
        """
        SELECT * FROM messages_v2
        WHERE profileScope = :scope AND chatId = :chatId
            AND (storageKey = :identity OR id = :identity OR clientMessageId = :identity)
        ORDER BY createdAtMs DESC, id DESC
        LIMIT 1
        """,
    )
    /**
     * Matches the given value against storageKey, id or clientMessageId. If several rows match, it
     * returns the newest.
     */
    suspend fun find(scope: String, chatId: String, identity: String): MessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    /**
     * With REPLACE, a row conflicting on a key is replaced outright rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<MessageEntity>)

    @Query("DELETE FROM messages_v2 WHERE profileScope = :scope AND storageKey = :storageKey")
    suspend fun deleteByStorageKey(scope: String, storageKey: String)

    @Query(
        """
        UPDATE messages_v2
        SET latitude = :latitude,
            longitude = :longitude,
            locationAccuracyMeters = :accuracy,
            liveLocationLastUpdatedAtMs = :updatedAtMs
        WHERE profileScope = :scope AND chatId = :chatId AND liveLocationSessionId = :sessionId
        """,
    )
    /**
     * Returns the number of rows changed; 0 means no message in that chat carries the session id.
     */
    suspend fun updateLiveLocation(
        scope: String,
        chatId: String,
        sessionId: String,
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
        updatedAtMs: Long,
    ): Int

    @Query(
        """
        UPDATE messages_v2
        SET liveLocationStatus = 'ended',
            liveLocationEndedAtMs = :endedAtMs
        WHERE profileScope = :scope AND chatId = :chatId AND liveLocationSessionId = :sessionId
        """,
    )
    /**
     * Sets the status to the literal 'ended' and returns the number of rows changed.
     */
    suspend fun endLiveLocation(scope: String, chatId: String, sessionId: String, endedAtMs: Long): Int

    @Query("DELETE FROM messages_v2 WHERE profileScope = :scope AND chatId = :chatId")
    suspend fun clearChat(scope: String, chatId: String)

    /**
     * Oldest first, so resending keeps the original send order.
     */
    @Query("SELECT * FROM messages_v2 WHERE profileScope = :scope AND status IN ('pending','failed') ORDER BY createdAtMs ASC")
    suspend fun pendingAndFailed(scope: String): List<MessageEntity>

    @Query("SELECT * FROM messages_v2 WHERE profileScope = :scope AND status = 'pending' ORDER BY createdAtMs ASC")
    suspend fun pending(scope: String): List<MessageEntity>

    @Query("SELECT COUNT(*) FROM messages_v2 WHERE profileScope = :scope AND chatId = :chatId AND status IN ('pending','failed')")
    suspend fun unsyncedCount(scope: String, chatId: String): Int

    @Query("SELECT COUNT(*) FROM messages_v2 WHERE profileScope = :scope")
    suspend fun count(scope: String): Int

    /**
     * Inserts the server row before deleting the local one, so the message never disappears
     * mid-swap. When both keys are equal, the upsert has already replaced the row and nothing is
     * deleted.
     */
    @Transaction
    suspend fun reconcile(scope: String, localStorageKey: String, server: MessageEntity) {
        upsert(server)
        if (localStorageKey != server.storageKey) deleteByStorageKey(scope, localStorageKey)
    }
}
