// STAND-IN: the AI companion's server (companion-api.example/api) with no model behind it. The reply is computed from the
// user's message: "remind me to X in N minutes" proposes a reminder, "draw X" answers with an image, anything else is echoed.
package com.quanoro.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO

object AiRoutes : StubRoutes {
    private const val HOST = "companion-api.example"
    private class Companion { var name = ""; var gender = "neutral"; val messages = mutableListOf<JSONObject>() }
    private val companions = mutableMapOf<String, Companion>()
    private var nextId = 1L

    /** One companion per account and profile, as the app keeps one per profile. */
    private fun of(call: StubCall) = synchronized(this) { companions.getOrPut("${call.me().id}:${call.profileId.orEmpty()}") { Companion() } }

    private fun message(role: String, text: String, image: String? = null) = synchronized(this) {
        JSONObject().put("id", nextId++).put("role", role).put("text", text).put("image_url", image ?: JSONObject.NULL)
            .put("created_at", iso(System.currentTimeMillis()))
    }

    private fun iso(time: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))

    override fun register(stub: KrewStub) {
        stub.route("GET", "/api/ai/companion", "companion-api.example") { call ->
            val c = of(call)
            val before = call.query("before_id")?.toLongOrNull() ?: Long.MAX_VALUE
            JSONObject().put("companion", JSONObject().put("name", c.name).put("gender", c.gender))
                .put("messages", JSONArray(c.messages.filter { it.getLong("id") < before }.takeLast(50)))
        }
        stub.route("POST", "/api/ai/companion", "companion-api.example") { call ->
            val c = of(call)
            c.name = call.json.optString("name").trim().ifEmpty { throw StubError(422, "Choose a name.") }
            c.gender = call.json.optString("gender", "neutral")
            JSONObject().put("name", c.name).put("gender", c.gender)
        }
        stub.route("DELETE", "/api/ai/companion/messages", "companion-api.example") { call -> of(call).messages.clear(); JSONObject() }
        stub.route("POST", "/api/ai/messages", "companion-api.example") { call -> reply(of(call), call.json.optString("text").trim()) }
        stub.route("GET", "/api/ai/images/{seed}", "companion-api.example") { call ->
            call.me()
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            val color = call.params.getValue("seed").hashCode() and 0xffffff
            for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) color else 0xffffff)
            val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
        }
    }

    private fun reply(c: Companion, text: String): JSONObject {
        if (text.isEmpty()) throw StubError(422, "Write a message first.")
        val user = message("user", text)
        val lower = text.lowercase()
        val name = c.name.ifEmpty { "your AI friend" }
        val result = JSONObject().put("mode", "chat")
        val answer = when {
            lower.startsWith("remind me") -> {
                val minutes = Regex("in (\\d+) minutes?").find(lower)?.groupValues?.get(1)?.toLong() ?: 60
                val title = text.substring(9).trim().removePrefix("to ").replace(Regex("\\s*in \\d+ minutes?", RegexOption.IGNORE_CASE), "").trim()
                val reminder = JSONObject().put("id", "r${user.getLong("id")}").put("title", title)
                    .put("scheduled_at", iso(System.currentTimeMillis() + minutes * 60_000))
                result.put("mode", "reminder").put("reminder", reminder)
                message("assistant", "Shall I remind you to $title in $minutes minutes?")
            }
            lower.startsWith("draw ") -> {
                result.put("mode", "image")
                message("assistant", "Here is ${text.substring(5)}.", "https://$HOST/api/ai/images/${user.getLong("id")}.png")
            }
            else -> message("assistant", "$name heard you: \"$text\" (${text.split(Regex("\\s+")).size} words).")
        }
        c.messages += user; c.messages += answer
        return result.put("messages", JSONArray().put(user).put(answer))
    }

    override fun reset() = synchronized(this) { companions.clear() }
}
