/*
 * Uploads an in-memory byte array to a presigned URL with a blocking PUT and reports the outcome
 * as a Result.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class KrewApiUploadPresignedClosure(
    private val upload: KrewApi.PresignedUpload,
    private val bytes: ByteArray,
    private val mime: String,
    private val api: KrewApi
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        val request = Request.Builder().url(upload.url).put(bytes.toRequestBody(mime.toMediaTypeOrNull())).apply {
            // Headers that come with the presigned upload replace the default entirely.
            // Content-Type is set from mime only when there are none.
            val headers = upload.headers.ifEmpty { mapOf("Content-Type" to mime) }
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        // A non-2xx response fails with the server's response body, or with the status code when
        // that body is blank.
        api.client.newCall(request).execute().use { response -> if (!response.isSuccessful) error(response.body?.string().orEmpty().ifBlank { "Upload failed ${response.code}" }) }
    }
}
