package com.quanoro.nativeapp.ai

import org.json.JSONObject

data class AiMessage(
    val id: Long,
    val role: String,
    val text: String,
    val imageUrl: String?,
    val createdAt: String,
) {
    companion object {
        fun parse(json: JSONObject) = AiMessage(
            id = json.getLong("id"),
            role = json.optString("role"),
            text = json.optString("text"),
            // Mutable web data can be an empty string, JSON null, or an absent
            // key; treat every non-usable value as a text-only message.
            imageUrl = json.optString("image_url").takeIf { it.isNotBlank() && it != "null" },
            createdAt = json.optString("created_at"),
        )
    }
}
