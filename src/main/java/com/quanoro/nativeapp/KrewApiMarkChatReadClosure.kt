/*
 * Posts an empty JSON body to the chat's read endpoint and returns Unit, or the caught failure.
 * Every call first logs an error-level entry with a stack trace of the caller.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiMarkChatReadClosure(
    private val chatId: String,
    private val api: KrewApi,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        Log.e(
            "READ_CALL_SITE",
            "legacy.KrewApi.markChatRead chatId=$chatId thread=${Thread.currentThread().name}",
            Throwable("LEGACY_MARK_READ_CALL_TRACE"),
        )
        api.post("/chats/$chatId/read", JSONObject())
        Unit
    }
}
