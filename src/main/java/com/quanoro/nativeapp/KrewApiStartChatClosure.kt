/*
 * Starts a chat from whichever identifiers are given, parses the returned chat, saves it to the
 * local store and returns it, with exceptions caught into the Result.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiStartChatClosure(
    private val userId: String?,
    private val phone: String?,
    private val countryCode: String?,
    private val self: Boolean,
    private val api: KrewApi
) : suspend (CoroutineScope) -> Result<KrewChat> {

    override suspend fun invoke(scope: CoroutineScope): Result<KrewChat> = runCatching {
        val body = JSONObject()
        // Null or blank identifiers are left out, so any combination of them can be sent,
        // including none at all.
        userId?.takeIf { it.isNotBlank() }?.let { body.put("userId", it) }
        phone?.takeIf { it.isNotBlank() }?.let { body.put("phone", it) }
        countryCode?.takeIf { it.isNotBlank() }?.let { body.put("country_code", it) }
        if (self) body.put("self", true)
        val json = api.post("/chats/start", body)
        val chat = api.chatFromJson(json.getJSONObject("chat"))
        api.localStore.saveChat(api.chatToJson(chat))
        chat
    }
}
