// STAND-IN: the Krew backend's media storage. Presigned uploads are PUT to this server, kept in memory and served back
// without auth from /media/<key>; multipart uploads of the other routes are stored here too.
package com.quanoro.stub

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import java.util.UUID

object MediaRoutes : StubRoutes {
    class Media(val bytes: ByteArray, val mime: String)
    private val presigned = mutableMapOf<String, String>()
    private val stored = mutableMapOf<String, Media>()

    override fun register(stub: KrewStub) {
        stub.route("POST", "/api/media/uploads/presign") { call ->
            call.me()
            val key = "${call.json.optString("directory", "messages")}-${UUID.randomUUID()}-${call.json.optString("name")}".replace(Regex("[^A-Za-z0-9._-]"), "_")
            val mime = call.json.optString("mime_type", "application/octet-stream")
            synchronized(this) { presigned[key] = mime }
            JSONObject().put("url", "https://${call.request.requestUrl!!.host}/upload/$key").put("path", key)
                .put("headers", JSONObject().put("Content-Type", mime))
        }
        stub.route("PUT", "/upload/{key}") { call ->
            val mime = synchronized(this) { presigned.remove(call.params.getValue("key")) } ?: throw StubError(403, "upload url is not valid")
            synchronized(this) { stored[call.params.getValue("key")] = Media(call.request.body.clone().readByteArray(), call.request.getHeader("Content-Type") ?: mime) }
            MockResponse().setResponseCode(200)
        }
        stub.route("GET", "/media/{key}") { call ->
            val media = synchronized(this) { stored[call.params.getValue("key")] } ?: throw StubError(404, "no such media")
            MockResponse().setHeader("Content-Type", media.mime).setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(media.bytes))
        }
    }

    override fun reset() = synchronized(this) { presigned.clear(); stored.clear() }

    /** The public URL of a stored key, or null when nothing was uploaded under it. */
    fun url(key: String?): String? = key?.takeIf { synchronized(this) { it in stored } }?.let { "https://app.example/media/$it" }

    /** Splits a multipart request into its text fields, storing each file part and giving its URL under the part's name. */
    fun multipart(call: StubCall): Pair<Map<String, String>, Map<String, String>> {
        val boundary = call.request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: throw StubError(400, "not multipart")
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, String>()
        MultipartReader(call.request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (fileName == null) {
                    fields[name] = part.body.readUtf8()
                } else {
                    val key = "$name-${UUID.randomUUID()}-${fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
                    synchronized(this) { stored[key] = Media(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream") }
                    files[name] = url(key)!!
                }
            }
        }
        return fields to files
    }
}
