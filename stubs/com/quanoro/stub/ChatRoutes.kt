// STAND-IN: the Krew backend's social payload, chats, messages (JSON text, JSON media after presign, multipart), reads,
// deliveries, reactions, locations and stories, kept in memory. Every event is pushed over the websocket to all members
// of the chat, the sender too, each copy seen from its receiver (fromMe, status).
package com.quanoro.stub

import org.json.JSONArray
import org.json.JSONObject

object ChatRoutes : StubRoutes {
    class Message(val json: JSONObject) {
        val senderId: String get() = json.getString("senderId")
        val readBy = mutableSetOf<String>()
        val deliveredTo = mutableSetOf<String>()
        val reactions = linkedMapOf<String, String>()
        val hiddenFor = mutableSetOf<String>()
    }

    class Chat(val id: String, var memberIds: List<String>) {
        val messages = mutableListOf<Message>()
        val profiles = mutableMapOf<String, String>()
        var disappearSeconds: Int? = null
        var theme = JSONObject()
    }

    internal val chats = linkedMapOf<String, Chat>()
    internal val stories = mutableListOf<JSONObject>()
    private var seq = 0

    private fun account(id: String) = KrewStub.accounts[id] ?: throw StubError(404, "User not found")

    internal fun chat(call: StubCall): Chat {
        val chat = chats[call.params["chatId"]]
        if (chat == null || call.me().id !in chat.memberIds) throw StubError(404, "Chat not found")
        return chat
    }

    private fun messageJson(message: Message, chat: Chat, viewer: String): JSONObject {
        val others = chat.memberIds - message.senderId
        val status = when {
            others.isNotEmpty() && message.readBy.containsAll(others) -> "seen"
            others.isNotEmpty() && (message.deliveredTo + message.readBy).containsAll(others) -> "delivered"
            else -> "sent"
        }
        val reactions = JSONArray()
        message.reactions.forEach { (userId, emoji) ->
            reactions.put(JSONObject().put("id", "${message.json.getString("id")}-$userId").put("emoji", emoji).put("userId", userId)
                .put("userName", KrewStub.accounts[userId]?.name.orEmpty()).put("userAvatar", "").put("time", ""))
        }
        return JSONObject(message.json.toString()).put("fromMe", message.senderId == viewer).put("status", status)
            .put("reactions", reactions).put("reaction", message.reactions[viewer])
            .put("deliveredByCount", message.deliveredTo.size).put("readByCount", message.readBy.size).put("readByTotal", others.size)
    }

    internal fun chatJson(chat: Chat, viewer: String, withMessages: Boolean = true): JSONObject {
        val other = chat.memberIds.firstOrNull { it != viewer } ?: viewer
        val last = chat.messages.lastOrNull()
        return JSONObject().put("id", chat.id).put("user", AccountRoutes.userJson(account(other)))
            .put("unread", chat.messages.count { it.senderId != viewer && viewer !in it.readBy })
            .put("lastMessage", last?.json?.optString("text")?.ifBlank { last.json.optString("type") }.orEmpty()).put("time", "")
            .put("latestMessageTimestamp", last?.json?.optLong("createdAtMs") ?: 0L).put("isGroup", chat.memberIds.size > 2)
            .put("pinned", ChatListRoutes.pinOrder(viewer, chat.id) != null).put("pinOrder", ChatListRoutes.pinOrder(viewer, chat.id) ?: JSONObject.NULL)
            .put("memberIds", JSONArray(chat.memberIds)).put("disappearSeconds", chat.disappearSeconds ?: JSONObject.NULL).put("theme", chat.theme)
            .put("messages", JSONArray().apply { if (withMessages) chat.messages.filter { viewer !in it.hiddenFor }.forEach { put(messageJson(it, chat, viewer)) } })
            .also { GroupRoutes.decorate(chat, viewer, it); GameRoutes.decorate(chat, it) }
    }

    private fun inProfile(chat: Chat, call: StubCall): Boolean {
        val me = call.me()
        val profile = call.profileId?.takeIf { it.isNotBlank() } ?: return true
        return (chat.profiles[me.id] ?: AccountRoutes.profileId(me)) == profile
    }

