// STAND-IN: sign-in and account routes of the Krew backend, kept in memory. The SMS is replaced by printing a random
// code per request on this console; every account has one main profile space "p<n>" beside its user id "u<n>".
package com.quanoro.stub

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID

object AccountRoutes : StubRoutes {
    private val random = SecureRandom()
    private val codes = mutableMapOf<String, String>()
    private val profileNames = mutableMapOf<String, String>()
    internal val privacy = mutableMapOf<String, JSONObject>()
    internal val pushTokens = mutableMapOf<String, String>()
    internal val music = mutableMapOf<String, JSONObject>()
    private val catalog = listOf("Morning Light" to "Ana Vale", "Night Drive" to "The Loops", "Paper Boats" to "Mira Sun")
    private var seq = 0

    fun profileId(account: StubAccount) = "p" + account.id.removePrefix("u")
    fun phoneKey(phone: String, dialCode: String?) = (dialCode.orEmpty() + phone).filter(Char::isDigit)
    fun byPhone(key: String): StubAccount? = KrewStub.accounts.values.firstOrNull { it.phone == key }

    fun userJson(account: StubAccount) = ProfileRoutes.extend(account, JSONObject()
        .put("id", account.id).put("name", account.name).put("handle", "@" + account.id).put("bio", "").put("avatar", "")
        .put("phone", "+" + account.phone).put("countryCode", "").put("showPresence", true).put("online", KrewStub.connected(account.id))
        .put("accountId", account.id).put("profileId", profileId(account)))

    internal fun profilesJson(account: StubAccount) = JSONArray(listOf(
        JSONObject().put("id", profileId(account)).put("name", profileNames[account.id] ?: account.name).put("avatar", "")
            .put("type", "main").put("hasPasscode", account.id in ProfileRoutes.mainPasscodes).put("isDefault", true),
    ) + ProfileRoutes.spacesJson(account))

    override fun register(stub: KrewStub) {
        stub.route("POST", "/api/auth/otp/send") { call ->
            val key = phoneKey(call.json.optString("phone"), call.json.optString("country_code"))
            if (key.length < 6) throw StubError(400, "Enter a valid phone number")
            val code = (random.nextInt(900000) + 100000).toString()
            synchronized(this) { codes[key] = code }
            println("Krew stand-in SMS to +$key: your Krew code is $code")
            JSONObject().put("ok", true).put("sent", true).put("resendAfterSeconds", 30)
        }
        stub.route("POST", "/api/auth/otp/verify") { call ->
            val key = phoneKey(call.json.optString("phone"), call.json.optString("country_code"))
            val expected = synchronized(this) { codes[key] }
            if (expected == null || expected != call.json.optString("otp")) throw StubError(400, "That code is not right")
            val (account, isNew) = synchronized(this) {
                codes.remove(key)
                byPhone(key)?.let { it to false } ?: StubAccount("u${++seq}", key).also { KrewStub.accounts[it.id] = it }.let { it to true }
            }
            val token = UUID.randomUUID().toString()
            account.tokens += token
            JSONObject().put("token", token).put("user", userJson(account)).put("profiles", profilesJson(account))
                .put("activeProfileId", profileId(account)).put("isNewUser", isNew).put("requiresName", account.name.isBlank())
        }
        stub.route("POST", "/api/account/name") { call ->
            val name = call.json.optString("name").trim()
            if (name.isEmpty()) throw StubError(400, "Enter your name")
            JSONObject().put("user", userJson(call.me().also { it.name = name }))
        }
        stub.route("GET", "/api/profiles") { call -> JSONObject().put("profiles", profilesJson(call.me())) }
        stub.route("POST", "/api/profiles/{profileId}") { call ->
            val me = call.me()
            if (call.params["profileId"] != profileId(me)) throw StubError(404, "Profile not found")
            val name = if (call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")) MediaRoutes.multipart(call).first["name"] else call.json.optString("name")
            name?.takeIf { it.isNotBlank() }?.let { synchronized(this) { profileNames[me.id] = it } }
            JSONObject().put("profile", profilesJson(me).getJSONObject(0))
        }
        stub.route("POST", "/api/devices/push-token") { call ->
            synchronized(this) { pushTokens[call.me().id] = call.json.optString("token") }
            JSONObject()
        }
        stub.route("POST", "/api/profile/privacy") { call ->
            val values = synchronized(this) { privacy.getOrPut(call.me().id) { JSONObject() } }
            call.json.keys().forEach { values.put(it, call.json.get(it)) }
            JSONObject().put("privacy", values)
        }
        stub.route("GET", "/api/profile/music/{provider}/search") { call ->
            call.me()
            val provider = call.params.getValue("provider")
            val query = call.query("q").orEmpty().lowercase()
            val tracks = catalog.withIndex().filter { (_, track) -> query in track.first.lowercase() || query in track.second.lowercase() }.map { (index, track) ->
                JSONObject().put("id", "$provider-$index").put("provider", provider).put("title", track.first).put("artist", track.second)
                    .put("providerUrl", "https://app.example/music/$provider-$index").put("durationMs", 180_000).put("playableInKrew", true)
                    .put("previewUrl", "https://app.example/music/previews/$provider-$index.wav")
            }
            JSONObject().put("tracks", JSONArray(tracks))
        }
        stub.route("POST", "/api/profile/music") { call ->
            val me = call.me()
            val multipart = call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")
            val (fields, files) = if (multipart) MediaRoutes.multipart(call) else call.json.keys().asSequence().associateWith { call.json.optString(it) } to emptyMap()
            val entry = JSONObject(fields as Map<*, *>).put("url", files["audio"] ?: fields["previewUrl"].orEmpty())
                .put("source", fields["source"] ?: "upload").put("startPositionMs", fields["startPositionMs"]?.toIntOrNull() ?: 0)
                .put("previewSeconds", fields["previewSeconds"]?.toIntOrNull() ?: 30)
                .put("expiresAt", java.time.Instant.now().plusSeconds(24 * 60 * 60).toString())
            synchronized(this) { music[me.id] = entry }
            JSONObject().put("music", entry)
        }
    }

    override fun reset() = synchronized(this) {
        codes.clear(); profileNames.clear(); privacy.clear(); pushTokens.clear(); music.clear(); seq = 0
    }
}
