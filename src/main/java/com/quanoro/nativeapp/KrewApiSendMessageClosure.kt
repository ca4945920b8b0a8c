/*
 * Sends a plain text chat message, logs how long the request took, and returns the server's parsed
 * message, with any failure wrapped in the Result.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiSendMessageClosure(
    private val text: String,
    private val forwarded: Boolean,
    private val replyToId: String?,
    private val clientMessageId: String?,
    private val api: KrewApi,
    private val chatId: String,
) : suspend (CoroutineScope) -> Result<KrewMessage> {
    override suspend fun invoke(scope: CoroutineScope): Result<KrewMessage> = with(api) {
        runCatching {
            // Timing starts before the body is built, so httpMs covers building, posting and
            // reading the response; a start at 1000 ms and log at 1250 ms gives httpMs=250.
            val httpStartedAt = System.currentTimeMillis()
            val body = JSONObject()
                .put("text", text)
                .put("type", "text")
                .put("forwarded", forwarded)
            replyToId?.takeIf { it.isNotBlank() }?.let { body.put("reply_to_id", it) }
            clientMessageId?.takeIf { it.isNotBlank() }?.let { body.put("client_message_id", it) }
            val response = post("/chats/$chatId/messages", body)
            Log.d(
                "KrewSend",
                "apiHttpDone chatId=$chatId clientMessageId=${clientMessageId.orEmpty()} httpMs=${System.currentTimeMillis() - httpStartedAt}",
            )
            messageFromJson(response.getJSONObject("message"))
        }
    }
}
