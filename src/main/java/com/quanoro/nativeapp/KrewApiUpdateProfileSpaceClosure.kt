/*
 * Sends a profile update to the server and returns the parsed profile as a Result, so any
 * exception from the request or parsing becomes a failure.
 */
package com.quanoro.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiUpdateProfileSpaceClosure(
    private val avatarFile: File?,
    private val api: KrewApi,
    private val profileId: String,
    private val name: String?,
    private val mime: String?
) : suspend (CoroutineScope) -> Result<KrewProfile> {
    override suspend fun invoke(scope: CoroutineScope): Result<KrewProfile> = runCatching {
        // An avatar file forces a multipart request. A null name is just left out, which gives an
        // empty form map or an empty JSON object.
        val response = if (avatarFile != null) api.multipartPost("/profiles/$profileId", name?.let { mapOf("name" to it) } ?: emptyMap(), "avatar", avatarFile, mime) else api.post("/profiles/$profileId", JSONObject().apply { if (name != null) put("name", name) })
        // loadProfiles runs only after the response's profile object has parsed.
        api.profileFromJson(response.getJSONObject("profile")).also { api.loadProfiles() }
    }
}
