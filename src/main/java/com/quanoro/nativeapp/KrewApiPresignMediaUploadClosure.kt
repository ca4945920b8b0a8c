/*
 * Requests a presigned upload target for a media file and returns its url, path and headers as a
 * PresignedUpload. The request is scoped to a profile only when profileId is non-blank.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiPresignMediaUploadClosure(
    private val name: String,
    private val mime: String,
    private val type: String,
    private val directory: String,
    private val profileId: String?,
    private val api: KrewApi,
) : suspend (CoroutineScope) -> Result<KrewApi.PresignedUpload> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<KrewApi.PresignedUpload> = runCatching {
        val body = JSONObject()
            .put("name", name)
            .put("mime_type", mime)
            .put("type", type)
            .put("directory", directory)
        val data = if (!profileId.isNullOrBlank()) {
            api.postForProfile("/media/uploads/presign", body, profileId)
        } else {
            api.post("/media/uploads/presign", body)
        }
        val headers = mutableMapOf<String, String>()
        // A missing "headers" object yields an empty map. Values are read with optString, so a
        // non-string value is stored as its string form.
        val headersJson = data.optJSONObject("headers") ?: JSONObject()
        headersJson.keys().forEach { key -> headers[key] = headersJson.optString(key) }
        KrewApi.PresignedUpload(
            url = data.getString("url"),
            path = data.getString("path"),
            headers = headers,
        )
    }
}
