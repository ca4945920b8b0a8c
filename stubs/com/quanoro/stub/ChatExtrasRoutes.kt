// STAND-IN (part of KrewStub): the backend's routes for the chat screen and its extras (issues 8, 9): typing frames
// relayed over the websocket, Giphy, chat menu.
package com.quanoro.stub

import org.json.JSONObject

object ChatExtrasRoutes : StubRoutes {
    override fun register(stub: KrewStub) {
        // A typing frame from one member goes to the chat's other members, named by its sender.
        stub.onFrame { user, frame ->
            val type = frame.optString("type")
            if (!type.startsWith("typing")) return@onFrame
            val chat = synchronized(ChatRoutes) { ChatRoutes.chats[frame.optString("chatId")] }?.takeIf { user.id in it.memberIds } ?: return@onFrame
            val typing = frame.optBoolean("typing", type != "typing.stopped")
            KrewStub.push(chat.memberIds - user.id, JSONObject().put("type", if (typing) "typing.started" else "typing.stopped")
                .put("chatId", chat.id).put("userId", user.id).put("typing", typing))
        }
    }

    override fun reset() {
    }
}
