// STAND-IN (part of KrewStub): the backend's routes for calls: the call.* frames relayed between a chat's members and the calls recorded.
package com.quanoro.stub

import org.json.JSONObject

object CallRoutes : StubRoutes {
    class Call(val chatId: String, val callerId: String, val mode: String) {
        val startedAt = System.currentTimeMillis()
        var answeredAt = 0L
        var endedAt = 0L
        var endedBy: String? = null
    }

    /** Every call, oldest first. */
    val calls = mutableListOf<Call>()

    private fun ringing(chatId: String) = calls.lastOrNull { it.chatId == chatId && it.endedAt == 0L }

    override fun register(stub: KrewStub) {
        // A call.* frame goes to the chat's other members, naming its sender; an invitation starts a call, an acceptance answers it.
        stub.onFrame { user, frame ->
            val type = frame.optString("type")
            if (!type.startsWith("call.") || type == "call.ended") return@onFrame
            val chat = synchronized(ChatRoutes) { ChatRoutes.chats[frame.optString("chatId")] }?.takeIf { user.id in it.memberIds } ?: return@onFrame
            val relayed = JSONObject(frame.toString()).put("fromUserId", user.id)
            synchronized(this) {
                when (type) {
                    "call.invite" -> calls += Call(chat.id, user.id, frame.optString("mode", "voice")).also { relayed.put("callerName", user.name) }
                    "call.accept" -> ringing(chat.id)?.answeredAt = System.currentTimeMillis()
                }
            }
            stub.push(chat.memberIds - user.id, relayed)
        }
        stub.route("POST", "/api/chats/{chatId}/call/end") { call ->
            val me = call.me().id
            val chat = synchronized(ChatRoutes) { ChatRoutes.chat(call) }
            synchronized(this) { ringing(chat.id)?.apply { endedAt = System.currentTimeMillis(); endedBy = me } }
            stub.push(chat.memberIds - me, JSONObject().put("type", "call.ended").put("chatId", chat.id).put("endedBy", me))
            JSONObject().put("ok", true)
        }
    }

    override fun reset() = synchronized(this) { calls.clear() }
}
