// STAND-IN (part of KrewStub): the backend's routes for the chat screen and its extras: typing frames
// relayed over the websocket, clearing a chat (blocking is ProfileRoutes'), and Giphy's search/trending API (api.giphy.com), which
// answers from a small set of its own one-pixel GIFs served by this server.
package com.quanoro.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object ChatExtrasRoutes : StubRoutes {
    private val gifs = listOf("Happy cat" to "ff9900", "Party parrot" to "33cc33", "Thumbs up" to "3366ff", "Dancing cat" to "cc33cc")

    /** A 1x1 GIF of one colour. */
    private fun gif(rgb: String): ByteArray = ("47494638396101000100800000${rgb}00000021f90401000000002c00000000010001000002024401003b")
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun giphy(call: StubCall, kind: String): JSONObject {
        val query = call.query("q").orEmpty().trim().lowercase()
        val data = gifs.withIndex().filter { query.isEmpty() || query in it.value.first.lowercase() }.map { (index, item) ->
            val url = "https://api.giphy.com/giphy/$kind-$index.gif"
            JSONObject().put("id", "$kind-$index").put("title", item.first)
                .put("images", JSONObject().put("downsized", JSONObject().put("url", url)).put("fixed_width_small", JSONObject().put("url", url)))
        }
        return JSONObject().put("data", JSONArray(data))
    }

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
        stub.route("POST", "/api/chats/{chatId}/clear") { call ->
            synchronized(ChatRoutes) {
                val chat = ChatRoutes.chats[call.params["chatId"]]?.takeIf { call.me().id in it.memberIds } ?: throw StubError(404, "Chat not found")
                chat.messages.forEach { it.hiddenFor += call.me().id }
            }
            JSONObject()
        }
        listOf("gifs", "stickers").forEach { endpoint ->
            val kind = if (endpoint == "gifs") "gif" else "sticker"
            stub.route("GET", "/v1/$endpoint/search", "api.giphy.com") { giphy(it, kind) }
            stub.route("GET", "/v1/$endpoint/trending", "api.giphy.com") { giphy(it, kind) }
        }
        stub.route("GET", "/giphy/{name}", "api.giphy.com") { call ->
            val index = call.params.getValue("name").substringAfter('-').substringBefore('.').toIntOrNull() ?: throw StubError(404, "no such gif")
            val rgb = gifs.getOrNull(index)?.second ?: throw StubError(404, "no such gif")
            MockResponse().setHeader("Content-Type", "image/gif").setBody(Buffer().write(gif(rgb)))
        }
    }

    override fun reset() = Unit
}
