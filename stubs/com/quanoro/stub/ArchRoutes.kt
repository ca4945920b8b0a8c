// STAND-IN: the v2 chat API the architecture layer calls through Retrofit (architecture/data/remote/KrewApiService.kt),
// on https://chat-backend.example/api/. Chats are between stand-in accounts; a sent message is pushed to the other members.
package com.quanoro.stub

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ArchRoutes : StubRoutes {
    private const val HOST = "chat-backend.example"

    class Chat(val id: String, val members: List<String>) {
        val messages = CopyOnWriteArrayList<JSONObject>()
        val pinnedBy: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val readAt = ConcurrentHashMap<String, Long>()
    }

    val chats = ConcurrentHashMap<String, Chat>()

    fun chat(vararg accountIds: String): Chat = Chat("c-${UUID.randomUUID()}", accountIds.toList()).also { chats[it.id] = it }

    /** Stores a message from [senderId] and pushes `message.created` to the chat's other members. */
    fun post(chatId: String, senderId: String, text: String, clientId: String? = null, media: JSONObject? = null): JSONObject {
        val chat = chats[chatId] ?: throw StubError(404, "no chat $chatId")
        val sender = KrewStub.accounts[senderId]
        val now = System.currentTimeMillis()
        val message = JSONObject().put("id", "m-${UUID.randomUUID()}").put("chat_id", chatId).put("chatId", chatId)
            .put("sender_id", senderId).put("senderId", senderId).put("sender_name", sender?.name.orEmpty())
            .put("senderName", sender?.name.orEmpty()).put("text", text).put("type", "text").put("status", "sent")
            .put("created_at_ms", now).put("createdAtMs", now).put("reactions", JSONArray())
        if (clientId != null) message.put("client_message_id", clientId).put("clientMessageId", clientId)
        media?.keys()?.forEach { message.put(it, media.get(it)) }
        chat.messages += message
        KrewStub.push(chat.members - senderId, JSONObject().put("type", "message.created").put("chatId", chatId).put("message", message))
        return message
    }

    private fun member(call: StubCall): Chat {
        val chat = chats[call.params.getValue("chatId")] ?: throw StubError(404, "chat not found")
        if (call.me().id !in chat.members) throw StubError(403, "not a member")
        return chat
    }

    private fun view(message: JSONObject, viewer: String) = JSONObject(message.toString()).put("from_me", message.optString("sender_id") == viewer)

    private fun view(chat: Chat, viewer: String, withMessages: Boolean): JSONObject {
        val peer = KrewStub.accounts[chat.members.firstOrNull { it != viewer } ?: viewer]
        val last = chat.messages.lastOrNull()
        val read = chat.readAt[viewer] ?: 0L
        return JSONObject().put("id", chat.id)
            .put("user", JSONObject().put("id", peer?.id.orEmpty()).put("name", peer?.name.orEmpty()).put("handle", peer?.phone.orEmpty()))
            .put("unread", chat.messages.count { it.optString("sender_id") != viewer && it.optLong("created_at_ms") > read })
            .put("last_message", last?.optString("text").orEmpty()).put("latest_message_timestamp", last?.optLong("created_at_ms") ?: 0L)
            .put("pinned", viewer in chat.pinnedBy).put("is_group", chat.members.size > 2)
            .put("messages", if (withMessages) JSONArray(chat.messages.map { view(it, viewer) }) else null) // the list leaves the messages out
    }

    override fun register(stub: KrewStub) {
        stub.route("GET", "/api/social", HOST) { call ->
            val me = call.me().id
            JSONObject().put("chats", JSONArray(chats.values.filter { me in it.members }.map { view(it, me, withMessages = false) }))
        }
        stub.route("GET", "/api/chats/{chatId}", HOST) { call -> JSONObject().put("chat", view(member(call), call.me().id, withMessages = true)) }
        stub.route("GET", "/api/chats/{chatId}/messages", HOST) { call ->
            val before = call.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
            val limit = call.query("limit")?.toIntOrNull() ?: 50
            val list = member(call).messages.filter { it.optLong("created_at_ms") < before }.takeLast(limit)
            JSONObject().put("messages", JSONArray(list.map { view(it, call.me().id) }))
        }
        stub.route("POST", "/api/chats/{chatId}/messages", HOST) { call ->
            val chat = member(call)
            val clientId = call.json.optString("client_message_id").ifBlank { null }
            val sent = chat.messages.firstOrNull { clientId != null && it.optString("client_message_id") == clientId }
                ?: post(chat.id, call.me().id, call.json.optString("text"), clientId)
            JSONObject().put("message", view(sent, call.me().id))
        }
        // The app's legacy client (KrewApi on app.example) sends the v2 chat screen's media into these chats, as JSON after a
        // presigned upload or as multipart; a message to a chat not kept here goes on to ChatRoutes.
        stub.route("POST", "/api/chats/{chatId}/messages", "app.example") { call ->
            val chat = chats[call.params.getValue("chatId")] ?: return@route synchronized(ChatRoutes) { ChatRoutes.sendMessage(call) }
            if (call.me().id !in chat.members) throw StubError(403, "not a member")
            val multipart = call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")
            val (body, files) = if (multipart) MediaRoutes.multipart(call).let { JSONObject(it.first as Map<*, *>) to it.second } else call.json to emptyMap()
            val url = files["media"] ?: body.optString("media_path").takeIf { it.isNotBlank() }?.let { MediaRoutes.url(it) ?: throw StubError(400, "Media was not uploaded") }
            if (url == null && body.optString("text").isBlank()) throw StubError(400, "Message is empty")
            val mime = body.optString("media_mime")
            val media = JSONObject().put("type", body.optString("type", if (url != null) "file" else "text"))
            if (url != null) media.put("media_url", url).put("mediaUrl", url).put("mime_type", mime).put("mimeType", mime)
            JSONObject().put("message", view(post(chat.id, call.me().id, body.optString("text"), body.optString("client_message_id").ifBlank { null }, media), call.me().id))
        }
        stub.route("POST", "/api/chats/{chatId}/read", HOST) { call -> member(call).readAt[call.me().id] = System.currentTimeMillis(); JSONObject() }
        stub.route("POST", "/api/chats/{chatId}/messages/{messageId}/delivered", HOST) { call -> member(call); JSONObject() }
        stub.route("PUT", "/api/chats/{chatId}/pin", HOST) { call ->
            val chat = member(call)
            if (call.json.optBoolean("pinned")) chat.pinnedBy += call.me().id else chat.pinnedBy -= call.me().id
            JSONObject().put("pinned", call.me().id in chat.pinnedBy)
        }
        stub.route("POST", "/api/chats/{chatId}/delete", HOST) { call -> chats.remove(member(call).id); JSONObject() }
    }

    override fun reset() = chats.clear()
}
