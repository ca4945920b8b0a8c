/*
 * Serves chats for the currently active profile from that profile's Room database and keeps it in
 * step with the Krew API. Every public method first resolves a ProfileAccess (raw id, sanitized
 * scope, database), and most then run the legacy importer before touching local rows. The observe
 * flows combine chat rows with the scope's user rows and re-emit when either table changes.
 * Refresh methods fetch from the API and write the mapped entities in one transaction. Pin and
 * delete change the local row first, then call the API, and restore the saved row if that call
 * fails.
 */
package com.quanoro.nativeapp.architecture.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.architecture.data.local.KrewDatabase
import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity
import com.quanoro.nativeapp.architecture.data.mapper.toDomain
import com.quanoro.nativeapp.architecture.data.mapper.toEntities
import com.quanoro.nativeapp.architecture.data.migration.LegacyChatImporter
import com.quanoro.nativeapp.architecture.data.remote.KrewApiService
import com.quanoro.nativeapp.architecture.domain.model.Chat
import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Chat repository backed by the active profile's Room database and the Krew API. */
class ChatRepository(
    private val session: KrewSession,
    private val databaseFactory: KrewDatabaseFactory,
    private val api: KrewApiService,
    private val importer: LegacyChatImporter,
) : IChatRepository {

    /** Resolve the profile that will own this request. Callers must not pass scope. */
    private fun profile(): ProfileAccess {
        val raw = session.activeProfileId
        // The raw id may be null and goes only to the importer and API. The sanitized scope both
        // selects the database and filters every DAO query.
        val scope = KrewDatabaseFactory.sanitizeScope(raw)
        return ProfileAccess(
            rawId = raw,
            scope = scope,
            database = databaseFactory.forProfile(scope),
        )
    }

    override fun observeChats(): Flow<List<Chat>> = flow {
        // The flow is cold, so the profile is resolved again on each collection. A collector that
        // starts after a profile switch reads the new profile's database.
        val access = profile()
        // Runs before the DAO flows are subscribed, so it finishes before any list is emitted.
        importer.importIfNeeded(access.rawId)
        emitAll(
            combine(
                access.database.chatDao().observeAll(access.scope),
                access.database.userDao().observeAll(access.scope),
                ChatRepositoryObserveChatsWithPeersClosure(this@ChatRepository, access),
            ).flowOn(Dispatchers.Default)
        )
    }

    /**
     * All users of the scope are observed, not just the peer, so any user change re-runs the
     * combine for this chat.
     */
    override fun observeChat(chatId: String): Flow<Chat?> = flow {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        emitAll(
            combine(
                access.database.chatDao().observe(access.scope, chatId),
                access.database.userDao().observeAll(access.scope),
                ChatRepositoryObserveChatWithPeerClosure(this@ChatRepository, access),
            ).flowOn(Dispatchers.Default)
        )
    }

    override suspend fun refresh(): Result<Unit> = runCatching {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        val response = api.social(access.rawId, cacheControl = "no-cache") // a refresh asks the server, not the 15 s HTTP cache
        // Every mapped entity carries the active scope, so rows land under the same profile that
        // made the request.
        val mapped = response.chats.map { it.toEntities(access.scope) }
        // The transaction stores all chats or none. A failure here or in the API call becomes
        // Result.failure through runCatching.
        access.database.withTransaction(ChatRepositoryRefreshStoreChatsClosure(mapped, access))
    }

    override suspend fun refreshChat(chatId: String): Result<Unit> = runCatching {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        // One API chat is split into its peer user, the chat row and its messages.
        val (user, chat, messages) = api.chat(chatId, access.rawId).chat.toEntities(access.scope)
        access.database.withTransaction(ChatRepositoryRefreshChatStoreChatClosure(access, user, chatId, chat, messages))
    }

    override suspend fun preload(limit: Int): List<Chat> {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        // Reads only the local database and makes no network call.
        val chats = access.database.chatDao().preload(access.scope, limit)
        // Peer ids are deduplicated, so one query covers chats that share a peer.
        val users = access.database.userDao()
            .getByIds(access.scope, chats.map { it.peerUserId }.distinct())
            .associateBy { it.id }
        // A peer missing from the users table gets a placeholder. For example, a chat with peer
        // "u7" and no "u7" user row is shown with the chat's own title and avatar.
        return chats.map { entity ->
            val other = users[entity.peerUserId] ?: placeholderUser(
                access.scope,
                entity.peerUserId,
                fallbackTitle = entity.title,
                fallbackAvatar = entity.avatarUrl,
            )
            entity.toDomain(other)
        }
    }

    override suspend fun markRead(chatId: String) {
        Log.e("READ_CALL_SITE", "architecture.ChatRepository.markRead chatId=$chatId thread=${Thread.currentThread().name}", Throwable("ARCHITECTURE_MARK_READ_CALL_TRACE"))
        val access = profile()
        val dao = access.database.chatDao()
        // The local read mark is kept even when the API call fails. The failure is only logged,
        // and this method skips the importer.
        dao.markRead(access.scope, chatId, System.currentTimeMillis())
        runCatching { api.markRead(chatId, profileId = access.rawId) }
            .onFailure { Log.w("KrewRoom", "markRead sync failed chatId=$chatId", it) }
    }

    override suspend fun setPinned(chatId: String, pinned: Boolean): Result<Unit> = runCatching {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        // A chat that is not stored locally ends the call with success, and no API request is
        // made.
        val current = access.database.chatDao().get(access.scope, chatId) ?: return@runCatching
        // Pinning keeps the existing order or uses 0 when there is none, so null becomes 0 and 3
        // stays 3. Unpinning clears it to null.
        access.database.chatDao().setPinned(
            access.scope, chatId, pinned,
            pinOrder = if (pinned) (current.pinOrder ?: 0) else null,
            now = System.currentTimeMillis(),
        )
        // The inner runCatching lets the saved row be restored before the error reaches the outer
        // Result.
        runCatching { api.pin(chatId, mapOf("pinned" to pinned), access.rawId) }
            .onFailure {
                // Roll back the optimistic local change and rethrow.
                access.database.chatDao().upsert(current)
                throw it
            }
    }

    override suspend fun delete(chatId: String): Result<Unit> = runCatching {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        val current = access.database.chatDao().get(access.scope, chatId) ?: return@runCatching
        access.database.chatDao().delete(access.scope, chatId)
        runCatching { api.deleteChat(chatId, profileId = access.rawId) }
            .also { if (it.isSuccess) access.database.messageDao().clearChat(access.scope, chatId) }
            .onFailure {
                access.database.chatDao().upsert(current)
                throw it
            }
    }

    /**
     * Builds an in-memory user that is offline, has no story and has updatedAtMs 0. In this class
     * it is used only by preload and is never written to the database.
     */
    internal fun placeholderUser(
        scope: String,
        id: String,
        fallbackTitle: String,
        fallbackAvatar: String?,
    ) = UserEntity(
        id = id,
        profileScope = scope,
        name = fallbackTitle,
        handle = "",
        avatarUrl = fallbackAvatar,
        online = false,
        lastSeenAtMs = null,
        hasStory = false,
        storySeen = false,
        updatedAtMs = 0L,
    )

    /** Active profile id, its sanitized scope and the database that belongs to it. */
    internal data class ProfileAccess(
        val rawId: String?,
        val scope: String,
        val database: KrewDatabase,
    )
}
