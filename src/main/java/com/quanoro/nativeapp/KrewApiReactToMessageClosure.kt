/*
 * Posts an emoji reaction to one message and parses the "message" in the reply into a KrewMessage.
 * The profile-scoped call is used when profileId is non-blank.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiReactToMessageClosure(
    private val emoji: String,
    private val profileId: String?,
    private val api: KrewApi,
    private val chatId: String,
    private val messageId: String,
) : suspend (CoroutineScope) -> Result<KrewMessage> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<KrewMessage> = runCatching {
        val body = JSONObject().put("emoji", emoji)
        val data = if (!profileId.isNullOrBlank()) {
            api.postForProfile("/chats/$chatId/messages/$messageId/reactions", body, profileId)
        } else {
            api.post("/chats/$chatId/messages/$messageId/reactions", body)
        }
        // A reply without a "message" object throws here, and runCatching turns that into a failed
        // Result.
        api.messageFromJson(data.getJSONObject("message"))
    }
}
