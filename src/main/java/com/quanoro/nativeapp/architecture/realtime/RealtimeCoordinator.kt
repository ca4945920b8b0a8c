package com.quanoro.nativeapp.architecture.realtime

import android.util.Log
import com.quanoro.nativeapp.KrewApi
import com.quanoro.nativeapp.KrewRealtime
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory
import com.quanoro.nativeapp.architecture.data.mapper.toDomain
import com.quanoro.nativeapp.architecture.data.mapper.toV2Entity
import com.quanoro.nativeapp.architecture.data.remote.KrewApiService
import com.quanoro.nativeapp.architecture.data.repository.UserRepository
import com.quanoro.nativeapp.architecture.domain.model.Message
import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class RealtimeCoordinator @Inject constructor(
    private val session: KrewSession,
    private val parser: KrewApi,
    private val remote: KrewApiService,
    private val chats: IChatRepository,
    private val messages: IMessageRepository,
    private val users: UserRepository,
) {
    private val started = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failing handler from cancelling the scope and the other handlers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val activeChatId = MutableStateFlow<String?>(null)
    private val mutableTyping = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val typing: StateFlow<Map<String, Set<String>>> = mutableTyping
    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy.
     * Further signals are dropped until that slot is taken.
     */
    private val mutableConnected = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val connected: SharedFlow<Unit> = mutableConnected
    /**
     * tryEmit never suspends. Once 64 messages wait on a slow collector, further live messages are
     * dropped.
     */
    private val mutableLiveMessages = MutableSharedFlow<LiveMessage>(extraBufferCapacity = 64)
    val liveMessages: SharedFlow<LiveMessage> = mutableLiveMessages
    private val mutableRefreshRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val refreshRequests: SharedFlow<Unit> = mutableRefreshRequests
    private val mutableChatEvents = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val chatEvents: SharedFlow<String> = mutableChatEvents
    private val mutableCallEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val callEvents: SharedFlow<String> = mutableCallEvents
    private val mutableTypingEvents = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val typingEvents: SharedFlow<String> = mutableTypingEvents
    private val mutablePresenceEvents = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val presenceEvents: SharedFlow<String> = mutablePresenceEvents
    private val mutableStoryEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val storyEvents: SharedFlow<String> = mutableStoryEvents

    /**
     * Each callback emits the raw payload first, then applies it. Both reconnect and refresh
     * requests reload the chat list.
     */
    private val realtime = KrewRealtime(
        session = session,
        onRefresh = {
            mutableRefreshRequests.tryEmit(Unit)
            refresh()
        },
        onConnected = {
            mutableConnected.tryEmit(Unit)
            refresh()
        },
        onEvent = {
            mutableChatEvents.tryEmit(it)
            handleChatEvent(it)
        },
        onCallEvent = { mutableCallEvents.tryEmit(it) },
        onTypingEvent = {
            mutableTypingEvents.tryEmit(it)
            handleTyping(it)
        },
        onPresenceEvent = {
            mutablePresenceEvents.tryEmit(it)
            handlePresence(it)
        },
        onStoryEvent = { mutableStoryEvents.tryEmit(it) },
    )

    fun start() {
        // compareAndSet makes repeated start calls connect only once. disconnect clears the flag
        // so start can connect again.
        if (started.compareAndSet(false, true)) realtime.connect()
    }

    fun send(payload: String): Boolean = realtime.send(payload)
    fun disconnect() {
        realtime.disconnect()
        started.set(false)
    }

    fun setActiveChat(chatId: String?) {
        activeChatId.value = chatId
        Log.d("KrewReadState", "activeChat=${chatId.orEmpty()}")
    }
    fun debugActiveChatId(): String? = activeChatId.value

    private fun refresh() {
        scope.launch {
            chats.refresh().onFailure { Log.w("KrewRoomRealtime", "refresh failed", it) }
        }
    }

    private fun handleChatEvent(payload: String) {
        val eventProfileId = session.activeProfileId
        scope.launch {
            // The active profile is read before launch and checked again here, so an event that
            // arrives just before a profile switch is dropped instead of being written under the
            // new profile.
            if (session.activeProfileId != eventProfileId) return@launch
            val root = runCatching { JSONObject(payload) }.getOrNull() ?: return@launch
            val type = root.optString("type")
            val messageObject = root.optJSONObject("message")
            // The chat id is looked up as chatId, chat_id, conversation_id, then chat.id, then the
            // message's chatId or chat_id. If all are blank, the event is ignored.
            val chatId = root.optString("chatId", root.optString("chat_id", root.optString("conversation_id")))
                .ifBlank {
                    root.optJSONObject("chat")?.optString("id").orEmpty()
                }.ifBlank {
                    messageObject?.optString("chatId", messageObject.optString("chat_id")).orEmpty()
                }.ifBlank { return@launch }
            if (type == "live_location.ended" || type == "live_location.expired") {
                val sessionId = root.optString("sessionId", root.optString("session_id"))
                if (sessionId.isBlank()) return@launch
                // Falls back to the current time when neither endedAtMs nor ended_at_ms is
                // present.
                val endedAt = root.optLong("endedAtMs", root.optLong("ended_at_ms", System.currentTimeMillis()))
                val local = messages.endLiveLocation(chatId, sessionId, endedAt)
                // The chat list is refreshed only when no local row matched the session and the
                // profile is unchanged.
                if (!local && session.activeProfileId == eventProfileId) chats.refresh()
                Log.d("KrewRoomRealtime", "live location ended chatId=$chatId sessionId=$sessionId local=$local")
                return@launch
            }
            if (type == "message.read") {
                // Group read receipts refresh the chat list instead of marking individual messages
                // seen.
                if (root.optBoolean("isGroup")) {
                    chats.refresh()
                } else {
                    for (messageId in identities(root)) {
                        messages.updateStatus(chatId, messageId, "seen")
                    }
                }
                return@launch
            }
            // These four types fall through to the merge below. Any type not listed returns
            // without effect.
            if (type == "message.updated" || type == "message.edited" ||
                type == "message.created" || type == "message.reacted"
            ) {
                // Estos tipos se fusionan más abajo
            } else if (type == "chat.updated") {
                chats.refresh()
                return@launch
            } else if (type == "message.deleted") {
                messages.remove(chatId, identities(root))
                return@launch
            } else if (type == "message.delivered") {
                for (messageId in identities(root)) {
                    messages.updateStatus(chatId, messageId, "delivered")
                }
                return@launch
            } else if (type == "live_location.updated") {
                val sessionId = root.optString("sessionId", root.optString("session_id"))
                if (sessionId.isBlank()) return@launch
                val latitude = root.optDouble("latitude")
                val longitude = root.optDouble("longitude")
                // NaN marks a missing accuracy and becomes null.
                val accuracy = root.optDouble("accuracyMeters", root.optDouble("accuracy_meters", Double.NaN))
                    .takeUnless { it.isNaN() }?.toFloat()
                val updatedAt = root.optLong("lastUpdatedAtMs", root.optLong("last_updated_at_ms", System.currentTimeMillis()))
                val local = messages.updateLiveLocation(chatId, sessionId, latitude, longitude, accuracy, updatedAt)
                if (!local && session.activeProfileId == eventProfileId) chats.refresh()
                Log.d("KrewRoomRealtime", "live location updated chatId=$chatId sessionId=$sessionId local=$local")
                return@launch
            } else {
                return@launch
            }
            val eventObject = messageObject ?: return@launch
            val parsed = parser.parseMessage(eventObject)
            // A top-level senderId wins over the one inside the message object.
            val senderId = root.optString(
                "senderId",
                eventObject.optString("senderId", eventObject.optString("sender_id")),
            )
            val senderProfileId = eventObject.optString("senderProfileId", eventObject.optString("sender_profile_id"))
            val self = isMine(senderId, senderProfileId)
            val message = parsed.copy(
                fromMe = self,
                senderId = parsed.senderId ?: senderId.takeIf { it.isNotBlank() },
            ).toV2Entity(KrewDatabaseFactory.sanitizeScope(eventProfileId), chatId).toDomain()
            // Unread only grows for newly created messages from someone else, and only while that
            // chat is not the one on screen.
            val countUnread = type == "message.created" && !self && activeChatId.value != chatId
            messages.mergeIncoming(chatId, message, incrementUnread = countUnread)
            mutableLiveMessages.tryEmit(LiveMessage(chatId, message))
            // Checked again after the merge, so a profile switch during processing skips the
            // delivery and read reports.
            if (session.activeProfileId != eventProfileId) return@launch
            // The message reached the receiver's app: report it delivered
            if (type == "message.created" && !self) {
                // Wrapped so a failed delivery report still lets markRead and the known-chat check
                // run.
                runCatching { remote.markDelivered(chatId, message.id, profileId = eventProfileId) }

                val isOpen = activeChatId.value == chatId
                Log.d(
                    "KrewReadState",
                    "incoming chatId=$chatId activeChat=${activeChatId.value.orEmpty()} markRead=$isOpen messageId=${message.id}",
                )
                if (isOpen) {
                    chats.markRead(chatId)
                }
            }

            // Only the first 500 preloaded chats are searched, so a chat outside them is treated
            // as unknown and triggers a full refresh.
            val known = chats.preload(limit = 500).any { it.id == chatId }
            if (!known) chats.refresh()
            Log.d("KrewRoomRealtime", "merged type=$type chatId=$chatId id=${message.id}")
        }
    }

    private fun handleTyping(payload: String) {
        val root = runCatching { JSONObject(payload) }.getOrNull() ?: return
        val chatId = root.optString("chatId", root.optString("chat_id"))
        val userId = root.optString("userId", root.optString("user_id"))
        if (chatId.isBlank() || userId.isBlank()) return
        // A new map and set are built rather than mutated in place, so the StateFlow sees a
        // changed value and emits.
        val current = mutableTyping.value.toMutableMap()
        val users = current[chatId].orEmpty().toMutableSet()
        // Any type other than typing.stopped counts as the user typing.
        if (root.optString("type") == "typing.stopped") users.remove(userId) else users.add(userId)
        // Empty sets are removed, so the map only holds chats with at least one typing user.
        if (users.isEmpty()) {
            current.remove(chatId)
        } else {
            current[chatId] = users
        }
        mutableTyping.value = current
    }

    private fun handlePresence(payload: String) {
        val eventProfileId = session.activeProfileId
        scope.launch {
            if (session.activeProfileId != eventProfileId) return@launch
            val root = runCatching { JSONObject(payload) }.getOrNull() ?: return@launch
            val type = root.optString("type")
            if (type != "presence.changed" && type != "presence.updated") return@launch
            val user = root.optJSONObject("user") ?: return@launch
            val userId = user.optString("id")
            if (userId.isBlank()) return@launch
            val showPresence = user.optBoolean("showPresence", user.optBoolean("show_presence", true))
            val online = showPresence && user.optBoolean("online", false)
            val lastSeenText = user.optString("lastSeen", user.optString("last_seen"))
            // lastSeen is read as epoch millis, then as an ISO-8601 instant. If both fail, it is
            // the current time when offline and null when online.
            val lastSeen = lastSeenText.toLongOrNull()
                ?: runCatching { Instant.parse(lastSeenText).toEpochMilli() }.getOrNull()
                ?: if (online) null else System.currentTimeMillis()
            // Hidden presence passes a null last-seen, and online is already false.
            users.updatePresence(userId, online, lastSeen.takeIf { showPresence })
            Log.d("KrewRoomRealtime", "presence userId=$userId online=$online")
        }
    }

    /**
     * Strips at most one of each prefix, in the order u, U, p, P. For example, " u42 " gives "42"
     * and "up7" gives "7".
     */
    private fun normalizedId(value: String?): String =
        value.orEmpty().trim().removePrefix("u").removePrefix("U").removePrefix("p").removePrefix("P")

    private fun isMine(senderId: String, senderProfileId: String?): Boolean {
        val activeProfile = normalizedId(session.activeProfileId)
        if (!senderProfileId.isNullOrBlank() && normalizedId(senderProfileId) == activeProfile) return true

        val account = parser.cachedAccountProfile()
        val accountId = normalizedId(account?.id)
        // A blank account id never matches, so a missing cached profile means "not mine".
        return accountId.isNotBlank() && accountId == normalizedId(senderId)
    }

    /**
     * Ids are collected from messageId, message.id and the messageIds array, deduplicated. The set
     * is empty when none are present.
     */
    private fun identities(root: JSONObject): Set<String> {
        val ids = mutableSetOf<String>()
        root.optString("messageId", root.optString("message_id")).takeIf { it.isNotBlank() }?.let(ids::add)
        root.optJSONObject("message")?.optString("id")?.takeIf { it.isNotBlank() }?.let(ids::add)
        val array = root.optJSONArray("messageIds") ?: root.optJSONArray("message_ids")
        if (array != null) for (index in 0 until array.length()) array.optString(index).takeIf { it.isNotBlank() }?.let(ids::add)
        return ids
    }

    data class LiveMessage(val chatId: String, val message: Message)
}
