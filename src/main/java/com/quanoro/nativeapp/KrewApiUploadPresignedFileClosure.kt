/*
 * Uploads a file to a presigned URL with a blocking PUT, streaming it through a body that reports
 * progress. Any error or non-2xx response becomes a failed Result.
 */
package com.quanoro.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal class KrewApiUploadPresignedFileClosure(
    private val upload: KrewApi.PresignedUpload,
    private val mime: String,
    private val api: KrewApi,
    private val file: File,
    private val onUploadProgress: ((Int, Long, Long) -> Unit)?
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        val request = Request.Builder().url(upload.url).put(KrewApiUploadPresignedFileProgressBody(mime, file, onUploadProgress)).apply {
            // As with byte uploads, presigned headers replace the mime default instead of adding
            // to it.
            val headers = upload.headers.ifEmpty { mapOf("Content-Type" to mime) }
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        // A blank error body falls back to a message that carries the HTTP status code.
        api.client.newCall(request).execute().use { response -> if (!response.isSuccessful) error(response.body?.string().orEmpty().ifBlank { "Upload failed ${response.code}" }) }
    }
}
