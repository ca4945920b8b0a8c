// STAND-IN (part of KrewStub): the backend's routes for close friends, contact matching and groups, in memory.
// A group is one of ChatRoutes' chats with a name and admins; every change is pushed as `chat.updated` to its members.
package com.quanoro.stub

import org.json.JSONArray
import org.json.JSONObject

object GroupRoutes : StubRoutes {
    class Group(var name: String, val adminIds: MutableSet<String>)

    val groups = mutableMapOf<String, Group>()
    val closeFriends = mutableMapOf<String, List<String>>()
    private var seq = 0

    /** Shows a group chat in ChatRoutes' chat payload as the group (its name, admins, whether the viewer may edit it). */
    fun decorate(chat: ChatRoutes.Chat, viewer: String, json: JSONObject) {
        val group = groups[chat.id] ?: return
        json.put("isGroup", true).put("user", JSONObject().put("id", chat.id).put("name", group.name).put("handle", "").put("avatar", ""))
            .put("adminIds", JSONArray(group.adminIds.filter { it in chat.memberIds })).put("canManageGroup", viewer in group.adminIds)
    }

    private fun JSONObject.ids(key: String): List<String> = optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()

    /** The name, members (the caller included) and admins (the caller included) a create or edit asks for. */
    private fun fields(call: StubCall): Triple<String, List<String>, List<String>> {
        val me = call.me().id
        val name = call.json.optString("name").trim()
        if (name.isEmpty()) throw StubError(400, "Enter a group name")
        val members = (listOf(me) + call.json.ids("memberIds")).distinct()
        members.forEach { KrewStub.accounts[it] ?: throw StubError(404, "User not found") }
        if (members.size < 2) throw StubError(400, "Choose at least one member")
        return Triple(name, members, (call.json.ids("adminIds").filter { it in members } + me).distinct())
    }

    private fun group(call: StubCall): Pair<ChatRoutes.Chat, Group> {
        val chat = ChatRoutes.chats[call.params["chatId"]]
        val group = groups[call.params["chatId"]]
        if (chat == null || group == null || call.me().id !in chat.memberIds) throw StubError(404, "Group not found")
        return chat to group
    }

    private fun changed(memberIds: Collection<String>, chatId: String) =
        KrewStub.push(memberIds.toSet(), JSONObject().put("type", "chat.updated").put("chatId", chatId))

    override fun register(stub: KrewStub) {
        stub.route("POST", "/api/groups") { call ->
            synchronized(ChatRoutes) {
                val (name, members, admins) = fields(call)
                val chat = ChatRoutes.Chat("g${++seq}", members).also { ChatRoutes.chats[it.id] = it }
                groups[chat.id] = Group(name, admins.toMutableSet())
                changed(members, chat.id)
                JSONObject().put("chat", ChatRoutes.chatJson(chat, call.me().id))
            }
        }
        stub.route("POST", "/api/groups/{chatId}") { call ->
            synchronized(ChatRoutes) {
                val (chat, group) = group(call)
                if (call.me().id !in group.adminIds) throw StubError(403, "Only group admins can edit this group")
                val (name, members, admins) = fields(call)
                val before = chat.memberIds
                chat.memberIds = members
                group.name = name
                group.adminIds.clear(); group.adminIds += admins
                changed(before + members, chat.id)
                JSONObject().put("chat", ChatRoutes.chatJson(chat, call.me().id))
            }
        }
        stub.route("POST", "/api/groups/{chatId}/leave") { call ->
            synchronized(ChatRoutes) {
                val (chat, group) = group(call)
                val before = chat.memberIds
                chat.memberIds = before - call.me().id
                group.adminIds -= call.me().id
                if (group.adminIds.isEmpty()) chat.memberIds.firstOrNull()?.let { group.adminIds += it }
                changed(before, chat.id)
                JSONObject()
            }
        }
        // Phone numbers as the contacts hold them: with a leading + they are complete, without it they match the end of a number.
        stub.route("POST", "/api/contacts/match") { call ->
            val me = call.me().id
            val phones = call.json.ids("phones")
            val found = phones.mapNotNull { raw ->
                val digits = raw.filter(Char::isDigit)
                KrewStub.accounts.values.firstOrNull {
                    it.id != me && digits.length >= 6 && (it.phone == digits || !raw.trim().startsWith("+") && it.phone.endsWith(digits))
                }
            }.distinctBy { it.id }
            JSONObject().put("contacts", JSONArray(found.map(AccountRoutes::userJson))).put("matched", found.size).put("scanned", phones.size)
        }
        stub.route("POST", "/api/close-friends") { call ->
            val me = call.me().id
            val ids = call.json.ids("ids").filter { it != me && it in KrewStub.accounts }.distinct()
            synchronized(this) { closeFriends[me] = ids }
            JSONObject().put("closeFriendIds", JSONArray(ids))
        }
    }

    override fun reset() = synchronized(this) { groups.clear(); closeFriends.clear(); seq = 0 }
}