    private fun event(type: String, chat: Chat, extra: JSONObject.(String) -> Unit) = chat.memberIds.forEach { viewer ->
        KrewStub.push(listOf(viewer), JSONObject().put("type", type).put("chatId", chat.id).apply { extra(viewer) })
    }

    internal fun addMessage(chat: Chat, sender: StubAccount, fields: JSONObject): JSONObject {
        val clientId = fields.optString("clientMessageId")
        chat.messages.firstOrNull { clientId.isNotEmpty() && it.senderId == sender.id && it.json.optString("clientMessageId") == clientId }
            ?.let { return messageJson(it, chat, sender.id) }
        val now = System.currentTimeMillis()
        val message = Message(fields.put("id", "m${++seq}").put("chatId", chat.id).put("senderId", sender.id).put("senderName", sender.name)
            .put("createdAtMs", now).put("time", "").put("type", fields.optString("type").ifBlank { "text" }))
        chat.disappearSeconds?.let { message.json.put("messageExpiresAtMs", now + it * 1000L) }
        GameRoutes.activeGhost(chat.id)?.let { message.json.put("messageExpiresAtMs", now + it.ttlSeconds * 1000L) }
        chat.messages += message
        event("message.created", chat) { viewer -> put("senderId", sender.id).put("message", messageJson(message, chat, viewer)) }
        return messageJson(message, chat, sender.id)
    }

    private fun ownMessage(chat: Chat, call: StubCall): Message =
        chat.messages.firstOrNull { it.json.getString("id") == call.params["messageId"] && it.senderId == call.me().id } ?: throw StubError(404, "Message not found")

    internal fun sendMessage(call: StubCall): JSONObject {
        val chat = chat(call)
        val multipart = call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")
        val (body, files) = if (multipart) MediaRoutes.multipart(call).let { JSONObject(it.first as Map<*, *>) to it.second } else call.json to emptyMap()
        val mediaUrl = files["media"] ?: body.optString("media_path").takeIf { it.isNotBlank() }?.let { MediaRoutes.url(it) ?: throw StubError(400, "Media was not uploaded") }
        val fields = JSONObject().put("text", body.optString("text")).put("type", body.optString("type", if (mediaUrl != null) "file" else "text"))
            .put("forwarded", body.optBoolean("forwarded")).put("viewOnce", body.optBoolean("view_once"))
            .put("clientMessageId", body.optString("client_message_id"))
        if (mediaUrl != null) fields.put("mediaUrl", mediaUrl).put("mimeType", body.optString("media_mime"))
        MediaRoutes.url(body.optString("media_thumbnail_path").takeIf { it.isNotBlank() })?.let { fields.put("thumbnailUrl", it) }
        body.optString("reply_to_id").takeIf { it.isNotBlank() }?.let { replyId ->
            val reply = chat.messages.firstOrNull { it.json.getString("id") == replyId } ?: throw StubError(404, "Reply target not found")
            fields.put("replyTo", JSONObject().put("id", replyId).put("text", reply.json.optString("text")).put("type", reply.json.optString("type"))
                .put("senderName", reply.json.optString("senderName")).put("clientMessageId", reply.json.optString("clientMessageId")))
        }
        if (fields.optString("text").isBlank() && mediaUrl == null) throw StubError(400, "Message is empty")
        return JSONObject().put("message", addMessage(chat, call.me(), fields))
    }

    private fun locationMessage(call: StubCall, live: Boolean): JSONObject {
        val chat = chats[call.json.optString("chatId")]?.takeIf { call.me().id in it.memberIds } ?: throw StubError(404, "Chat not found")
        val fields = JSONObject().put("type", "location").put("text", "").put("clientMessageId", call.json.optString("clientMessageId"))
            .put("latitude", call.json.getDouble("latitude")).put("longitude", call.json.getDouble("longitude"))
            .put("locationAccuracyMeters", call.json.optDouble("accuracyMeters", 0.0)).put("locationMode", if (live) "live" else "current")
            .put("locationAddress", call.json.optString("address")).put("locationName", call.json.optString("name"))
        if (live) {
            val expires = call.json.optLong("expiresAtMs").takeIf { it > 0 } ?: (System.currentTimeMillis() + call.json.optInt("durationMinutes", 15) * 60_000L)
            fields.put("liveLocationSessionId", "ll${++seq}").put("liveLocationStatus", "active").put("liveLocationExpiresAtMs", expires)
        }
        val message = addMessage(chat, call.me(), fields)
        return JSONObject().put("message", message).apply { if (live) put("sessionId", message.getString("liveLocationSessionId")) }
    }

