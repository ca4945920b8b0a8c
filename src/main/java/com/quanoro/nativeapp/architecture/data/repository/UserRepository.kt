/*
 * Reads and updates user rows in the database of the session's active profile. Each method reads
 * the active profile id at call time, sanitizes it into a scope, opens that profile's database and
 * passes the same scope to every DAO call.
 */
package com.quanoro.nativeapp.architecture.data.repository

import androidx.room.withTransaction
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory
import com.quanoro.nativeapp.architecture.data.mapper.toDomain
import com.quanoro.nativeapp.architecture.domain.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserRepository(
    private val session: KrewSession,
    private val databaseFactory: KrewDatabaseFactory,
) {
    /**
     * Emits the domain user, or null while no row matches; the profile is fixed once the flow is
     * built.
     */
    fun observe(userId: String): Flow<User?> {
        val scope = KrewDatabaseFactory.sanitizeScope(
            session.activeProfileId,
        )
        return databaseFactory.forProfile(
            scope,
        ).userDao().observe(
            scope,
            userId,
        ).map { it?.toDomain() }
    }

    suspend fun updatePresence(
        userId: String,
        online: Boolean,
        lastSeenAtMs: Long?,
    ): Boolean {
        val scope = KrewDatabaseFactory.sanitizeScope(
            session.activeProfileId,
        )
        // True only if the DAO reports a changed row, so an unknown id gives false.
        return databaseFactory.forProfile(
            scope,
        ).userDao().updatePresence(
            scope,
            userId,
            online,
            lastSeenAtMs,
            System.currentTimeMillis(),
        ) > 0
    }

    suspend fun replaceStoryPresence(
        states: Map<String, Boolean>,
    ) {
        val scope = KrewDatabaseFactory.sanitizeScope(
            session.activeProfileId,
        )
        val database = databaseFactory.forProfile(
            scope,
        )
        val updatedAt = System.currentTimeMillis()
        // In one transaction, users listed before the clear are set again only when a key matches;
        // other users stay cleared and unmatched keys are ignored.
        database.withTransaction {
            val dao = database.userDao()
            val users = dao.all(scope)
            dao.clearStoryPresence(
                scope,
                updatedAt,
            )
            users.forEach { user ->
                val hasActiveStory = states.entries.firstOrNull {
                    // For example, key "Up7" and id "p7" both become "7"; among several matching
                    // keys, the first in map order wins.
                    it.key.normalized() == user.id.normalized()
                }?.value ?: return@forEach
                dao.updateStoryPresence(
                    scope,
                    user.id,
                    true,
                    hasActiveStory,
                    updatedAt,
                )
            }
        }
    }

    // Ids may carry a leading "u"/"U" and then "p"/"P" marker; compare them without it.
    private fun String.normalized(): String =
        trim()
            .removePrefix("u")
            .removePrefix("U")
            .removePrefix("p")
            .removePrefix("P")
}
