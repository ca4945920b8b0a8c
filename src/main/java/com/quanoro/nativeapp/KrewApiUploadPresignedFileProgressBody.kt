/*
 * Streams a file as an OkHttp request body in 64 KiB chunks, counting the bytes written. It passes
 * the percentage, bytes sent and total size to an optional callback.
 */
package com.quanoro.nativeapp

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

internal class KrewApiUploadPresignedFileProgressBody(private val mime: String, private val file: File, private val onUploadProgress: ((Int, Long, Long) -> Unit)?) : RequestBody() {
    override fun contentType() = mime.toMediaTypeOrNull()
    /**
     * OkHttp sends this as the Content-Length, so it has to match the number of bytes writeTo
     * writes.
     */
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var uploaded = 0L
            // Because this starts at zero, the first chunk always reports progress.
            var lastProgressTime = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                uploaded += read
                val now = System.currentTimeMillis()
                // Progress is reported at most every 300 ms, and always once the whole file is written.
                if (now - lastProgressTime >= 300 || uploaded == file.length()) {
                    // The multiply is done in Long before dividing. For example, 32768 of 131072
                    // bytes gives 3276800 / 131072 = 25 percent.
                    onUploadProgress?.invoke(((uploaded * 100) / file.length().coerceAtLeast(1)).toInt(), uploaded, file.length())
                    lastProgressTime = now
                }
            }
        }
    }
}
