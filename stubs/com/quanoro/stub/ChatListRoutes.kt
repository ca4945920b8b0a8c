// STAND-IN (part of KrewStub): the backend's routes for the Chats tab: delete and pin chats (each member's own
// list), the main passcode check before chats move between profile spaces. Chats themselves live in ChatRoutes.
package com.quanoro.stub

import org.json.JSONObject

object ChatListRoutes : StubRoutes {
    /** Account id -> its pinned chat ids, in pin order. */
    private val pins = mutableMapOf<String, MutableList<String>>()
    /** Account id -> chats it deleted (hidden from its list until a new message comes). */
    private val deleted = mutableMapOf<String, MutableSet<String>>()

    fun pinOrder(viewer: String, chatId: String): Int? = synchronized(this) { pins[viewer]?.indexOf(chatId)?.takeIf { it >= 0 } }

    fun listed(viewer: String, chat: ChatRoutes.Chat): Boolean =
        synchronized(this) { chat.id !in deleted[viewer].orEmpty() } || chat.messages.any { viewer !in it.hiddenFor }

    fun profileIds(account: StubAccount): List<String> = AccountRoutes.profilesJson(account).let { list -> List(list.length()) { list.getJSONObject(it).getString("id") } }

    /** Fails unless [code] is the account's main passcode. */
    fun checkPasscode(account: StubAccount, code: String) {
        val expected = synchronized(ProfileRoutes) { ProfileRoutes.mainPasscodes[account.id] } ?: throw StubError(400, "Set a main profile passcode first.")
        if (code != expected) throw StubError(403, "Wrong main profile passcode.")
    }

    override fun register(stub: KrewStub) {
        stub.route("POST", "/api/chats/{chatId}/delete") { call ->
            synchronized(ChatRoutes) {
                val chat = ChatRoutes.chat(call)
                val me = call.me().id
                chat.messages.forEach { it.hiddenFor += me }
                synchronized(this) { deleted.getOrPut(me) { mutableSetOf() } += chat.id; pins[me]?.remove(chat.id) }
                JSONObject()
            }
        }
        stub.route("POST", "/api/chats/{chatId}/pin") { call ->
            val chat = synchronized(ChatRoutes) { ChatRoutes.chat(call) }
            val me = call.me().id
            synchronized(this) {
                val mine = pins.getOrPut(me) { mutableListOf() }
                mine.remove(chat.id)
                if (call.json.optBoolean("pinned")) mine += chat.id
            }
            JSONObject().put("pinned", pinOrder(me, chat.id) != null).put("pinOrder", pinOrder(me, chat.id) ?: JSONObject.NULL)
        }
        stub.route("POST", "/api/profiles/main-passcode/verify") { call ->
            checkPasscode(call.me(), call.json.optString("passcode"))
            JSONObject().put("profiles", AccountRoutes.profilesJson(call.me()))
        }
    }

    override fun reset() = synchronized(this) { pins.clear(); deleted.clear() }
}
