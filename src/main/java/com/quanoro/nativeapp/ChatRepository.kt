/*
 * Keeps chat state for the UI by layering an in-memory map of chats over the cache that KrewApi
 * reads and writes, and sends outgoing text and story-reply messages optimistically. Each local
 * change goes through persistAndEmit, which re-sorts the messages, recomputes the chat's preview
 * fields, stores the chat in memoryChats, notifies listeners on the main thread and then saves the
 * chat to the API cache on one background thread. Outgoing text and story replies get a "local-"
 * client id and appear at once as pending. They are then handed to MessageSendQueue, whose
 * callbacks move the bubble to sending, sent or failed through updateMessage. Location bubbles are
 * not queued here: the caller moves them on with applyLocationFix, reconcileLocation or
 * failLocation. Messages count as the same when they share any non-blank id or clientMessageId,
 * and dedupeMessages folds such pairs with mergeMessages.
 */
package com.quanoro.nativeapp

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * When no queue is passed, the default is the shared MessageSendQueue instance, so every
 * repository built that way feeds the same send queue.
 */
class ChatRepository(
    private val api: KrewApi,
    private val queue: MessageSendQueue = MessageSendQueue,
) {
    /**
     * Used by emit to move listener calls onto the main thread when the caller is on another
     * thread or asks for a deferred emit.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so emit can iterate while listeners are added or removed. A listener is
     * removed only if an equal function object is passed, so callers must keep the reference they
     * registered.
     */
    private val listeners = CopyOnWriteArraySet<(ChatUpdate) -> Unit>()
    /**
     * Overlay of the newest known state per chat id. Most reads fall back to api.cachedChat when
     * an id is absent, so this map can be empty at start.
     */
    private val memoryChats = ConcurrentHashMap<String, KrewChat>()
    /**
     * A single thread runs the saves in the order persistAndEmit submits them, so an older
     * snapshot of a chat is never written after a newer one. As a daemon thread, it does not keep
     * the process alive.
     */
    private val persistExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "KrewChatPersist").apply { isDaemon = true }
    }

    fun addListener(listener: (ChatUpdate) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (ChatUpdate) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Returns the API cache as it stands. Unlike getChatSnapshot, it does not fold in unsaved
     * memoryChats entries.
     */
    fun getChatsSnapshot(): List<KrewChat> = api.cachedChats()

    /**
     * Merges the in-memory and cached copies of one chat and writes the result back to
     * memoryChats, so later reads start from the merged state. It returns null only when neither
     * copy exists.
     */
    fun getChatSnapshot(chatId: String): KrewChat? {
        val memory = memoryChats[chatId]
        val persisted = api.cachedChat(chatId)
        val merged = when {
            memory == null -> persisted
            persisted == null -> memory
            else -> mergeChatSnapshots(memory, persisted)
        }
        if (merged != null) memoryChats[chatId] = merged
        return merged
    }

    /**
     * Persisted messages come first and memory ones second, so in dedupeMessages a memory copy is
     * the incoming side of each duplicate pair.
     */
    private fun mergeChatSnapshots(memory: KrewChat, persisted: KrewChat): KrewChat {
        // The concatenation can hold the same message twice, once from each source. Deduping
        // before sorting leaves one entry per identity.
        val messages = dedupeMessages(persisted.messages + memory.messages).sortedWith(krewMessageChronologicalComparator())
        val latest = messages.lastOrNull()
        // Metadata such as name comes from whichever copy has the newer timestamp, and ties go to
        // the persisted copy.
        val freshestMeta = if (persisted.latestMessageTimestamp >= memory.latestMessageTimestamp) persisted else memory
        // Unread takes the larger count. The preview and time come from the newest merged message
        // when one exists. The timestamp is the largest of the three candidates: with memory 200,
        // persisted 150 and newest message createdAtMs 250, the result is 250.
        return freshestMeta.copy(
            unread = maxOf(memory.unread, persisted.unread),
            lastMessage = latest?.let(::messageListPreview) ?: freshestMeta.lastMessage,
            time = latest?.time?.ifBlank { freshestMeta.time } ?: freshestMeta.time,
            messages = messages,
            latestMessageTimestamp = maxOf(
                memory.latestMessageTimestamp,
                persisted.latestMessageTimestamp,
                latest?.createdAtMs ?: 0L,
            ),
        )
    }

    /**
     * Only replaces the in-memory copy. Nothing is saved or emitted, so listeners learn of it only
     * through later updates or snapshots.
     */
    fun replaceChat(chat: KrewChat) {
        memoryChats[chat.id] = chat
    }

    /**
     * Discards the loaded payload and keeps only success or failure. memoryChats is not touched,
     * so its entries still win in getChatSnapshot merges.
     */
    suspend fun refreshFromApi(): Result<Unit> = api.loadSocial().map { }

    fun saveIncomingMessage(chatId: String, message: KrewMessage, lastMessage: String = messageListPreview(message)) {
        api.cacheIncomingMessage(chatId, message, lastMessage)
    }

    /**
     * Holds the same lock as updateMessage, so a realtime message and a send callback cannot
     * interleave their read, change and write of memoryChats.
     */
    @Synchronized
    fun saveRealtimeMessage(
        chatId: String,
        message: KrewMessage,
        unreadDelta: Int = 0,
        lastMessage: String = messageListPreview(message),
    ) {
        // The API cache is written first, even when no chat is known locally. The early return
        // below only skips the in-memory update.
        api.cacheRealtimeMessage(chatId, message, lastMessage, unreadDelta)
        val current = memoryChats[chatId] ?: api.cachedChat(chatId) ?: return
        // replaceOrAppend matches by identity keys, so a message that is already present, for
        // example the local bubble of our own send, is replaced rather than shown twice.
        val updatedMessages = replaceOrAppend(current.messages, message).sortedWith(krewMessageChronologicalComparator())
        val updated = current.copy(
            unread = maxOf(0, current.unread + unreadDelta),
            lastMessage = lastMessage,
            time = message.time.ifBlank { current.time },
            messages = updatedMessages,
            latestMessageTimestamp = maxOf(current.latestMessageTimestamp, message.createdAtMs),
        )
        // No listener is notified and no background save is queued here; the only persistence is
        // the cacheRealtimeMessage call above.
        memoryChats[chatId] = updated
    }

    /**
     * An empty ids set targets every message in the chat. With onlyMine, only messages sent from
     * this device change. Statuses only move up the rank order in mergeMessageStatus.
     */
    fun updateMessageStatus(
        chatId: String,
        ids: Set<String>,
        status: String,
        onlyMine: Boolean = false,
    ) {
        val current = memoryChats[chatId] ?: api.cachedChat(chatId) ?: return
        var changed = false
        val messages = current.messages.map { message ->
            val matches = ids.isEmpty() || message.messageIdentityKeys().any { it in ids }
            if (!matches || (onlyMine && !message.fromMe)) message else {
                changed = true
                message.copy(status = mergeMessageStatus(message.status, status))
            }
        }
        // Nothing is saved or emitted when no message matched, or when every match was filtered
        // out by onlyMine.
        if (!changed) return
        // The reported message is the first match by id, whether or not onlyMine let it change.
        // The last-message fallback cannot hit an empty list, because changed being true means at
        // least one message exists.
        val changedMessage = if (ids.isEmpty()) {
            messages.firstOrNull()
        } else {
            messages.firstOrNull { message -> message.messageIdentityKeys().any { it in ids } }
        } ?: messages.last()
        persistAndEmit(current, changedMessage, dedupeMessages(messages))
    }

    /**
     * Each receipt object is keyed by its "id" string and matched only against message.id, not
     * clientMessageId. If two receipts share an id, associateBy keeps the later one.
     */
    fun applyGroupReceipts(chatId: String, receipts: JSONArray) {
        val current = memoryChats[chatId] ?: api.cachedChat(chatId) ?: return
        val receiptsById = (0 until receipts.length())
            .mapNotNull { receipts.optJSONObject(it) }
            .associateBy { it.optString("id") }
        val messages = current.messages.map { message ->
            val receipt = receiptsById[message.id] ?: return@map message
            val readCount = receipt.optInt("readByCount")
            val totalRecipients = receipt.optInt("readByTotal")
            val deliveredCount = receipt.optInt("deliveredByCount")
            val readBy = api.readsFromJson(receipt.optJSONArray("readBy"))
            message.copy(
                status = when {
                    totalRecipients > 0 && readCount >= totalRecipients -> "seen"
                    deliveredCount > 0 -> "delivered"
                    else -> "sent"
                },
                deliveredByCount = deliveredCount,
                readByCount = readCount,
                readByTotal = totalRecipients,
                readBy = readBy,
            )
        }
        // Returns without saving or emitting when no receipt matched any message in the chat.
        val changedMessage = messages.firstOrNull { receiptsById.containsKey(it.id) } ?: return
        persistAndEmit(current, changedMessage, messages)
    }

    /**
     * Empty ids is a no-op here. This differs from updateMessageStatus, where an empty set means
     * all messages.
     */
    fun removeMessages(chatId: String, ids: Set<String>) {
        if (ids.isEmpty()) return
        val current = memoryChats[chatId] ?: api.cachedChat(chatId) ?: return
        // Expands the requested ids with every identity key of the matching messages, so both
        // local and server ids of a message are removed. Example: ids {s1} and a message with id
        // s1 and clientMessageId local-a give targetIds {s1, local-a}.
        val targetIds = ids + current.messages
            .filter { it.messageIdentityKeys().any(ids::contains) }
            .flatMap { it.messageIdentityKeys() }
        val updatedMessages = current.messages.filter { it.messageIdentityKeys().none(targetIds::contains) }
        // Reports the last remaining message, or the last removed one when the chat becomes empty.
        // It returns only when the chat had no messages at all.
        val changedMessage = updatedMessages.lastOrNull() ?: current.messages.lastOrNull() ?: return
        // Deletes the rows from the API cache directly. persistAndEmit then also queues a save of
        // the whole chat without them and sends the full id set to listeners.
        api.removeCachedMessages(chatId, targetIds)
        persistAndEmit(current, changedMessage, updatedMessages, removedMessageIds = targetIds)
        Log.d(
            "KrewDelete",
            "localApplied=true chatId=$chatId ids=${targetIds.joinToString(",")} " +
                "countBefore=${current.messages.size} countAfter=${updatedMessages.size} " +
                "dbCount=${api.cachedMessageCount(chatId)}",
        )
    }

    /**
     * Builds the pending bubble, shows and saves it, then queues the network send. The returned
     * message carries the client id that the queue callbacks later use to find this bubble.
     */
    fun sendText(chat: KrewChat, visibleMessages: List<KrewMessage>, text: String, replyTo: KrewMessage?): KrewMessage {
        val tapStartedAt = System.currentTimeMillis()
        // The same random value serves as id and clientMessageId. Its "local-" prefix is what
        // dedupeMessages checks when a server copy arrives.
        val clientId = "local-${UUID.randomUUID()}"
        Log.d("KrewSend", "tapSend chatId=${chat.id} clientMessageId=$clientId")
        val local = KrewMessage(
            id = clientId,
            fromMe = true,
            text = text,
            time = "now",
            type = "text",
            replyTo = replyTo?.toReplyPreview(),
            status = "pending",
            clientMessageId = clientId,
        )
        Log.d("KrewSend", "localBubbleCreated clientMessageId=$clientId ms=${System.currentTimeMillis() - tapStartedAt}")
        val persistStartedAt = System.currentTimeMillis()
        // The base list is the caller's visibleMessages, not memoryChats, so the caller must pass
        // the full list it shows. deferMainEmit posts the listener call, so even on the main
        // thread listeners run after sendText has returned.
        persistAndEmit(chat, local, dedupeMessages(visibleMessages + local), deferMainEmit = true)
        Log.d(
            "KrewSend",
            "localPersistQueued clientMessageId=$clientId ms=${System.currentTimeMillis() - persistStartedAt} " +
                "msFromTap=${System.currentTimeMillis() - tapStartedAt}",
        )
        Log.d("KrewMsg", "sendLocal chatId=${chat.id} clientId=$clientId localPersistQueued=true")
        // Queued only after the local bubble is stored in memoryChats. A callback from the queue
        // looks the bubble up there, and updateMessage does nothing if it cannot find it.
        enqueueText(chat, local, tapStartedAt)
        return local
    }

    /**
     * Creates a location bubble at once, before or after a fix is known, and sorts it into place
     * using its createdAtMs. Nothing is sent here; the caller moves it on with applyLocationFix,
     * reconcileLocation or failLocation.
     */
    fun createLocalLocation(
        chat: KrewChat,
        visibleMessages: List<KrewMessage>,
        mode: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        expiresAtMs: Long? = null,
    ): KrewMessage {
        val clientId = "local-${UUID.randomUUID()}"
        val nowMs = System.currentTimeMillis()
        val live = mode == "live"
        // Status starts as locating without coordinates and as sending with them. A live share
        // gets a placeholder session id built from the client id until the server supplies one.
        val local = KrewMessage(
            id = clientId,
            fromMe = true,
            text = if (live) "Live location" else "Current location",
            time = "now",
            createdAtMs = nowMs,
            type = "location",
            status = if (latitude == null || longitude == null) "locating" else "sending",
            clientMessageId = clientId,
            locationMode = mode,
            latitude = latitude,
            longitude = longitude,
            locationAccuracyMeters = accuracy,
            liveLocationStatus = if (live) "starting" else null,
            liveLocationSessionId = if (live) "local_live_$clientId" else null,
            liveLocationExpiresAtMs = expiresAtMs,
            liveLocationLastUpdatedAtMs = nowMs,
        )
        val updatedMessages = dedupeMessages(visibleMessages + local).sortedWith(krewMessageChronologicalComparator())
        // Unlike sendText, the emit is not deferred, so a call on the main thread notifies
        // listeners before this method returns.
        persistAndEmit(chat, local, updatedMessages)
        val insertedIndex = updatedMessages.indexOfFirst { it.clientMessageId == clientId }
        Log.d("KrewLocation", "createLocal clientMessageId=$clientId createdAtMs=$nowMs sortOrder=$nowMs")
        Log.d("KrewLocation", "insertPosition clientMessageId=$clientId index=$insertedIndex total=${updatedMessages.size}")
        Log.d("KrewLocation", "localCreate clientMessageId=$clientId mode=$mode")
        Log.d("KrewLocation", "localInserted clientMessageId=$clientId chatId=${chat.id}")
        return local
    }

    /**
     * Returns the updated bubble, or null when the chat or the bubble is not found, because
     * updateMessage then never calls the transform.
     */
    fun applyLocationFix(
        chatId: String,
        clientId: String,
        latitude: Double,
        longitude: Double,
        accuracy: Float,
    ): KrewMessage? {
        var result: KrewMessage? = null
        updateMessage(chatId, clientId, error = null, sendConfirmed = false) { old ->
            old.copy(
                status = "sending",
                latitude = latitude,
                longitude = longitude,
                locationAccuracyMeters = accuracy,
                liveLocationStatus = if (old.locationMode == "live") "starting" else old.liveLocationStatus,
                liveLocationLastUpdatedAtMs = System.currentTimeMillis(),
            ).also { result = it }
        }
        return result
    }

    /**
     * The server message becomes the base, and local fields fill any gaps the server left null.
     * Client id and fromMe are forced, and sendConfirmed is set, so listeners can treat the send
     * as done.
     */
    fun reconcileLocation(chatId: String, clientId: String, server: KrewMessage) {
        updateMessage(chatId, clientId, error = null, sendConfirmed = true) { old ->
            server.copy(
                fromMe = true,
                status = server.status.ifBlank { "sent" },
                clientMessageId = clientId,
                locationMode = server.locationMode ?: old.locationMode,
                latitude = server.latitude ?: old.latitude,
                longitude = server.longitude ?: old.longitude,
                locationAccuracyMeters = server.locationAccuracyMeters ?: old.locationAccuracyMeters,
                liveLocationStatus = if ((server.locationMode ?: old.locationMode) == "live") "active" else null,
                liveLocationSessionId = server.liveLocationSessionId ?: old.liveLocationSessionId,
                liveLocationExpiresAtMs = server.liveLocationExpiresAtMs ?: old.liveLocationExpiresAtMs,
                liveLocationLastUpdatedAtMs = server.liveLocationLastUpdatedAtMs ?: old.liveLocationLastUpdatedAtMs,
            )
        }
    }

    /**
     * The bubble is kept with status failed rather than removed, so prepareLocationRetry can find
     * it again by its client id.
     */
    fun failLocation(chatId: String, clientId: String) {
        updateMessage(chatId, clientId, error = null, sendConfirmed = false) { old ->
            old.copy(
                status = "failed",
                liveLocationStatus = if (old.locationMode == "live") "failed" else old.liveLocationStatus,
            )
        }
        Log.d("KrewLocation", "keptFailedBubble clientMessageId=$clientId")
    }

    /**
     * Resets a failed location bubble for another attempt and returns it, or null when the chat or
     * bubble is missing. Like createLocalLocation, it does not send anything itself.
     */
    fun prepareLocationRetry(chatId: String, clientId: String): KrewMessage? {
        val current = memoryChats[chatId] ?: api.cachedChat(chatId) ?: return null
        val old = current.messages.firstOrNull { clientId in it.messageIdentityKeys() } ?: return null
        val retried = old.copy(
            status = if (old.latitude != null && old.longitude != null) "sending" else "locating",
            liveLocationStatus = if (old.locationMode == "live") "starting" else old.liveLocationStatus,
            liveLocationSessionId = if (old.locationMode == "live") {
                // A session id starting with "ll" is kept. Anything else is replaced with the
                // local placeholder form that createLocalLocation uses.
                old.liveLocationSessionId?.takeIf { it.startsWith("ll") } ?: "local_live_$clientId"
            } else {
                old.liveLocationSessionId
            },
        )
        persistAndEmit(current, retried, replaceOrAppend(current.messages, retried))
        return retried
    }

    /**
     * Finds the bubble by live session id rather than client id. It also stores a chat loaded from
     * cache into memoryChats before the update.
     */
    fun updateLiveLocationMessage(chatId: String, sessionId: String, transform: (KrewMessage) -> KrewMessage) {
        val current = memoryChats[chatId] ?: api.cachedChat(chatId)?.also { memoryChats[chatId] = it } ?: return
        val match = current.messages.find { it.liveLocationSessionId == sessionId } ?: return
        // Passes clientMessageId when present, otherwise the server id, since updateMessage
        // matches on either.
        updateMessage(chatId, match.clientMessageId ?: match.id, error = null, sendConfirmed = false, transform = transform)
    }

    /**
     * Reuses the failed bubble's client id, falling back to its id, so the bubble is replaced in
     * place and the new request carries the same client id. Example: a failed bubble with id s9
     * and a blank clientMessageId is retried under s9.
     */
    fun retryText(chat: KrewChat, visibleMessages: List<KrewMessage>, failed: KrewMessage) {
        val clientId = failed.clientMessageId?.ifBlank { null } ?: failed.id
        val local = failed.copy(
            id = failed.id.ifBlank { clientId },
            fromMe = true,
            type = "text",
            status = "pending",
            clientMessageId = clientId,
        )
        persistAndEmit(chat, local, replaceOrAppend(visibleMessages, local))
        enqueueText(chat, local, System.currentTimeMillis())
    }

    /**
     * Same flow as sendText, but the bubble carries a preview of the story, which is marked
     * available only when the story's uploadStatus is "active".
     */
    fun sendStoryReply(
        chat: KrewChat,
        visibleMessages: List<KrewMessage>,
        text: String,
        story: KrewStory,
    ): KrewMessage {
        val tapStartedAt = System.currentTimeMillis()
        val clientId = "local-${UUID.randomUUID()}"
        Log.d("KrewStoryReply", "tapSend clientMessageId=$clientId storyId=${story.serverStoryId ?: story.id} t=$tapStartedAt")
        val preview = KrewStoryReplyPreview(
            storyId = story.serverStoryId ?: story.id,
            storyOwnerUserId = story.userId,
            storyOwnerProfileId = story.userProfileId,
            storyMediaType = story.mediaType,
            storyMediaUrl = story.remoteMediaUrl ?: story.mediaUrl,
            storyThumbnailUrl = story.thumbnailUrl,
            storyLocalThumbnailPath = story.localThumbnailPath,
            storyLocalMediaPath = story.localMediaPath,
            storyCaption = story.title,
            available = story.uploadStatus == "active",
        )
        val local = KrewMessage(
            id = clientId,
            fromMe = true,
            text = text,
            time = "now",
            type = "story_reply",
            status = "pending",
            clientMessageId = clientId,
            storyReply = preview,
        )
        // Unlike sendText, cached messages are merged in before the visible ones, so the saved
        // chat keeps messages the caller is not showing.
        val base = api.cachedChat(chat.id)?.messages.orEmpty()
        // The emit is not deferred here, so a call on the main thread notifies listeners
        // synchronously.
        persistAndEmit(chat, local, dedupeMessages(base + visibleMessages + local))
        Log.d("KrewStoryReply", "localBubbleCreated clientMessageId=$clientId msFromTap=${System.currentTimeMillis() - tapStartedAt}")
        enqueueStoryReply(chat, local, tapStartedAt)
        return local
    }

    /**
     * Mirrors retryText: the same client id keeps the bubble in place and tags the new request.
     */
    fun retryStoryReply(chat: KrewChat, visibleMessages: List<KrewMessage>, failed: KrewMessage) {
        val clientId = failed.clientMessageId?.ifBlank { null } ?: failed.id
        val local = failed.copy(
            id = failed.id.ifBlank { clientId },
            fromMe = true,
            type = "story_reply",
            status = "pending",
            clientMessageId = clientId,
        )
        persistAndEmit(chat, local, replaceOrAppend(visibleMessages, local))
        enqueueStoryReply(chat, local, System.currentTimeMillis())
    }

    /**
     * Every callback finds the bubble by the client id captured here. The bubble must therefore
     * already be saved under that id, which sendText and retryText do before calling this.
     */
    private fun enqueueText(chat: KrewChat, local: KrewMessage, tapStartedAt: Long) {
        val clientId = local.clientMessageId?.ifBlank { null } ?: local.id
        queue.enqueue(
            api,
            MessageSendQueue.TextRequest(
                chatId = chat.id,
                text = local.text,
                replyToId = local.replyTo?.id,
                clientMessageId = clientId,
                tapStartedAtMs = tapStartedAt,
            ),
            object : MessageSendQueue.Callback {
                override fun onSending(request: MessageSendQueue.TextRequest) {
                    // The status is set directly, not merged, so it overrides whatever status the
                    // bubble had.
                    updateMessage(chat.id, clientId, error = null, sendConfirmed = false) { old ->
                        old.copy(status = "sending")
                    }
                    Log.d(
                        "KrewSend",
                        "statusSendingApplied clientMessageId=$clientId msFromTap=${System.currentTimeMillis() - request.tapStartedAtMs}",
                    )
                }

                override fun onSent(request: MessageSendQueue.TextRequest, message: KrewMessage) {
                    // The server message becomes the bubble, with local text, type and reply
                    // preview filling any blanks. mergeMessageStatus keeps a higher status already
                    // applied: old delivered (4) against server sent (3) stays delivered.
                    updateMessage(chat.id, clientId, error = null, sendConfirmed = true) { old ->
                        val merged = message.copy(
                            fromMe = true,
                            text = message.text.ifBlank { old.text },
                            type = message.type.ifBlank { old.type },
                            replyTo = mergeReplyPreview(old.replyTo, message.replyTo),
                            status = mergeMessageStatus(old.status, message.status.takeIf { it.isNotBlank() } ?: "sent"),
                            clientMessageId = clientId,
                        )
                        Log.d("KrewMsg", "reconcile clientId=$clientId serverId=${message.id} result=merged")
                        merged
                    }
                    Log.d(
                        "KrewSend",
                        "statusSentApplied clientMessageId=$clientId serverId=${message.id} msFromTap=${System.currentTimeMillis() - request.tapStartedAtMs}",
                    )
                    Log.d(
                        "KrewSend",
                        "tickShown clientMessageId=$clientId msFromTap=${System.currentTimeMillis() - request.tapStartedAtMs}",
                    )
                }

                override fun onFailed(request: MessageSendQueue.TextRequest, error: Throwable) {
                    // The error reaches listeners through ChatUpdate.error, while the bubble stays
                    // in the list as failed so it can be retried.
                    updateMessage(chat.id, clientId, error = error, sendConfirmed = false) { old ->
                        old.copy(status = "failed")
                    }
                }
            },
        )
    }

    private fun enqueueStoryReply(chat: KrewChat, local: KrewMessage, tapStartedAt: Long) {
        val clientId = local.clientMessageId?.ifBlank { null } ?: local.id
        // A bubble without a story preview is never queued and stays pending.
        val storyId = local.storyReply?.storyId ?: return
        queue.enqueueStoryReply(
            api,
            MessageSendQueue.StoryReplyRequest(
                chatId = chat.id,
                storyId = storyId,
                text = local.text,
                clientMessageId = clientId,
                tapStartedAtMs = tapStartedAt,
            ),
            object : MessageSendQueue.StoryReplyCallback {
                override fun onSending(request: MessageSendQueue.StoryReplyRequest) {
                    updateMessage(chat.id, clientId, error = null, sendConfirmed = false) { old ->
                        old.copy(status = "sending")
                    }
                }

                override fun onSent(request: MessageSendQueue.StoryReplyRequest, result: KrewApi.StoryReplyResult) {
                    // Keeps the local createdAtMs so the bubble does not move when the server
                    // timestamp differs, and forces the story_reply type.
                    updateMessage(chat.id, clientId, error = null, sendConfirmed = true) { old ->
                        result.message.copy(
                            fromMe = true,
                            text = result.message.text.ifBlank { old.text },
                            createdAtMs = old.createdAtMs,
                            type = "story_reply",
                            status = mergeMessageStatus(old.status, result.message.status.ifBlank { "sent" }),
                            clientMessageId = clientId,
                            storyReply = mergeStoryReply(old.storyReply, result.message.storyReply),
                        )
                    }
                    Log.d("KrewStoryReply", "statusSentApplied clientMessageId=$clientId msFromTap=${System.currentTimeMillis() - request.tapStartedAtMs}")
                }

                override fun onFailed(request: MessageSendQueue.StoryReplyRequest, error: Throwable) {
                    updateMessage(chat.id, clientId, error = error, sendConfirmed = false) { old ->
                        old.copy(status = "failed")
                    }
                }
            },
        )
    }

    // Callbacks of concurrent sends each read, change and write memoryChats: one at a time, or one overwrites another.
    @Synchronized
    private fun updateMessage(
        chatId: String,
        clientMessageId: String,
        error: Throwable?,
        sendConfirmed: Boolean,
        transform: (KrewMessage) -> KrewMessage,
    ) {
        // Does nothing if the chat or the message cannot be found, for example when a callback
        // arrives for a bubble that has since been removed.
        val current = memoryChats[chatId] ?: api.cachedChat(chatId) ?: return
        val index = current.messages.indexOfFirst { clientMessageId in it.messageIdentityKeys() }
        if (index < 0) return
        val messages = current.messages.toMutableList()
        val changed = transform(messages[index])
        messages[index] = changed
        // The changed message may now share its server id with another entry, such as a realtime
        // copy saved before onSent. Deduping folds the two into one.
        persistAndEmit(current, changed, dedupeMessages(messages), error = error, sendConfirmed = sendConfirmed)
    }

    /**
     * Every caller's changes pass through here. The chat's preview, time and timestamp are always
     * rebuilt from the newest message, and an empty list gives an empty preview and time with
     * timestamp 0. The order is fixed: memory first, then listeners, then the background save.
     */
    private fun persistAndEmit(
        base: KrewChat,
        changed: KrewMessage,
        messages: List<KrewMessage>,
        error: Throwable? = null,
        sendConfirmed: Boolean = false,
        removedMessageIds: Set<String> = emptySet(),
        deferMainEmit: Boolean = false,
    ) {
        val sortedMessages = messages.sortedWith(krewMessageChronologicalComparator())
        val lastMessage = sortedMessages.lastOrNull()
        val updated = base.copy(
            unread = base.unread,
            lastMessage = lastMessage?.let(::messageListPreview).orEmpty(),
            time = lastMessage?.time?.ifBlank { "now" } ?: "",
            messages = sortedMessages,
            latestMessageTimestamp = lastMessage?.createdAtMs ?: 0L,
        )
        // Written before emit so that a listener which reads getChatSnapshot during the callback
        // sees this update.
        memoryChats[updated.id] = updated
        emit(
            ChatUpdate(
                chat = updated,
                message = changed,
                error = error,
                sendConfirmed = sendConfirmed,
                removedMessageIds = removedMessageIds,
            ),
            forceAsync = deferMainEmit,
        )
        // The snapshot is captured as an immutable copy. A failed save is only logged; the
        // in-memory state and the update already emitted are not rolled back.
        persistExecutor.execute {
            val persistStartedAt = System.currentTimeMillis()
            runCatching { api.saveCachedChat(updated) }
                .onSuccess {
                    Log.d(
                        "KrewSend",
                        "dbSavedAsync chatId=${updated.id} messageId=${changed.clientMessageId ?: changed.id} " +
                            "ms=${System.currentTimeMillis() - persistStartedAt}",
                    )
                }
                .onFailure { throwable ->
                    Log.e(
                        "KrewSend",
                        "dbSaveAsyncFailed chatId=${updated.id} messageId=${changed.clientMessageId ?: changed.id}",
                        throwable,
                    )
                }
        }
    }

    /**
     * On the main thread, listeners run synchronously unless forceAsync is set. Otherwise the call
     * is posted and runs on a later turn of the main loop.
     */
    private fun emit(update: ChatUpdate, forceAsync: Boolean = false) {
        if (!forceAsync && Looper.myLooper() == Looper.getMainLooper()) {
            listeners.forEach { it(update) }
        } else {
            mainHandler.post { listeners.forEach { it(update) } }
        }
    }

    /**
     * Replaces the first entry that shares an identity key, or appends. The final dedupe folds any
     * further entries that also match.
     */
    private fun replaceOrAppend(source: List<KrewMessage>, message: KrewMessage): List<KrewMessage> {
        val next = source.toMutableList()
        val index = next.indexOfFirst { sameMessageIdentity(it, message) }
        if (index >= 0) next[index] = message else next.add(message)
        return dedupeMessages(next)
    }

    /**
     * Keeps the position of the first occurrence of each identity and merges later duplicates into
     * it. This compares every pair, so the cost grows with the square of the list size.
     */
    private fun dedupeMessages(source: List<KrewMessage>): List<KrewMessage> {
        val result = mutableListOf<KrewMessage>()
        source.forEach { incoming ->
            val index = result.indexOfFirst { sameMessageIdentity(it, incoming) }
            if (index < 0) {
                result.add(incoming)
                return@forEach
            }
            val old = result[index]
            // mergeMessages prefers the fields of its second argument. When a local- bubble meets
            // a server copy, the server copy's fields win. In every other case the earlier entry's
            // fields win and the later one only fills gaps.
            val preferOld = old.id.startsWith("local-") && !incoming.id.startsWith("local-")
            val base = if (preferOld) old else incoming
            val other = if (preferOld) incoming else old
            result[index] = mergeMessages(base, other)
        }
        return result
    }

    /**
     * Fields that are set in fresh win, and old fills null or blank ones. Counts take the larger
     * value, and status follows mergeMessageStatus.
     */
    private fun mergeMessages(old: KrewMessage, fresh: KrewMessage): KrewMessage {
        val merged = fresh.copy(
            fromMe = old.fromMe || fresh.fromMe,
            text = fresh.text.ifBlank { old.text },
            type = fresh.type.ifBlank { old.type },
            mediaUrl = fresh.mediaUrl ?: old.mediaUrl,
            thumbnailUrl = fresh.thumbnailUrl ?: old.thumbnailUrl,
            replyTo = mergeReplyPreview(old.replyTo, fresh.replyTo),
            status = mergeMessageStatus(old.status, fresh.status),
            clientMessageId = fresh.clientMessageId ?: old.clientMessageId,
            deliveredByCount = maxOf(old.deliveredByCount, fresh.deliveredByCount),
            readByCount = maxOf(old.readByCount, fresh.readByCount),
            readByTotal = maxOf(old.readByTotal, fresh.readByTotal),
            readBy = fresh.readBy.ifEmpty { old.readBy },
            senderId = fresh.senderId ?: old.senderId,
            senderName = fresh.senderName ?: old.senderName,
            senderAvatar = fresh.senderAvatar ?: old.senderAvatar,
            storyReply = mergeStoryReply(old.storyReply, fresh.storyReply),
            locationMode = fresh.locationMode ?: old.locationMode,
            latitude = fresh.latitude ?: old.latitude,
            longitude = fresh.longitude ?: old.longitude,
            locationAccuracyMeters = fresh.locationAccuracyMeters ?: old.locationAccuracyMeters,
            locationAddress = fresh.locationAddress ?: old.locationAddress,
            locationName = fresh.locationName ?: old.locationName,
            liveLocationStatus = fresh.liveLocationStatus ?: old.liveLocationStatus,
            liveLocationSessionId = fresh.liveLocationSessionId ?: old.liveLocationSessionId,
            liveLocationExpiresAtMs = fresh.liveLocationExpiresAtMs ?: old.liveLocationExpiresAtMs,
            liveLocationEndedAtMs = fresh.liveLocationEndedAtMs ?: old.liveLocationEndedAtMs,
            liveLocationLastUpdatedAtMs = fresh.liveLocationLastUpdatedAtMs ?: old.liveLocationLastUpdatedAtMs,
        )
        // The log records whether coordinates survived the merge for location messages.
        if (old.type == "location" || fresh.type == "location") {
            Log.d(
                "KrewLocationMerge",
                "messageId=${merged.id} clientMessageId=${merged.clientMessageId.orEmpty()} " +
                    "oldHasLatLng=${old.latitude != null && old.longitude != null} " +
                    "freshHasLatLng=${fresh.latitude != null && fresh.longitude != null} " +
                    "mergedHasLatLng=${merged.latitude != null && merged.longitude != null} " +
                    "preservedCoordinates=${merged.latitude != null && merged.longitude != null}",
            )
        }
        return merged
    }

    /**
     * storyId and available always come from fresh, because the result is a copy of fresh. The
     * other fields fall back to old when fresh lacks them.
     */
    private fun mergeStoryReply(old: KrewStoryReplyPreview?, fresh: KrewStoryReplyPreview?): KrewStoryReplyPreview? {
        if (old == null) return fresh
        if (fresh == null) return old
        return fresh.copy(
            storyOwnerUserId = fresh.storyOwnerUserId ?: old.storyOwnerUserId,
            storyOwnerProfileId = fresh.storyOwnerProfileId ?: old.storyOwnerProfileId,
            storyMediaType = fresh.storyMediaType ?: old.storyMediaType,
            storyMediaUrl = fresh.storyMediaUrl ?: old.storyMediaUrl,
            storyThumbnailUrl = fresh.storyThumbnailUrl ?: old.storyThumbnailUrl,
            storyLocalThumbnailPath = fresh.storyLocalThumbnailPath ?: old.storyLocalThumbnailPath,
            storyLocalMediaPath = fresh.storyLocalMediaPath ?: old.storyLocalMediaPath,
            storyCaption = fresh.storyCaption.ifBlank { old.storyCaption },
        )
    }

    private fun sameMessageIdentity(left: KrewMessage, right: KrewMessage): Boolean =
        left.messageIdentityKeys().any { it in right.messageIdentityKeys() }

    /**
     * Blank ids are left out, so two messages with blank ids are never treated as the same.
     */
    private fun KrewMessage.messageIdentityKeys(): Set<String> =
        setOfNotNull(
            clientMessageId?.takeIf { it.isNotBlank() },
            id.takeIf { it.isNotBlank() },
        )

    /**
     * A blank side yields the other side. Otherwise the higher rank wins and ties go to incoming.
     * Example: current "sending" and incoming "read" normalize to seen, rank 5 over 2, so the
     * result is "seen".
     */
    private fun mergeMessageStatus(current: String, incoming: String): String {
        val normalizedCurrent = normalizeMessageStatus(current)
        val normalizedIncoming = normalizeMessageStatus(incoming)
        if (normalizedIncoming.isBlank()) return normalizedCurrent
        if (normalizedCurrent.isBlank()) return normalizedIncoming
        return if (messageStatusRank(normalizedIncoming) >= messageStatusRank(normalizedCurrent)) {
            normalizedIncoming
        } else {
            normalizedCurrent
        }
    }

    /**
     * Maps synonyms onto one spelling and turns the literal string "null" into blank, so
     * mergeMessageStatus treats it as missing.
     */
    private fun normalizeMessageStatus(status: String): String = when (status.trim().lowercase()) {
        "queued" -> "pending"
        "received" -> "delivered"
        "read" -> "seen"
        "null" -> ""
        else -> status.trim().lowercase()
    }

    /**
     * Failed ranks below every in-flight status. When merged, it never replaces sending or sent;
     * failure is applied by copying the status directly, as onFailed does.
     */
    private fun messageStatusRank(status: String): Int = when (normalizeMessageStatus(status)) {
        "delivered" -> 4
        "seen" -> 5
        "sent" -> 3
        "sending" -> 2
        "pending" -> 1
        "locating" -> 0
        "failed" -> -1
        else -> -2
    }

    private fun fallbackMessageLabel(type: String): String = when (type) {
        "image" -> "Photo"
        "video" -> "Video"
        "file" -> "File"
        "sticker" -> "Sticker"
        "audio", "voice" -> "Voice note"
        "location" -> "Location"
        else -> "New message"
    }

    /**
     * Story replies are prefixed and trimmed, then capped at 120 characters. Location previews
     * ignore the message text. Other types fall back to a label when the text is blank.
     */
    private fun messageListPreview(message: KrewMessage): String {
        if (message.type == "story_reply") {
            val prefix = if (message.fromMe) "You replied to story" else "Story reply"
            return "$prefix: ${message.text}".trim().take(120)
        }
        if (message.type == "location") {
            return when {
                message.locationMode == "live" && message.liveLocationEndedAtMs != null -> "Live location ended"
                message.locationMode == "live" && message.fromMe -> "You shared live location"
                message.locationMode == "live" -> "Live location"
                message.fromMe -> "You shared location"
                else -> "Location"
            }
        }
        return message.text.ifBlank { fallbackMessageLabel(message.type) }
    }

    /**
     * The value passed to listeners. error is set only by send-failure callbacks, sendConfirmed
     * only after a server acknowledgement, and removedMessageIds only by removeMessages.
     */
    data class ChatUpdate(
        val chat: KrewChat,
        val message: KrewMessage,
        val error: Throwable? = null,
        val sendConfirmed: Boolean = false,
        val removedMessageIds: Set<String> = emptySet(),
    )
}
