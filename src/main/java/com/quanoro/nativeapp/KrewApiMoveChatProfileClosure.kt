/*
 * Asks the server to move a chat to another profile, turns the reply into a MoveChatProfileResult,
 * and returns any failure as a failed Result.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiMoveChatProfileClosure(
    private val profileId: String,
    private val mainPasscode: String?,
    private val moveClientId: String?,
    private val api: KrewApi,
    private val chatId: String,
) : suspend (CoroutineScope) -> Result<KrewApi.MoveChatProfileResult> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<KrewApi.MoveChatProfileResult> = runCatching {
        val body = JSONObject().put("profile_id", profileId)
        // A null or blank passcode or client id is left out of the body rather than sent empty.
        mainPasscode?.takeIf { it.isNotBlank() }?.let { body.put("main_passcode", it) }
        moveClientId?.takeIf { it.isNotBlank() }?.let { body.put("move_client_id", it) }

        val data = api.post("/chats/$chatId/move-profile", body)
        KrewApi.MoveChatProfileResult(
            chat = data.optJSONObject("chat")?.let(api::chatFromJson),
            sourceProfileId = api.nullableString(data, "sourceProfileId", "source_profile_id"),
            targetProfileId = api.nullableString(data, "targetProfileId", "target_profile_id"),
            moveClientId = api.nullableString(data, "moveClientId", "move_client_id"),
        )
    }
}
