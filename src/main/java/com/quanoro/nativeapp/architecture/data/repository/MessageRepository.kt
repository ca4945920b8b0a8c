/*
 * Stores and syncs chat messages per profile, with local database rows written first and network
 * calls made afterwards. Most operations start by calling profile(), which reads the active
 * session profile, sanitizes it into a scope and opens that scope's database; some also run the
 * legacy importer first. Sends write a pending row inside a transaction and then launch
 * sendQueued, which runs one send at a time under sendMutex, marks the row sending, posts text or
 * hands media to the upload worker, and reconciles the server reply into the local row or marks it
 * failed. Edit, react and delete write their change locally, call the legacy API, and restore the
 * original row if the call throws.
 */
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

/**
 * Every method looks up rows by scope plus chat id plus an identity string, so the same identity
 * in two chats or two profiles refers to different rows.
 */
class MessageRepository(
    private val session: KrewSession,
    private val databaseFactory: KrewDatabaseFactory,
    private val api: KrewApiService,
    private val legacyApi: KrewApi,
    private val importer: LegacyChatImporter,
    private val syncScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : IMessageRepository {
    /**
     * rawId is the unsanitized session profile id and is passed to the network and importer calls;
     * it is null when the access was built from a stored scope.
     */
    internal data class ProfileAccess(
        val rawId: String?,
        val scope: String,
        val database: KrewDatabase,
    )

    /**
     * Held for the whole of sendQueued, network wait included, so at most one send runs at a time
     * across all chats in this repository and the already-sent check cannot interleave with
     * another send of the same row.
     */
    private val sendMutex = Mutex()

    /**
     * Reads the session on every call, so a profile switch applies to the next operation without
     * rebuilding the repository.
     */
    private fun profile(): ProfileAccess {
        val raw = session.activeProfileId
        val scope = KrewDatabaseFactory.sanitizeScope(raw)
        return ProfileAccess(raw, scope, databaseFactory.forProfile(scope))
    }

    /**
     * Used when an incoming message already names its scope; the scope is sanitized again before
     * the database is opened.
     */
    private fun storedProfile(scope: String): ProfileAccess {
        val safeScope = KrewDatabaseFactory.sanitizeScope(scope)
        return ProfileAccess(null, safeScope, databaseFactory.forProfile(safeScope))
    }

    /**
     * The flow is cold, so the profile is resolved and the import runs when collection starts, not
     * when this method is called; the page always starts at offset 0.
     */
    override fun observeMessages(chatId: String, limit: Int): Flow<List<Message>> = flow {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        emitAll(
            MessageListFlow(access.database.messageDao().observePage(access.scope, chatId, limit, 0)).flowOn(Dispatchers.Default),
        )
    }

    override suspend fun page(chatId: String, offset: Int, limit: Int): List<Message> {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        // The DAO page is returned as a reversed view, so callers get the opposite order from the
        // DAO query.
        return access.database.messageDao().page(access.scope, chatId, limit, offset).map { it.toDomain() }.asReversed()
    }

    override suspend fun sendText(chatId: String, text: String, replyToId: String?): Message {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        val now = System.currentTimeMillis()
        // The "local-" prefix marks an id the server has not yet replaced; react, edit and delete
        // check this prefix to refuse or skip the network call.
        val clientId = "local-${UUID.randomUUID()}"
        // A reply preview is built only if the replied-to message is found in the same scope and
        // chat; an unknown id silently gives no preview.
        val replyTo = replyToId?.let { access.database.messageDao().find(access.scope, chatId, it)?.toDomain() }?.let {
            ReplyPreview(it.id, it.clientMessageId, it.senderName, it.text, it.type)
        }
        val message = Message(
            id = clientId,
            profileScope = access.scope,
            chatId = chatId,
            clientMessageId = clientId,
            fromMe = true,
            text = text,
            type = MessageType.TEXT,
            status = MessageStatus.PENDING,
            createdAtMs = now,
            updatedAtMs = now,
            replyTo = replyTo,
        )
        // The pending row is committed before the send is launched, so sendQueued can find it by
        // clientId.
        access.database.withTransaction { TextSendUpdate(access, message, chatId, text, now).run() }
        // The send runs on syncScope, outside the caller, and its error is swallowed here; the
        // failure is still recorded because sendQueued stores FAILED before rethrowing. The caller
        // gets the PENDING message at once.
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
        // Matching ignores case, so "Voice" becomes AUDIO, and any unknown value falls back to
        // FILE; sendQueued later maps AUDIO back to "voice" for the upload.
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
        // mediaUrl is the file URI of the local path, such as file:/data/x.jpg; sendQueued strips
        // the "file:" prefix from it when it needs a path and the row has no raw payload.
        val message = Message(
            id = clientId,
            profileScope = access.scope,
            chatId = chatId,
            clientMessageId = clientId,
            fromMe = true,
            text = text,
            type = type,
            status = MessageStatus.PENDING,
            createdAtMs = now,
            updatedAtMs = now,
            mediaUrl = File(localPath).toURI().toString(),
            mimeType = mimeType,
            fileName = fileName,
            localMediaPath = localPath,
            replyTo = replyTo,
        )
        // The local file path is kept with the row so the queued upload can find it.
        access.database.withTransaction { MediaSendUpdate(access, message, localPath, chatId, text, now, type).run() }
        syncScope.launch { runCatching { sendQueued(access, chatId, clientId) } }
        return message
    }

    /**
     * Any earlier status is reset to pending, then the send runs in the caller's coroutine; a
     * missing row fails requireNotNull and comes back as a failed Result.
     */
    override suspend fun retry(chatId: String, clientMessageId: String): Result<Message> = runCatching {
        val access = profile()
        val row = requireNotNull(access.database.messageDao().find(access.scope, chatId, clientMessageId))
        access.database.messageDao().upsert(row.copy(status = MessageStatus.PENDING.name.lowercase(), updatedAtMs = System.currentTimeMillis()))
        sendQueued(access, chatId, clientMessageId)
    }

    override suspend fun drainPending(): Result<Unit> = runCatching {
        val access = profile()
        importer.importIfNeeded(access.rawId)
        // map runs every send before any result is checked, so one failure does not stop later
        // rows; afterwards the first failure is rethrown and the Result fails.
        access.database.messageDao().pending(access.scope).map { runCatching { sendQueued(access, it.chatId, it.storageKey) } }.forEach { it.getOrThrow() }
    }

    override suspend fun mergeIncoming(chatId: String, message: Message, incrementUnread: Boolean) {
        // A non-blank scope on the message wins over the active profile, so messages for another
        // profile land in that profile's database.
        val access = message.profileScope?.takeIf { it.isNotBlank() }?.let(::storedProfile) ?: profile()
        val entity = message.copy(profileScope = access.scope, chatId = chatId).toEntity()
        val dao = access.database.messageDao()
        // Candidates are tried in order: client id, then server id, then the message id when not
        // blank; the first row found is the match.
        val existing = message.clientMessageId?.let { dao.find(access.scope, chatId, it) }
            ?: message.serverMessageId?.let { dao.find(access.scope, chatId, it) }
            ?: message.id.takeIf { it.isNotBlank() }?.let { dao.find(access.scope, chatId, it) }
        // A matched row keeps its storage key and local-only fields through confirmedEntity, and
        // updatedAtMs never moves backwards.
        val row = existing?.let { confirmedEntity(it, entity).copy(updatedAtMs = maxOf(it.updatedAtMs, entity.updatedAtMs)) } ?: entity
        // The last argument is true only when no existing row was found.
        access.database.withTransaction(MessageRepositoryMergeIncomingClosure(access, existing, row, chatId, message, incrementUnread, existing == null))
    }

    override suspend fun updateStatus(chatId: String, identity: String, status: String) {
        val access = profile()
        val dao = access.database.messageDao()
        val row = dao.find(access.scope, chatId, identity) ?: return
        // Status only moves forward by rank, with "read" stored as "seen". Example: row
        // "delivered" (3) and incoming "sent" (2) keeps "delivered". A status not in the map ranks
        // -1, so a row "failed" with incoming "sending" (1) becomes "sending".
        val rank = mapOf("pending" to 0, "sending" to 1, "sent" to 2, "delivered" to 3, "seen" to 4, "read" to 4)
        val normalizedStatus = status.lowercase().let { if (it == "read") "seen" else it }
        val nextStatus = if ((rank[normalizedStatus] ?: -1) >= (rank[row.status.lowercase()] ?: -1)) normalizedStatus else row.status.lowercase().let { if (it == "read") "seen" else it }
        dao.upsert(row.copy(status = nextStatus, updatedAtMs = System.currentTimeMillis()))
    }

    override suspend fun remove(chatId: String, identities: Set<String>) {
        val access = profile()
        access.database.withTransaction { MessageRemoval(identities, this, access, chatId).run() }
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
        // False means no message in this chat carries that live-location session.
        return updated > 0
    }

    override suspend fun endLiveLocation(chatId: String, sessionId: String, endedAtMs: Long): Boolean {
        val access = profile()
        val updated = access.database.messageDao().endLiveLocation(access.scope, chatId, sessionId, endedAtMs)
        return updated > 0
    }

    /**
     * The reaction is shown locally first and the stored row is put back if the server call
     * throws.
     */
    override suspend fun react(chatId: String, identity: String, emoji: String?): Result<Message> = runCatching {
        val access = profile()
        val dao = access.database.messageDao()
        val entity = requireNotNull(dao.find(access.scope, chatId, identity))
        val accountProfile = legacyApi.cachedAccountProfile()
        val current = entity.toDomain()
        // The optimistic reaction replaces any earlier reaction by this user, matched by the name
        // "You" or by the cached account id; a null emoji is stored as an empty string.
        val optimistic = MessageReaction(
            id = "local-reaction-${System.currentTimeMillis()}",
            emoji = emoji.orEmpty(),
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
        // This check runs before anything is written, so reacting to a message that has no server
        // id yet fails with no local change.
        val serverId = entity.serverMessageId ?: entity.id.takeIf { !it.startsWith("local-") } ?: error("Message must finish sending before reacting")
        dao.upsert(updated.toEntity(rawJson = entity.rawJson))
        val response = try {
            legacyApi.reactToMessage(chatId, serverId, emoji.orEmpty(), access.rawId).getOrThrow()
        } catch (error: Throwable) {
            dao.upsert(entity)
            throw error
        }
        // The server response is merged into the local storage key, keeping the local client id
        // and raw payload.
        val confirmed = confirmedEntity(entity, response.toV2Entity(access.scope, chatId))
        access.database.messageDao().reconcile(access.scope, entity.storageKey, confirmed)
        confirmed.toDomain()
    }

    override suspend fun edit(chatId: String, identity: String, text: String): Result<Message> = runCatching {
        val access = profile()
        val dao = access.database.messageDao()
        val entity = requireNotNull(dao.find(access.scope, chatId, identity))
        val current = entity.toDomain().copy(text = text, updatedAtMs = System.currentTimeMillis())
        // Like react, a message still sending fails here before the optimistic edit is written.
        val serverId = entity.serverMessageId ?: entity.id.takeIf { !it.startsWith("local-") } ?: error("Message must finish sending before editing")
        access.database.withTransaction(MessageRepositoryEditOptimisticClosure(access, current, entity, this, chatId))
        val response = try {
            legacyApi.editMessage(chatId, serverId, text, access.rawId).getOrThrow()
        } catch (error: Throwable) {
            // The rollback restores the row as it was before the edit, then the error reaches the
            // caller as a failed Result.
            access.database.withTransaction(MessageRepositoryEditRollbackClosure(access, entity, this, chatId))
            throw error
        }
        val confirmed = confirmedEntity(entity, response.toV2Entity(access.scope, chatId))
        access.database.withTransaction(MessageRepositoryEditConfirmClosure(access, entity, confirmed, this, chatId))
        confirmed.toDomain()
    }

    override suspend fun delete(chatId: String, identity: String, forEveryone: Boolean): Result<Unit> = runCatching {
        val access = profile()
        val dao = access.database.messageDao()
        val entity = requireNotNull(dao.find(access.scope, chatId, identity))
        // The local delete happens first; a message that never reached the server has no server id
        // and the method ends here successfully.
        access.database.withTransaction(MessageRepositoryDeleteLocalClosure(access, entity, this, chatId))
        val serverId = entity.serverMessageId ?: entity.id.takeIf { !it.startsWith("local-") } ?: return@runCatching
        try {
            // forEveryone selects the "everyone" scope; otherwise only "me".
            legacyApi.deleteMessage(chatId, serverId, if (forEveryone) "everyone" else "me", access.rawId).getOrThrow()
        } catch (error: Throwable) {
            // On a server failure the deleted row is written back.
            access.database.withTransaction(MessageRepositoryDeleteRollbackClosure(access, entity, this, chatId))
            throw error
        }
    }

    private suspend fun sendQueued(access: ProfileAccess, chatId: String, identity: String): Message = sendMutex.withLock {
        val dao = access.database.messageDao()
        val entity = requireNotNull(dao.find(access.scope, chatId, identity))
        val message = entity.toDomain()
        // Rows already sent, delivered or seen are returned unchanged, so a send launched by
        // sendText and a later retry or drain cannot post the same message twice.
        if (message.status in setOf(MessageStatus.SENT, MessageStatus.DELIVERED, MessageStatus.SEEN)) return@withLock message
        dao.upsert(message.copy(status = MessageStatus.SENDING, updatedAtMs = System.currentTimeMillis()).toEntity(rawJson = entity.rawJson))
        try {
            // TEXT and STORY_REPLY go straight to the API with the client id; every other type
            // goes through the media upload worker.
            val server = if (message.type == MessageType.TEXT || message.type == MessageType.STORY_REPLY) {
                val response = api.sendMessage(
                    chatId = message.chatId,
                    request = SendMessageRequest(
                        message.text,
                        message.replyTo?.messageId,
                        false,
                        message.clientMessageId!!,
                    ),
                    profileId = access.rawId,
                )
                response.message.toEntity(access.scope, message.chatId)
            } else {
                // The path comes from the row's raw payload first, else from mediaUrl without its
                // "file:" prefix; a path that is not an existing file fails the send.
                val path = entity.rawJson ?: message.mediaUrl?.removePrefix("file:") ?: error("Local media file is missing")
                val file = File(path)
                if (!file.isFile) throw IllegalArgumentException("Local media file is missing")
                val type = message.type.name.lowercase().let { if (it == "audio") "voice" else it }
                val operationId = KrewMediaUploadWorker.enqueue(
                    context = session.appContext,
                    file = file,
                    thumbnail = null,
                    chatId = message.chatId,
                    text = message.text,
                    type = type,
                    mime = message.mimeType ?: "application/octet-stream",
                    reply = message.replyTo?.messageId,
                    clientId = requireNotNull(message.clientMessageId),
                    profile = access.rawId.orEmpty(),
                    account = legacyApi.cachedAccountProfile()?.id.orEmpty(),
                )
                // Waiting for the worker result keeps sendMutex held until the upload finishes, so
                // queued sends wait behind it.
                KrewMediaUploadWorker.awaitResult(session.appContext, operationId).getOrThrow()
                    .toV2Entity(access.scope, message.chatId)
            }
            // The server row becomes the sent outgoing message, merged with what only the local row holds.
            val confirmed = confirmedEntity(entity, server.copy(fromMe = true, status = "sent"))
            // Reconciling under the local storage key lets the server row take the place of the
            // pending one.
            dao.reconcile(access.scope, entity.storageKey, confirmed)
            confirmed.toDomain()
        } catch (error: Throwable) {
            // Any error, including the missing-file check, leaves the row FAILED so retry or
            // drainPending can pick it up, then the error is rethrown.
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

    /**
     * Does nothing when the chat row is missing. With no messages left the time becomes 0 and the
     * text empty; a latest message with blank text shows its type field instead.
     */
    internal suspend fun refreshChatPreview(access: ProfileAccess, chatId: String) {
        val chat = access.database.chatDao().get(access.scope, chatId) ?: return
        val latest = access.database.messageDao().latest(access.scope, chatId)
        access.database.chatDao().upsert(
            chat.copy(
                latestMessageAtMs = latest?.createdAtMs ?: 0L,
                lastMessage = latest?.text?.ifBlank { latest.type }.orEmpty(),
                updatedAtMs = System.currentTimeMillis(),
            ),
        )
    }
}
