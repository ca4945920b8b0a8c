/*
 * Wraps a file's request body so the bytes are streamed straight from the file. While streaming,
 * it reports upload progress between 1 and 99 percent, throttled by step size and time.
 */
package com.quanoro.nativeapp

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class KrewApiMultipartPostProgressBody internal constructor(
    private val fileBody: RequestBody,
    private val file: File,
    private val onUploadProgress: (progress: Int, uploadedBytes: Long, totalBytes: Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = fileBody.contentType()

    override fun contentLength() = fileBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // The floor of 1 avoids dividing by zero for an empty file or an unknown length of -1.
        val total = contentLength().coerceAtLeast(1L)
        FileInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var uploaded = 0L
            // Starting at -1 lets the first report fire from 1%. A lastReportAt of 0 lets the time
            // check pass at once.
            var lastProgress = -1
            var lastReportAt = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                uploaded += read
                // Progress stops at 99, not 100. For example, 500 of 1000 bytes gives 500*99/1000
                // = 49.
                val progress = ((uploaded * 99L) / total).toInt().coerceIn(1, 99)
                val now = System.currentTimeMillis()
                // Report in steps of at least 2%, at most every 250 ms, but always the final 99%.
                if (progress >= lastProgress + 2 && (now - lastReportAt >= 250 || progress == 99)) {
                    onUploadProgress(progress, uploaded, total)
                    lastProgress = progress
                    lastReportAt = now
                }
            }
        }
    }
}
