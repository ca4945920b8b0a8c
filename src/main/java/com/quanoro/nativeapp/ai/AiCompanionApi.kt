/*
 * Sends the AI companion's JSON calls to one fixed API base: history, rename, send and
 * clearMessages all go through request. request switches to the IO dispatcher, adds headers
 * through authorized, attaches a body when one is given and parses the reply as JSON. A non-2xx
 * reply becomes an IllegalStateException with the server's "message" or a fallback text. The token
 * and profile id are read once from the session when the object is built, so a later sign-in or
 * profile switch needs a new instance.
 */
package com.quanoro.nativeapp.ai

import com.quanoro.nativeapp.KrewSession
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AiCompanionApi(private val session: KrewSession) {
    /**
     * Redirects are not followed, so a 3xx reply reaches request as a non-successful response and
     * is thrown.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(240, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Captured once here, not re-read from the session on each call.
     */
    private val profile = session.activeProfileId
    private val token = session.token

    /**
     * A null before gives the bare path; before = 42 gives "/ai/companion?before_id=42".
     */
    suspend fun history(before: Long? = null): JSONObject =
        request("/ai/companion" + before?.let { "?before_id=$it" }.orEmpty())

    suspend fun rename(name: String, gender: String): JSONObject = request(
        "/ai/companion",
        JSONObject().put("name", name).put("gender", gender)
    )

    suspend fun send(payload: JSONObject): JSONObject =
        request("/ai/messages", payload)

    suspend fun clearMessages(): JSONObject =
        request("/ai/companion/messages", null, "DELETE")

    fun imageRequest(imageUrl: String): Request {
        val base = "https://companion-api.example/api".toHttpUrl()
        // Relative addresses resolve against the base, which has no trailing slash, so "img/a.png"
        // lands under the host root rather than under /api; absolute addresses are kept as given.
        val url = checkNotNull(base.resolve(imageUrl)) { "Invalid image address" }
        // Credentials are only attached to images served from the API origin.
        require(url.scheme == "https" && url.host == base.host && url.port == base.port) {
            "Image address is not trusted"
        }
        return authorized(Request.Builder().url(url)).build()
    }

    private fun authorized(builder: Request.Builder): Request.Builder {
        builder.header("Accept", "application/json")
        token?.let { builder.header("Authorization", "Bearer $it") }
        profile?.let { builder.header("X-Krew-Profile-Id", it) }
        return builder
    }

    private suspend fun request(
        path: String,
        payload: JSONObject? = null,
        method: String = "POST",
    ): JSONObject = withContext(Dispatchers.IO) {
        // Runs before any network I/O and throws the same exception type as a failed reply, so
        // callers handle both the same way.
        check(!token.isNullOrBlank()) { "Please sign in again to talk to your AI friend." }
        val builder = authorized(
            Request.Builder().url("https://companion-api.example/api".trimEnd('/') + path)
        )
        // A payload always makes the call a POST whatever method says; with no payload the call
        // stays a GET unless method is "DELETE", so history's default "POST" is sent as a GET.
        payload?.let {
            builder.post(it.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        } ?: if (method == "DELETE") builder.delete() else Unit
        client.newCall(builder.build()).execute().use { response ->
            val body = response.body?.string()
            // An empty or non-JSON body becomes an empty object, so a successful reply without
            // JSON still returns {}.
            val json = runCatching { JSONObject(body.orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                val serverMessage = json.optString("message")
                throw IllegalStateException(
                    serverMessage.ifBlank {
                        // Only used when the server sent no non-blank message; 401 gets the
                        // sign-in text, every other failure the generic one.
                        if (response.code == 401) "Please sign in again."
                        else "Your AI friend could not connect. Please try again."
                    }
                )
            }
            json
        }
    }

    companion object {
        /**
         * Returns an empty list when "messages" is missing or not an array; entries keep the
         * array's order.
         */
        fun messages(json: JSONObject): List<AiMessage> {
            val array = json.optJSONArray("messages") ?: return emptyList()
            return buildList {
                // Caught per item: a malformed entry is skipped instead of
                // failing the whole list.
                for (index in 0 until array.length()) {
                    runCatching { AiMessage.parse(array.getJSONObject(index)) }
                        .getOrNull()
                        ?.let(::add)
                }
            }
        }
    }
}
