/*
 * Posts a chat's disappearing-message setting to the server as a suspend function, and any
 * exception thrown becomes a failed Result.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiSetChatDisappearingClosure(
    private val seconds: Int?,
    private val api: KrewApi,
    private val chatId: String
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        val body = JSONObject()
        // A null seconds sends an empty JSON object.
        if (seconds != null) {
            body.put("disappear_seconds", seconds)
        }
        api.post("/chats/$chatId/disappearing", body)
        Unit
    }
}
