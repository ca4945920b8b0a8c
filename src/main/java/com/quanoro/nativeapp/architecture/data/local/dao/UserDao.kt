/*
 * Stores and observes user rows in users_v2 per profileScope, with targeted updates for online
 * presence and story flags. These updates change only the named columns and updatedAtMs, and leave
 * the rest of each row as stored.
 */
package com.quanoro.nativeapp.architecture.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM users_v2 WHERE profileScope = :scope")
    fun observeAll(scope: String): Flow<List<UserEntity>>

    @Query("SELECT * FROM users_v2 WHERE profileScope = :scope")
    suspend fun all(scope: String): List<UserEntity>

    @Query("SELECT * FROM users_v2 WHERE profileScope = :scope AND id = :userId LIMIT 1")
    fun observe(scope: String, userId: String): Flow<UserEntity?>

    /**
     * Ids with no stored row are simply absent from the result, so it can be shorter than ids.
     */
    @Query("SELECT * FROM users_v2 WHERE profileScope = :scope AND id IN (:ids)")
    suspend fun getByIds(scope: String, ids: List<String>): List<UserEntity>

    @Upsert
    suspend fun upsert(user: UserEntity)

    @Upsert
    suspend fun upsertAll(users: List<UserEntity>)

    @Query(
        "UPDATE users_v2 SET online = :online, lastSeenAtMs = :lastSeenAtMs, updatedAtMs = :updatedAtMs " +
            "WHERE profileScope = :scope AND id = :userId",
    )
    /**
     * Returns the number of rows changed; 0 means the user is not stored in this scope, and no row
     * is created.
     */
    suspend fun updatePresence(scope: String, userId: String, online: Boolean, lastSeenAtMs: Long?, updatedAtMs: Long): Int

    @Query("UPDATE users_v2 SET hasStory = :hasStory, storySeen = :storySeen, updatedAtMs = :updatedAtMs WHERE profileScope = :scope AND id = :userId")
    suspend fun updateStoryPresence(scope: String, userId: String, hasStory: Boolean, storySeen: Boolean, updatedAtMs: Long)

    /**
     * Resets the story flags for every user in the scope at once.
     */
    @Query("UPDATE users_v2 SET hasStory = 0, storySeen = 0, updatedAtMs = :updatedAtMs WHERE profileScope = :scope")
    suspend fun clearStoryPresence(scope: String, updatedAtMs: Long)

    /**
     * Deletes only users; chats and messages of the scope stay.
     */
    @Query("DELETE FROM users_v2 WHERE profileScope = :scope")
    suspend fun clear(scope: String)
}