    /** The sender's live-location message of this session, changed by `change` and pushed to the chat as `type`. */
    private fun liveLocation(call: StubCall, type: String, change: JSONObject.() -> Unit): JSONObject {
        val me = call.me()
        val (chat, message) = chats.values.flatMap { chat -> chat.messages.map { chat to it } }
            .firstOrNull { it.second.senderId == me.id && it.second.json.optString("liveLocationSessionId") == call.params["sessionId"] } ?: throw StubError(404, "Live location not found")
        val now = System.currentTimeMillis()
        if (message.json.optString("liveLocationStatus") != "active" || message.json.optLong("liveLocationExpiresAtMs") <= now) throw StubError(410, "Live location has ended")
        message.json.apply(change).put("liveLocationLastUpdatedAtMs", now)
        event(type, chat) { viewer -> put("message", messageJson(message, chat, viewer)) }
        return JSONObject().put("message", messageJson(message, chat, me.id))
    }

    internal fun visibleStories(viewer: String): List<JSONObject> {
        val friends = chats.values.filter { viewer in it.memberIds }.flatMap { it.memberIds }.toSet() + viewer
        val now = System.currentTimeMillis()
        return stories.filter { it.getString("userId") in friends && it.getLong("expiresAtMs") > now }
    }

    override fun register(stub: KrewStub) {
        stub.route("GET", "/api/social") { call ->
            val me = call.me().id
            synchronized(this) {
                val mine = chats.values.filter { me in it.memberIds && inProfile(it, call) && ChatListRoutes.listed(me, it) }.sortedByDescending { it.messages.lastOrNull()?.json?.optLong("createdAtMs") ?: 0L }
                val users = mine.flatMap { it.memberIds }.distinct().filter { it != me }.map { AccountRoutes.userJson(account(it)) }
                StoryCircleRoutes.withStoryRings(me, JSONObject().put("chats", JSONArray(mine.map { chatJson(it, me) })).put("users", JSONArray(users)).put("circles", StoryCircleRoutes.circlesFor(me))
                    .put("stories", StoryCircleRoutes.storiesFor(me)).put("posts", JSONArray()).put("blockedUsers", ProfileRoutes.blockedJson(call.me()))
                    .put("closeFriendIds", JSONArray(GroupRoutes.closeFriends[me].orEmpty())).put("notifications", JSONArray()))
            }
        }
        stub.route("POST", "/api/chats/start") { call ->
            val me = call.me()
            val other = when {
                call.json.optBoolean("self") -> me
                call.json.optString("userId").isNotBlank() -> account(call.json.getString("userId"))
                else -> AccountRoutes.byPhone(AccountRoutes.phoneKey(call.json.optString("phone"), call.json.optString("country_code")))
                    ?: throw StubError(404, "This number is not on Krew")
            }
            synchronized(this) {
                val members = listOf(me.id, other.id).distinct()
                val chat = chats.values.firstOrNull { it.memberIds.toSet() == members.toSet() } ?: Chat("c${++seq}", members).also { chats[it.id] = it }
                JSONObject().put("chat", chatJson(chat, me.id))
            }
        }
        stub.route("GET", "/api/chats/{chatId}") { call -> synchronized(this) { JSONObject().put("chat", chatJson(chat(call), call.me().id)) } }
        stub.route("GET", "/api/chats/{chatId}/messages") { call ->
            synchronized(this) {
                val chat = chat(call)
                val before = call.query("before")?.removePrefix("m")?.toLongOrNull() ?: Long.MAX_VALUE
                val page = chat.messages.filter { it.json.getString("id").removePrefix("m").toLong() < before }.takeLast(call.query("limit")?.toIntOrNull() ?: 50)
                JSONObject().put("messages", JSONArray(page.map { messageJson(it, chat, call.me().id) }))
            }
        }
        stub.route("POST", "/api/chats/{chatId}/messages") { call -> synchronized(this) { sendMessage(call) } }
        stub.route("POST", "/api/chats/{chatId}/read") { call ->
            synchronized(this) {
                val chat = chat(call)
                val me = call.me().id
                val read = chat.messages.filter { it.senderId != me && it.readBy.add(me) }.map { it.json.getString("id") }
                if (read.isNotEmpty()) event("message.read", chat) { put("messageIds", JSONArray(read)).put("userId", me).put("isGroup", chat.memberIds.size > 2) }
                JSONObject()
            }
        }
        stub.route("POST", "/api/chats/{chatId}/messages/{messageId}/delivered") { call ->
            synchronized(this) {
                val chat = chat(call)
                val message = chat.messages.firstOrNull { it.json.getString("id") == call.params["messageId"] } ?: throw StubError(404, "Message not found")
                if (message.senderId != call.me().id && message.deliveredTo.add(call.me().id)) {
                    event("message.delivered", chat) { put("messageIds", JSONArray().put(message.json.getString("id"))).put("userId", call.me().id) }
                }
                JSONObject()
            }
        }
        stub.route("POST", "/api/chats/{chatId}/messages/{messageId}/reactions") { call ->
            synchronized(this) {
                val chat = chat(call)
                val me = call.me().id
                val message = chat.messages.firstOrNull { it.json.getString("id") == call.params["messageId"] } ?: throw StubError(404, "Message not found")
                val emoji = call.json.optString("emoji")
                if (emoji.isBlank() || message.reactions[me] == emoji) message.reactions.remove(me) else message.reactions[me] = emoji
                event("message.reacted", chat) { viewer -> put("senderId", message.senderId).put("message", messageJson(message, chat, viewer)) }
                JSONObject().put("message", messageJson(message, chat, me))
            }
        }
        stub.route("POST", "/api/chats/{chatId}/messages/{messageId}/edit") { call ->
            synchronized(this) {
                val chat = chat(call)
                val message = ownMessage(chat, call)
                message.json.put("text", call.json.optString("text")).put("edited", true)
                event("message.updated", chat) { viewer -> put("senderId", message.senderId).put("message", messageJson(message, chat, viewer)) }
                messageJson(message, chat, call.me().id)
            }
        }
        stub.route("POST", "/api/chats/{chatId}/messages/{messageId}/delete") { call ->
            synchronized(this) {
                val chat = chat(call)
                val id = call.params.getValue("messageId")
                if (call.json.optString("scope") == "everyone") {
                    chat.messages.remove(ownMessage(chat, call))
                    event("message.deleted", chat) { put("messageIds", JSONArray().put(id)) }
                } else {
                    (chat.messages.firstOrNull { it.json.getString("id") == id } ?: throw StubError(404, "Message not found")).hiddenFor += call.me().id
                }
                JSONObject()
            }
        }
        stub.route("POST", "/api/chats/{chatId}/disappearing") { call ->
            synchronized(this) {
                val chat = chat(call)
                chat.disappearSeconds = if (call.json.has("disappear_seconds")) call.json.getInt("disappear_seconds") else null
                event("chat.updated", chat) { }
                JSONObject().put("disappearSeconds", chat.disappearSeconds ?: JSONObject.NULL)
            }
        }
        stub.route("POST", "/api/chats/{chatId}/theme") { call ->
            synchronized(this) {
                val chat = chat(call)
                val body = call.json
                val theme = if (body.optBoolean("reset")) JSONObject() else JSONObject(chat.theme.toString())
                listOf("color" to "color", "incoming_bubble" to "incomingBubble", "outgoing_bubble" to "outgoingBubble").forEach { (key, field) ->
                    if (body.has(key)) theme.put(field, body.opt(key))
                }
                body.optString("image_path").takeIf { it.isNotBlank() }?.let { theme.put("imageUrl", MediaRoutes.url(it) ?: throw StubError(400, "Image was not uploaded")) }
                if (body.optBoolean("remove_image")) theme.remove("imageUrl")
                chat.theme = theme
                event("chat.updated", chat) { }
                JSONObject().put("theme", theme)
            }
        }
        stub.route("POST", "/api/chats/{chatId}/move-profile") { call ->
            synchronized(this) {
                val chat = chat(call)
                val me = call.me()
                val target = call.json.optString("profile_id")
                if (target !in ChatListRoutes.profileIds(me)) throw StubError(404, "Profile not found")
                ChatListRoutes.checkPasscode(me, call.json.optString("main_passcode"))
                val source = chat.profiles[me.id] ?: AccountRoutes.profileId(me)
                chat.profiles[me.id] = target
                JSONObject().put("chat", chatJson(chat, me.id)).put("sourceProfileId", source).put("targetProfileId", target)
                    .put("moveClientId", call.json.optString("move_client_id"))
            }
        }
        stub.route("POST", "/api/messages/location") { call -> synchronized(this) { locationMessage(call, live = false) } }
        stub.route("POST", "/api/live-location/start") { call -> synchronized(this) { locationMessage(call, live = true) } }
        stub.route("POST", "/api/live-location/{sessionId}/update") { call ->
            synchronized(this) {
                liveLocation(call, "live_location.updated") {
                    put("latitude", call.json.getDouble("latitude")).put("longitude", call.json.getDouble("longitude")).put("locationAccuracyMeters", call.json.optDouble("accuracyMeters", 0.0))
                }
            }
        }
        stub.route("POST", "/api/live-location/{sessionId}/stop") { call ->
            synchronized(this) { liveLocation(call, "live_location.ended") { put("liveLocationStatus", "ended").put("liveLocationEndedAtMs", System.currentTimeMillis()) } }
        }
        stub.route("POST", "/api/stories") { call ->
            val me = call.me()
            val multipart = call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")
            val (fields, files) = if (multipart) MediaRoutes.multipart(call) else call.json.keys().asSequence().associateWith { call.json.optString(it) } to emptyMap()
            synchronized(this) {
                val now = System.currentTimeMillis()
                val mime = fields["media_mime"].orEmpty()
                val story = JSONObject().put("id", "s${++seq}").put("userId", me.id).put("userName", me.name).put("userAvatar", "")
                    .put("userProfileId", AccountRoutes.profileId(me)).put("title", fields["title"].orEmpty()).put("color", fields["color"] ?: "#37686B")
                    .put("visibilityType", fields["visibility_type"] ?: "all_friends")
                    .put("audienceUserIds", fields["audience_user_ids"]?.let(::JSONArray) ?: JSONArray())
                    .put("mediaUrl", files["media"] ?: JSONObject.NULL).put("mediaType", mime.substringBefore('/').takeIf { files["media"] != null } ?: JSONObject.NULL)
                    .put("uploadStatus", "active").put("createdAtMs", now).put("expiresAtMs", now + 24 * 60 * 60 * 1000L).put("expiresIn", "24h")
                stories += story
                val audience = chats.values.filter { me.id in it.memberIds }.flatMap { it.memberIds }.toSet() + me.id
                KrewStub.push(audience, JSONObject().put("type", "story.created").put("story", story))
                JSONObject().put("story", story)
            }
        }
        stub.route("POST", "/api/stories/{storyId}/reply") { call ->
            synchronized(this) {
                val story = visibleStories(call.me().id).firstOrNull { it.getString("id") == call.params["storyId"] } ?: throw StubError(404, "Story is no longer available")
                val chat = chats[call.json.optString("chatId")]?.takeIf { call.me().id in it.memberIds && story.getString("userId") in it.memberIds }
                    ?: throw StubError(404, "Chat not found")
                val preview = JSONObject().put("storyId", story.getString("id")).put("storyOwnerUserId", story.getString("userId"))
                    .put("storyOwnerProfileId", story.optString("userProfileId")).put("storyMediaType", story.opt("mediaType"))
                    .put("storyMediaUrl", story.opt("mediaUrl")).put("storyCaption", story.optString("title")).put("available", true)
                val fields = JSONObject().put("type", "story_reply").put("text", call.json.optString("text"))
                    .put("clientMessageId", call.json.optString("client_message_id")).put("storyReply", preview)
                JSONObject().put("message", addMessage(chat, call.me(), fields))
            }
        }
    }

    override fun reset() = synchronized(this) { chats.clear(); stories.clear(); seq = 0 }
}
