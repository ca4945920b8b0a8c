// STAND-IN (part of KrewStub): the backend's routes for the account profile, profile spaces with the main passcode,
// highlights, achievements, game stats, mood, presence, blocked users and the music previews (a short tone per catalogue
// track, made here and served from /music/previews), kept in memory.
package com.quanoro.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object ProfileRoutes : StubRoutes {
    class Space(val json: JSONObject, val passcode: String)
    private val info = mutableMapOf<String, JSONObject>()
    internal val spaces = mutableMapOf<String, MutableList<Space>>()
    internal val mainPasscodes = mutableMapOf<String, String>()
    private val moods = mutableMapOf<String, JSONObject>()
    internal val highlights = mutableListOf<JSONObject>()
    internal val pinned = mutableMapOf<String, List<String>>()
    internal val blocked = mutableMapOf<String, MutableSet<String>>()
    private var seq = 0

    /** The account's profile fields over AccountRoutes' user JSON (avatar, handle, bio, presence). */
    fun extend(account: StubAccount, user: JSONObject): JSONObject = synchronized(this) {
        info[account.id]?.let { fields -> fields.keys().forEach { user.put(it, fields.get(it)) } }
        if (!user.optBoolean("showPresence", true)) user.put("online", false)
        user
    }

    fun spacesJson(account: StubAccount): List<JSONObject> = synchronized(this) { spaces[account.id].orEmpty().map { it.json } }
    fun blockedJson(account: StubAccount) = JSONArray(synchronized(this) { blocked[account.id].orEmpty().toList() }.mapNotNull { KrewStub.accounts[it] }.map(AccountRoutes::userJson))

    private fun active(call: StubCall): String = call.profileId?.takeIf { it.isNotBlank() } ?: AccountRoutes.profileId(call.me())
    private fun fields(call: StubCall): Pair<Map<String, String>, Map<String, String>> =
        if (call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")) MediaRoutes.multipart(call)
        else call.json.keys().asSequence().associateWith { call.json.optString(it) } to emptyMap()

    private fun achievements(profileId: String, account: StubAccount): List<JSONObject> {
        val unlocked = mapOf(
            "named" to ("Hello, me" to account.name.isNotBlank()),
            "first_highlight" to ("Curator" to highlights.any { it.getString("profileId") == profileId }),
            "profile_song" to ("DJ" to (AccountRoutes.music[account.id] != null)),
            "space_maker" to ("Many faces" to spaces[account.id].orEmpty().isNotEmpty()),
        )
        return unlocked.map { (key, value) ->
            JSONObject().put("key", key).put("name", value.first).put("description", value.first).put("icon", "★")
                .put("unlocked", value.second).put("pinned", key in pinned[profileId].orEmpty())
        }
    }

    private fun highlight(call: StubCall): JSONObject =
        highlights.firstOrNull { it.getString("id") == call.params["id"] && it.getString("profileId") == active(call) } ?: throw StubError(404, "Highlight not found")

    override fun register(stub: KrewStub) {
        stub.route("GET", "/api/profile") { call ->
            val me = call.me()
            val id = active(call)
            synchronized(this) {
                val space = spaces[me.id].orEmpty().firstOrNull { it.json.getString("id") == id }?.json
                val user = AccountRoutes.userJson(me)
                val profile = JSONObject().put("id", id).put("name", space?.optString("name") ?: me.name).put("username", user.optString("handle"))
                    .put("bio", user.optString("bio")).put("avatar", space?.optString("avatar") ?: user.optString("avatar"))
                    .put("mood", moods[id] ?: JSONObject.NULL).put("music", AccountRoutes.music[me.id] ?: JSONObject.NULL)
                    .put("themeId", "default").put("frameId", "none").put("privacy", AccountRoutes.privacy[me.id] ?: JSONObject())
                JSONObject().put("profile", profile)
            }
        }
        stub.route("POST", "/api/account/profile") { call ->
            val me = call.me()
            val (fields, files) = fields(call)
            val name = fields["name"].orEmpty().trim()
            if (name.isEmpty()) throw StubError(400, "Enter your name")
            synchronized(this) {
                me.name = name
                val stored = info.getOrPut(me.id) { JSONObject() }.put("handle", fields["handle"].orEmpty()).put("bio", fields["bio"].orEmpty())
                files["avatar"]?.let { stored.put("avatar", it) }
            }
            JSONObject().put("user", AccountRoutes.userJson(me))
        }
        stub.route("POST", "/api/profile/presence") { call ->
            val me = call.me()
            synchronized(this) { info.getOrPut(me.id) { JSONObject() }.put("showPresence", call.json.optBoolean("showPresence", true)) }
            JSONObject().put("user", AccountRoutes.userJson(me))
        }
        stub.route("POST", "/api/profile/mood") { call ->
            val text = call.json.optString("text").trim()
            if (text.length > 60) throw StubError(400, "Mood is too long")
            val mood = JSONObject().put("type", call.json.optString("type")).put("text", text).put("emoji", call.json.opt("emoji"))
                .put("expiresAt", call.json.opt("duration"))
            synchronized(this) { moods[active(call)] = mood }
            JSONObject().put("mood", mood)
        }
        stub.route("POST", "/api/profiles") { call ->
            val me = call.me()
            val (fields, files) = fields(call)
            val name = fields["name"].orEmpty().trim()
            val passcode = fields["passcode"].orEmpty()
            if (name.isEmpty()) throw StubError(400, "Enter a profile name")
            if (!passcode.matches(Regex("\\d{4,8}"))) throw StubError(400, "The passcode needs 4 to 8 digits")
            synchronized(this) {
                val json = JSONObject().put("id", "${AccountRoutes.profileId(me)}-s${++seq}").put("name", name).put("avatar", files["avatar"].orEmpty())
                    .put("type", "space").put("hasPasscode", true).put("isDefault", false)
                spaces.getOrPut(me.id) { mutableListOf() } += Space(json, passcode)
                JSONObject().put("profile", json)
            }
        }
        stub.route("POST", "/api/profiles/{profileId}/delete") { call ->
            val me = call.me()
            synchronized(this) {
                val list = spaces[me.id].orEmpty()
                val space = list.firstOrNull { it.json.getString("id") == call.params["profileId"] } ?: throw StubError(404, "Profile not found")
                val code = call.json.optString("passcode")
                if (code != space.passcode && code != mainPasscodes[me.id]) throw StubError(403, "Wrong passcode")
                spaces[me.id]?.remove(space)
                highlights.removeIf { it.getString("profileId") == space.json.getString("id") }
            }
            JSONObject()
        }
        stub.route("POST", "/api/profile/main-passcode") { call ->
            val code = call.json.optString("passcode")
            if (!code.matches(Regex("\\d{4,8}"))) throw StubError(400, "The passcode needs 4 to 8 digits")
            synchronized(this) { mainPasscodes[call.me().id] = code }
            JSONObject()
        }
        stub.route("POST", "/api/profile/main-passcode/remove") { call -> synchronized(this) { mainPasscodes.remove(call.me().id) }; JSONObject() }
        stub.route("GET", "/api/profiles/{profileId}/highlights") { call ->
            call.me()
            val list = synchronized(this) { highlights.filter { it.getString("profileId") == call.params["profileId"] }.sortedBy { it.getInt("order") } }
            JSONObject().put("highlights", JSONArray(list.map { JSONObject(it.toString()).put("storyCount", it.getJSONArray("storyIds").length()) }))
        }
        stub.route("POST", "/api/highlights") { call ->
            val title = call.json.optString("title").trim()
            if (title.isEmpty()) throw StubError(400, "Enter a title")
            synchronized(this) {
                val json = JSONObject().put("id", "h${++seq}").put("profileId", active(call)).put("title", title)
                    .put("storyIds", call.json.optJSONArray("storyIds") ?: JSONArray()).put("order", seq)
                highlights += json
                JSONObject().put("highlight", json)
            }
        }
        stub.route("POST", "/api/highlights/reorder") { call ->
            synchronized(this) {
                val ids = call.json.optJSONArray("ids") ?: JSONArray()
                for (i in 0 until ids.length()) highlights.firstOrNull { it.getString("id") == ids.getString(i) && it.getString("profileId") == active(call) }?.put("order", i)
            }
            JSONObject()
        }
        stub.route("POST", "/api/highlights/{id}") { call ->
            val title = call.json.optString("title").trim()
            if (title.isEmpty()) throw StubError(400, "Enter a title")
            synchronized(this) { JSONObject().put("highlight", highlight(call).put("title", title)) }
        }
        stub.route("POST", "/api/highlights/{id}/delete") { call -> synchronized(this) { highlights.remove(highlight(call)) }; JSONObject() }
        stub.route("GET", "/api/profiles/{profileId}/achievements") { call ->
            synchronized(this) { JSONObject().put("achievements", JSONArray(achievements(call.params.getValue("profileId"), call.me()))) }
        }
        stub.route("POST", "/api/achievements/pin") { call ->
            val keys = call.json.optJSONArray("keys")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
            if (keys.size > 3) throw StubError(400, "Pin up to 3 achievements")
            synchronized(this) {
                val open = achievements(active(call), call.me()).filter { it.getBoolean("unlocked") }.map { it.getString("key") }
                if (!open.containsAll(keys)) throw StubError(400, "Only unlocked achievements can be pinned")
                pinned[active(call)] = keys
            }
            JSONObject()
        }
        stub.route("GET", "/api/profiles/{profileId}/game-stats") { call ->
            call.me()
            JSONObject().put("stats", JSONObject().put("gamesPlayed", 0).put("gamesWon", 0).put("gamesLost", 0).put("winRate", 0).put("bestSnakeScore", 0).put("ticTacToeWins", 0))
        }
        stub.route("POST", "/api/users/{userId}/block") { call ->
            val other = KrewStub.accounts[call.params["userId"]] ?: throw StubError(404, "User not found")
            synchronized(this) { blocked.getOrPut(call.me().id) { linkedSetOf() } += other.id }
            JSONObject()
        }
        stub.route("POST", "/api/users/{userId}/unblock") { call ->
            synchronized(this) { blocked[call.me().id]?.remove(call.params["userId"]) }
            JSONObject()
        }
        stub.route("GET", "/music/previews/{name}") { MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(tone())) }
    }

    /** One second of a 440 Hz tone as 8-bit mono WAV. */
    private fun tone(): ByteArray {
        val rate = 8000
        val samples = ByteArray(rate) { (128 + 60 * Math.sin(2 * Math.PI * 440 * it / rate)).toInt().toByte() }
        val header = Buffer().writeUtf8("RIFF").writeIntLe(36 + rate).writeUtf8("WAVEfmt ").writeIntLe(16).writeShortLe(1).writeShortLe(1)
            .writeIntLe(rate).writeIntLe(rate).writeShortLe(1).writeShortLe(8).writeUtf8("data").writeIntLe(rate)
        return header.readByteArray() + samples
    }

    override fun reset() = synchronized(this) {
        info.clear(); spaces.clear(); mainPasscodes.clear(); moods.clear(); highlights.clear(); pinned.clear(); blocked.clear(); seq = 0
    }
}
