package com.quanoro.nativeapp.architecture.data.repository

import androidx.room.withTransaction
import com.quanoro.nativeapp.KrewApi
import com.quanoro.nativeapp.KrewMediaUploadWorker
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.architecture.data.local.KrewDatabase
import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory
import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.mapper.toDomain
import com.quanoro.nativeapp.architecture.data.mapper.toEntity
import com.quanoro.nativeapp.architecture.data.mapper.toV2Entity
import com.quanoro.nativeapp.architecture.data.migration.LegacyChatImporter
import com.quanoro.nativeapp.architecture.data.remote.KrewApiService
import com.quanoro.nativeapp.architecture.data.remote.dto.SendMessageRequest
import com.quanoro.nativeapp.architecture.domain.model.Message
import com.quanoro.nativeapp.architecture.domain.model.MessageReaction
import com.quanoro.nativeapp.architecture.domain.model.MessageStatus
import com.quanoro.nativeapp.architecture.domain.model.MessageType
import com.quanoro.nativeapp.architecture.domain.model.ReplyPreview
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessageRepository(
    private val session: KrewSession,
    private val databaseFactory: KrewDatabaseFactory,
    private val api: KrewApiService,
    private val legacyApi: KrewApi,
    private val importer: LegacyChatImporter,
    private val syncScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : IMessageRepository {
    private data class ProfileAccess(
        val rawId: String?,
        val scope: String,
        val database: KrewDatabase,
    )

    private val sendMutex = Mutex()

    private fun profile(): ProfileAccess {
        val raw = session.activeProfileId
        val scope = KrewDatabaseFactory.sanitizeScope(raw)
        return ProfileAccess(raw, scope, databaseFactory.forProfile(scope))
    }

    private fun storedProfile(scope: String): ProfileAccess {
        val safeScope = KrewDatabaseFactory.sanitizeScope(scope)
        return ProfileAccess(null, safeScope, databaseFactory.forProfile(safeScope))
    }

    override fun observeMessages(chatId: String, limit: Int): Flow<List<Message>> = flow {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        emitAll(
            access.database.messageDao().observePage(access.scope, chatId, limit, 0).map { rows ->
                rows.map { it.toDomain() }
            }.flowOn(Dispatchers.Default),
        )
    }

    override suspend fun page(chatId: String, offset: Int, limit: Int): List<Message> {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        return access.database.messageDao().page(access.scope, chatId, limit, offset).map { it.toDomain() }.asReversed()
    }

    override suspend fun sendText(chatId: String, text: String, replyToId: String?): Message {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        val now = System.currentTimeMillis()
        val clientId = "local-${UUID.randomUUID()}"
        val replyTo = replyToId?.let { access.database.messageDao().find(access.scope, chatId, it)?.toDomain() }?.let {
            ReplyPreview(it.id, it.clientMessageId, it.senderName, it.text, it.type)
        }
        val message = Message(
            id = clientId,
            profileScope = access.scope,
            chatId = chatId,
            clientMessageId = clientId,
            isMine = true,
            text = text,
            type = MessageType.TEXT,
            status = MessageStatus.PENDING,
            createdAtMs = now,
            updatedAtMs = now,
            replyTo = replyTo,
        )
        access.database.withTransaction {
            access.database.messageDao().upsert(message.toEntity())
            val chat = access.database.chatDao().get(access.scope, chatId)
            if (chat != null) {
                access.database.chatDao().upsert(
                    chat.copy(
                        lastMessageId = clientId,
                        lastMessageAtMs = now,
                        lastPreview = text,
                        updatedAtMs = now,
                    ),
                )
            }
        }
        syncScope.launch { runCatching { sendQueued(access, chatId, clientId) } }
        return message
    }

    override suspend fun sendMedia(
        chatId: String,
        localPath: String,
        mimeType: String,
        fileName: String,
        messageType: String,
        text: String,
        replyToId: String?,
    ): Message {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        val now = System.currentTimeMillis()
        val clientId = "local-${UUID.randomUUID()}"
        val type = when (messageType.lowercase()) {
            "image" -> MessageType.IMAGE
            "video" -> MessageType.VIDEO
            "audio", "voice" -> MessageType.AUDIO
            "sticker" -> MessageType.STICKER
            else -> MessageType.FILE
        }
        val replyTo = replyToId?.let { access.database.messageDao().find(access.scope, chatId, it)?.toDomain() }?.let {
            ReplyPreview(it.id, it.clientMessageId, it.senderName, it.text, it.type)
        }
        val message = Message(
            id = clientId,
            profileScope = access.scope,
            chatId = chatId,
            clientMessageId = clientId,
            isMine = true,
            text = text,
            type = type,
            status = MessageStatus.PENDING,
            createdAtMs = now,
            updatedAtMs = now,
            mediaUrl = File(localPath).toURI().toString(),
            mimeType = mimeType,
            fileName = fileName,
            localPath = localPath,
            replyTo = replyTo,
        )
        access.database.withTransaction {
            // The local file path is kept with the row so the queued upload can find it.
            access.database.messageDao().upsert(message.toEntity(rawJson = localPath))
            val chat = access.database.chatDao().get(access.scope, chatId)
            if (chat != null) {
                access.database.chatDao().upsert(
                    chat.copy(
                        lastMessageId = clientId,
                        lastMessageAtMs = now,
                        lastPreview = text.ifBlank { type.name.lowercase() },
                        updatedAtMs = now,
                    ),
                )
            }
        }
        syncScope.launch { runCatching { sendQueued(access, chatId, clientId) } }
        return message
    }

    override suspend fun retry(chatId: String, clientMessageId: String): Result<Message> = runCatching {
        val access = profile()
        val row = requireNotNull(access.database.messageDao().find(access.scope, chatId, clientMessageId))
        access.database.messageDao().upsert(row.copy(status = MessageStatus.PENDING.name.lowercase(), updatedAtMs = System.currentTimeMillis()))
        sendQueued(access, chatId, clientMessageId)
    }

    override suspend fun drainPending(): Result<Unit> = runCatching {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        access.database.messageDao().pending(access.scope).forEach { sendQueued(access, it.chatId, it.storageKey) }
    }

    override suspend fun mergeIncoming(chatId: String, message: Message, incrementUnread: Boolean) {
        val access = message.profileScope?.takeIf { it.isNotBlank() }?.let(::storedProfile) ?: profile()
        val entity = message.copy(profileScope = access.scope, chatId = chatId).toEntity()
        val dao = access.database.messageDao()
        val existing = message.clientMessageId?.let { dao.find(access.scope, chatId, it) }
            ?: message.serverMessageId?.let { dao.find(access.scope, chatId, it) }
            ?: message.id.takeIf { it.isNotBlank() }?.let { dao.find(access.scope, chatId, it) }
        val isNew = existing == null
        access.database.withTransaction {
            val row = if (existing == null) {
                entity
            } else {
                confirmedEntity(existing, entity)
                    .copy(updatedAtMs = maxOf(existing.updatedAtMs, entity.updatedAtMs))
            }
            dao.upsert(row)
            access.database.chatDao().get(access.scope, chatId)?.let { chat ->
                val chatRow = chat.copy(
                    lastMessageId = row.clientMessageId,
                    lastMessageAtMs = row.createdAtMs,
                    lastPreview = row.text,
                    unreadCount = if (isNew && incrementUnread) chat.unreadCount + 1 else chat.unreadCount,
                    updatedAtMs = System.currentTimeMillis(),
                )
                access.database.chatDao().upsert(chatRow)
            }
        }
    }

    override suspend fun updateStatus(chatId: String, identity: String, status: String) {
        val access = profile()
        val dao = access.database.messageDao()
        val row = dao.find(access.scope, chatId, identity) ?: return
        val rank = mapOf("pending" to 0, "sending" to 1, "sent" to 2, "delivered" to 3, "seen" to 4, "read" to 4)
        val normalizedStatus = status.lowercase().let { if (it == "read") "seen" else it }
        val nextStatus = if ((rank[normalizedStatus] ?: -1) >= (rank[row.status.lowercase()] ?: -1)) normalizedStatus else row.status.lowercase().let { if (it == "read") "seen" else it }
        dao.upsert(row.copy(status = nextStatus, updatedAtMs = System.currentTimeMillis()))
    }

    override suspend fun remove(chatId: String, identities: Set<String>) {
        val access = profile()
        access.database.withTransaction {
            val dao = access.database.messageDao()
            identities.forEach { identity ->
                dao.tombstone(
                    access.scope,
                    chatId,
                    identity,
                    "{\"isDeleted\":true,\"deleteForEveryone\":true}",
                    System.currentTimeMillis(),
                )
                access.database.outgoingOperationDao().deleteByClientMessage(identity, access.scope)
            }
            refreshChatPreview(access, chatId)
        }
    }

    override suspend fun updateLiveLocation(
        chatId: String,
        sessionId: String,
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
        updatedAtMs: Long,
    ): Boolean {
        val access = profile()
        val updated = access.database.messageDao().updateLiveLocation(
            access.scope,
            chatId,
            sessionId,
            latitude,
            longitude,
            accuracy,
            updatedAtMs,
        )
        return updated > 0
    }

    override suspend fun endLiveLocation(chatId: String, sessionId: String, endedAtMs: Long): Boolean {
        val access = profile()
        val updated = access.database.messageDao().endLiveLocation(access.scope, chatId, sessionId, endedAtMs)
        return updated > 0
    }

    override suspend fun react(chatId: String, identity: String, emoji: String): Result<Message> = runCatching {
        val access = profile()
        val dao = access.database.messageDao()
        val entity = requireNotNull(dao.find(access.scope, chatId, identity))
        val accountProfile = legacyApi.cachedAccountProfile()
        val current = entity.toDomain()
        val optimistic = MessageReaction(
            id = "local-reaction-${System.currentTimeMillis()}",
            emoji = emoji,
            userId = accountProfile?.id.orEmpty(),
            userName = "You",
        )
        val updated = current.copy(
            reactions = current.reactions.filterNot { reaction ->
                reaction.userName.equals("You", ignoreCase = true) ||
                    (accountProfile != null && reaction.userId == accountProfile.id)
            } + optimistic,
            updatedAtMs = System.currentTimeMillis(),
        )
        dao.upsert(updated.toEntity(rawJson = entity.rawJson))
        val serverId = entity.serverMessageId ?: entity.id.takeIf { !it.startsWith("local-") } ?: error("Message must finish sending before reacting")
        val response = try {
            legacyApi.reactToMessage(chatId, serverId, emoji, access.rawId).getOrThrow()
        } catch (error: Throwable) {
            dao.upsert(entity)
            throw error
        }
        val confirmed = confirmedEntity(entity, response.toV2Entity(access.scope, chatId))
        access.database.messageDao().reconcile(access.scope, entity.storageKey, confirmed)
        confirmed.toDomain()
    }

    override suspend fun edit(chatId: String, identity: String, text: String): Result<Message> = runCatching {
        val access = profile()
        val dao = access.database.messageDao()
        val entity = requireNotNull(dao.find(access.scope, chatId, identity))
        val current = entity.toDomain().copy(text = text, updatedAtMs = System.currentTimeMillis())
        access.database.withTransaction {
            dao.upsert(current.toEntity(rawJson = entity.rawJson))
            access.database.chatDao().get(access.scope, chatId)?.let { chat ->
                if (chat.lastMessageId == entity.clientMessageId || chat.lastMessageAtMs == entity.createdAtMs) {
                    access.database.chatDao().upsert(chat.copy(lastPreview = text, updatedAtMs = System.currentTimeMillis()))
                }
            }
        }
        val serverId = entity.serverMessageId ?: entity.id.takeIf { !it.startsWith("local-") } ?: error("Message must finish sending before editing")
        val response = try {
            legacyApi.editMessage(chatId, serverId, text, access.rawId).getOrThrow()
        } catch (error: Throwable) {
            access.database.withTransaction {
                dao.upsert(entity)
                access.database.chatDao().get(access.scope, chatId)?.let { chat ->
                    if (chat.lastMessageId == entity.clientMessageId || chat.lastMessageAtMs == entity.createdAtMs) {
                        access.database.chatDao().upsert(chat.copy(lastPreview = entity.text.orEmpty(), updatedAtMs = System.currentTimeMillis()))
                    }
                }
            }
            throw error
        }
        val confirmed = confirmedEntity(entity, response.toV2Entity(access.scope, chatId))
        access.database.withTransaction {
            dao.reconcile(access.scope, entity.storageKey, confirmed)
            access.database.chatDao().get(access.scope, chatId)?.let { chat ->
                if (chat.lastMessageId == entity.clientMessageId || chat.lastMessageAtMs == entity.createdAtMs) {
                    access.database.chatDao().upsert(
                        chat.copy(
                            lastMessageId = confirmed.clientMessageId,
                            lastMessageAtMs = confirmed.createdAtMs,
                            lastPreview = confirmed.text,
                            updatedAtMs = System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }
        confirmed.toDomain()
    }

    override suspend fun delete(chatId: String, identity: String, forEveryone: Boolean): Result<Unit> = runCatching {
        val access = profile()
        val dao = access.database.messageDao()
        val entity = requireNotNull(dao.find(access.scope, chatId, identity))
        access.database.withTransaction {
            dao.tombstone(
                profileScope = access.scope,
                chatId = chatId,
                identity = identity,
                rawJson = if (forEveryone) {
                    "{\"isDeleted\":true,\"deleteForEveryone\":true}"
                } else {
                    "{\"isDeletedForMe\":true,\"deleteForEveryone\":false}"
                },
                updatedAtMs = System.currentTimeMillis(),
            )
            refreshChatPreview(access, chatId)
        }
        val serverId = entity.serverMessageId ?: entity.id.takeIf { !it.startsWith("local-") } ?: return@runCatching
        try {
            legacyApi.deleteMessage(chatId, serverId, if (forEveryone) "everyone" else "me", access.rawId).getOrThrow()
        } catch (error: Throwable) {
            access.database.withTransaction {
                dao.upsert(entity)
                access.database.chatDao().get(access.scope, chatId)?.let { chat ->
                    if (chat.lastMessageId == entity.clientMessageId || chat.lastMessageAtMs == entity.createdAtMs) {
                        access.database.chatDao().upsert(chat.copy(lastPreview = entity.text.orEmpty(), updatedAtMs = System.currentTimeMillis()))
                    }
                }
            }
            throw error
        }
    }

    private suspend fun sendQueued(access: ProfileAccess, chatId: String, identity: String): Message = sendMutex.withLock {
        val dao = access.database.messageDao()
        val entity = requireNotNull(dao.find(access.scope, chatId, identity))
        val message = entity.toDomain()
        if (message.status in setOf(MessageStatus.SENT, MessageStatus.DELIVERED, MessageStatus.SEEN)) return@withLock message
        dao.upsert(message.copy(status = MessageStatus.SENDING, updatedAtMs = System.currentTimeMillis()).toEntity(rawJson = entity.rawJson))
        try {
            val server = if (message.type == MessageType.TEXT || message.type == MessageType.STORY_REPLY) {
                val response = api.sendMessage(
                    chatId = message.chatId,
                    request = SendMessageRequest(
                        message.text,
                        message.replyTo?.messageId,
                        false,
                        message.clientMessageId!!,
                    ),
                    rawProfileId = access.rawId,
                )
                response.message.toEntity(access.scope, message.chatId)
            } else {
                val path = entity.rawJson ?: message.mediaUrl?.removePrefix("file:") ?: error("Local media file is missing")
                val file = File(path)
                if (!file.isFile) throw IllegalArgumentException("Local media file is missing")
                val type = message.type.name.lowercase().let { if (it == "audio") "voice" else it }
                val operationId = KrewMediaUploadWorker.enqueue(
                    context = session.appContext,
                    sourceFile = file,
                    capturedMediaUri = null,
                    chatId = message.chatId,
                    text = message.text,
                    messageType = type,
                    mimeType = message.mimeType ?: "application/octet-stream",
                    replyToId = message.replyTo?.messageId,
                    clientMessageId = requireNotNull(message.clientMessageId),
                    rawProfileId = access.rawId.orEmpty(),
                    expectedProfileId = legacyApi.cachedAccountProfile()?.id.orEmpty(),
                )
                KrewMediaUploadWorker.awaitResult(session.appContext, operationId).getOrThrow()
                    .toV2Entity(access.scope, message.chatId)
            }
            // The server row becomes the sent outgoing message, merged with what only the local row holds.
            val confirmed = confirmedEntity(entity, server.copy(isMine = true, status = "sent"))
            dao.reconcile(access.scope, entity.storageKey, confirmed)
            confirmed.toDomain()
        } catch (error: Throwable) {
            dao.upsert(message.copy(status = MessageStatus.FAILED, updatedAtMs = System.currentTimeMillis()).toEntity(rawJson = entity.rawJson))
            throw error
        }
    }

    // Server values win where present; the local storage key, client id and raw payload are kept.
    private fun confirmedEntity(local: MessageEntity, server: MessageEntity): MessageEntity =
        server.copy(
            storageKey = local.storageKey,
            clientMessageId = local.clientMessageId ?: server.clientMessageId,
            mediaUrl = server.mediaUrl ?: local.mediaUrl,
            thumbnailUrl = server.thumbnailUrl ?: local.thumbnailUrl,
            mimeType = server.mimeType ?: local.mimeType,
            fileName = server.fileName ?: local.fileName,
            replyJson = server.replyJson ?: local.replyJson,
            reactionsJson = server.reactionsJson ?: local.reactionsJson,
            rawJson = local.rawJson ?: server.rawJson,
            locationMode = server.locationMode ?: local.locationMode,
            locationAccuracyMeters = server.locationAccuracyMeters ?: local.locationAccuracyMeters,
            locationAddress = server.locationAddress ?: local.locationAddress,
            locationName = server.locationName ?: local.locationName,
            liveLocationStatus = server.liveLocationStatus ?: local.liveLocationStatus,
            liveLocationSessionId = server.liveLocationSessionId ?: local.liveLocationSessionId,
            liveLocationExpiresAtMs = server.liveLocationExpiresAtMs ?: local.liveLocationExpiresAtMs,
            liveLocationEndedAtMs = server.liveLocationEndedAtMs ?: local.liveLocationEndedAtMs,
            liveLocationLastUpdatedAtMs = server.liveLocationLastUpdatedAtMs ?: local.liveLocationLastUpdatedAtMs,
            storyReplyJson = server.storyReplyJson ?: local.storyReplyJson,
        )

    private suspend fun refreshChatPreview(access: ProfileAccess, chatId: String) {
        val chat = access.database.chatDao().get(access.scope, chatId) ?: return
        val latest = access.database.messageDao().latest(access.scope, chatId)
        access.database.chatDao().upsert(
            chat.copy(
                lastMessageAtMs = latest?.createdAtMs ?: 0L,
                lastPreview = latest?.text?.ifBlank { latest.type.orEmpty() }.orEmpty(),
                updatedAtMs = System.currentTimeMillis(),
            ),
        )
    }
}
