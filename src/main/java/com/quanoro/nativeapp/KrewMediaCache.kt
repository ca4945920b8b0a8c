/*
 * Maps media URLs to local files in app storage, downloading http(s) media on demand with OkHttp
 * and saving each key's file path in shared preferences. Every lookup goes through stableKey,
 * which drops the query of http(s) URLs, so URLs that differ only in their query share one entry.
 * The file name is a SHA-256 hash of that key. preload and checkRangeSupport hand work to a
 * three-thread pool, and the inFlight set lets one caller download a key while other callers poll
 * for its result.
 */
package com.quanoro.nativeapp

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class KrewMediaCache(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("krew_media_cache", Context.MODE_PRIVATE)
    private val directory = File(appContext.filesDir, "krew-media").apply { mkdirs() }
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()
    /**
     * Keys with a download under way; add returns false for a second caller, which then waits
     * instead of downloading again. The owner removes the key when its download succeeds or fails.
     */
    private val inFlight = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Keys already probed for range support; each key is probed at most once for the life of this
     * object, even if its probe failed.
     */
    private val rangeChecks = ConcurrentHashMap.newKeySet<String>()
    private val executor = Executors.newFixedThreadPool(3)

    /**
     * Tries the path saved in preferences first, then the hashed name in the media directory; a
     * missing or zero-length file counts as a miss.
     */
    fun cachedFile(url: String?): File? {
        val key = stableKey(url) ?: return null
        val savedPath = prefs.getString(key, null)?.let(::File)
        if (savedPath != null && savedPath.exists() && savedPath.length() > 0L) return savedPath
        val fallback = File(directory, fileNameFor(key))
        return fallback.takeIf { it.exists() && it.length() > 0L }
    }

    /**
     * Records a file already on disk as the entry for url; nothing is saved when the key is null
     * or the file is missing or empty.
     */
    fun remember(url: String?, local: File?) {
        val key = stableKey(url) ?: return
        if (local != null && local.exists() && local.length() > 0L) {
            prefs.edit().putString(key, local.absolutePath).apply()
        }
    }

    fun rememberUri(url: String?, localUri: String?) {
        // Only file: URIs are recorded; any other scheme, content: included, returns without
        // saving.
        val uri = localUri?.takeIf { it.startsWith("file:", ignoreCase = true) } ?: return
        remember(url, Uri.parse(uri).path?.let(::File))
    }

    fun resolveOrDownload(url: String?): File? {
        val normalizedUrl = normalized(url) ?: run {
            Log.w("KrewMedia", "Media cache skipped blank url")
            return null
        }
        val key = stableKey(normalizedUrl) ?: run {
            Log.w("KrewMedia", "Media cache skipped missing stable key url=$normalizedUrl")
            return null
        }
        cachedFile(normalizedUrl)?.let { return it }
        // A file: URL that missed the cache is returned as-is if it exists, since there is nothing
        // to download.
        if (normalizedUrl.startsWith("file:", ignoreCase = true)) return Uri.parse(normalizedUrl).path?.let(::File)?.takeIf { it.exists() }
        if (normalizedUrl.startsWith("content:", ignoreCase = true)) {
            Log.w("KrewMedia", "Media cache skipped content uri url=$normalizedUrl")
            return null
        }
        if (!normalizedUrl.startsWith("http://", true) && !normalizedUrl.startsWith("https://", true)) {
            Log.w("KrewMedia", "Media cache skipped non-http url=$normalizedUrl")
            return null
        }
        val target = File(directory, fileNameFor(key))
        // Thread id plus nanoTime keeps concurrent temp names apart, and the data appears under
        // target's name only after the move.
        val temp = File(directory, "${target.name}.${Thread.currentThread().id}.${System.nanoTime()}.tmp")
        val shouldOwnDownload = inFlight.add(key)
        if (!shouldOwnDownload) {
            // Another caller is already downloading this key; wait briefly for its result.
            repeat(20) {
                // Polls 20 times at 50 ms, about one second, then checks once more; if the owning
                // download is slower, this caller gets null.
                cachedFile(normalizedUrl)?.let { return it }
                Thread.sleep(50)
            }
            Log.w("KrewMedia", "Media cache download already in flight key=$key")
            return cachedFile(normalizedUrl)
        }
        // Any failure, such as an HTTP error, an empty body or an I/O error, reaches onFailure,
        // which deletes the temp file and frees the key so a later call can retry.
        return runCatching {
            client.newCall(Request.Builder().url(normalizedUrl).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    val detail = runCatching { response.body?.string()?.take(220) }.getOrNull().orEmpty()
                    error("Download failed ${response.code} ${response.message} $detail")
                }
                response.body?.byteStream()?.use { input ->
                    temp.outputStream().use { output -> input.copyTo(output) }
                } ?: error("Empty media response")
                // Checked before the move, so an empty body never replaces a file already cached
                // under this name.
                if (temp.length() <= 0L) error("Downloaded media is empty")
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                if (target.length() <= 0L) error("Cached media is empty")
                prefs.edit().putString(key, target.absolutePath).apply()
                Log.w("KrewMedia", "Media cache downloaded key=$key bytes=${target.length()} file=${target.absolutePath}")
            }
        }.fold(
            onSuccess = {
                if (shouldOwnDownload) inFlight.remove(key)
                target.takeIf { it.exists() && it.length() > 0L }
            },
            onFailure = {
                Log.e("KrewMedia", "Media cache download failed key=$key url=$normalizedUrl", it)
                temp.delete()
                if (shouldOwnDownload) inFlight.remove(key)
                null
            },
        )
    }

    /**
     * A cached file goes to onComplete on the calling thread; otherwise the download runs on the
     * pool and onComplete is called there, with null on failure. A blank url returns without
     * calling onComplete.
     */
    fun preload(url: String?, onComplete: ((File?) -> Unit)? = null) {
        val normalizedUrl = normalized(url) ?: return
        val cached = cachedFile(normalizedUrl)
        if (cached != null) {
            onComplete?.invoke(cached)
            return
        }
        executor.execute {
            val result = resolveOrDownload(normalizedUrl)
            onComplete?.invoke(result)
        }
    }

    /**
     * Requests only the first byte and counts the server as range-capable on a 206, Accept-Ranges:
     * bytes, or any Content-Range header; the result is only logged.
     */
    fun checkRangeSupport(url: String?) {
        val normalizedUrl = normalized(url) ?: return
        if (!normalizedUrl.startsWith("http://", true) && !normalizedUrl.startsWith("https://", true)) return
        val key = stableKey(normalizedUrl) ?: return
        if (!rangeChecks.add(key)) return
        executor.execute {
            runCatching {
                client.newCall(
                    Request.Builder()
                        .url(normalizedUrl)
                        .header("Range", "bytes=0-0")
                        .build(),
                ).execute().use { response ->
                    val supported = response.code == 206 ||
                        response.header("Accept-Ranges").equals("bytes", ignoreCase = true) ||
                        !response.header("Content-Range").isNullOrBlank()
                    Log.d("KrewMedia", "rangeSupported=$supported code=${response.code} url=${normalizedUrl.take(120)}")
                }
            }.onFailure { error ->
                Log.w("KrewMedia", "rangeSupported=false probeFailed=true url=${normalizedUrl.take(120)}", error)
            }
        }
    }

    private fun normalized(url: String?): String? {
        // The literal text "null", in any case, is treated like a blank URL.
        return url?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    fun stableKey(url: String?): String? {
        val normalizedUrl = normalized(url) ?: return null
        return if (normalizedUrl.startsWith("http://", true) || normalizedUrl.startsWith("https://", true)) {
            normalizedUrl.substringBefore('?')
        } else {
            normalizedUrl
        }
    }

    private fun fileNameFor(url: String): String {
        val ext = url.substringBefore('?').substringAfterLast('.', "")
            .takeIf { it.length in 2..5 && it.all { char -> char.isLetterOrDigit() } }
            ?: "bin"
        // Lowercase hex of the 32-byte digest, 64 characters, so the name depends only on the key.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "$hash.$ext"
    }
}
