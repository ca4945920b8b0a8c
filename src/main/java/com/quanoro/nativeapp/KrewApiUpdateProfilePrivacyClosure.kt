/*
 * Posts each given key and its privacy value in one flat JSON object; an empty map sends {} and
 * the reply is ignored.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiUpdateProfilePrivacyClosure(
    private val values: Map<String, String>,
    private val api: KrewApi
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        val body = JSONObject()
        values.forEach { (key, privacy) -> body.put(key, privacy) }
        api.post("/profile/privacy", body)
        Unit
    }
}
