/*
 * Updates a circle's name, description and optional member and admin lists, using a multipart
 * request when an image is supplied and a JSON post otherwise, then parses the circle from the
 * response.
 */
package com.quanoro.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class KrewApiUpdateCircleClosure(
    private val imageFile: File?,
    private val name: String,
    private val description: String,
    private val memberIds: List<String>?,
    private val adminIds: List<String>?,
    private val api: KrewApi,
    private val circleId: String,
    private val mime: String?
) : suspend (CoroutineScope) -> Result<KrewCircle> {

    override suspend fun invoke(scope: CoroutineScope): Result<KrewCircle> = runCatching {
        // With an image the update goes as multipart, with list fields sent as JSON text
        val response = if (imageFile != null) {
            val fields = mutableMapOf("name" to name, "description" to description)
            // Null lists are left out, while an empty list is sent as "[]"; for example, members a
            // and b become the text ["a","b"].
            memberIds?.let { fields["memberIds"] = JSONArray(it).toString() }
            adminIds?.let { fields["adminIds"] = JSONArray(it).toString() }
            api.multipartPost(
                "/circles/" + circleId,
                fields,
                "image",
                imageFile,
                mime
            )
        } else {
            val body = JSONObject().put("name", name).put("description", description)
            if (memberIds != null) body.put("memberIds", JSONArray(memberIds))
            if (adminIds != null) body.put("adminIds", JSONArray(adminIds))
            api.post("/circles/$circleId", body)
        }
        // Both branches must answer with a circle object, because getJSONObject throws otherwise
        // and the Result fails.
        api.circleFromJson(response.getJSONObject("circle"))
    }
}
