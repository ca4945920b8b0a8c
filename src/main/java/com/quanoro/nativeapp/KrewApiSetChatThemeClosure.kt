/*
 * Builds a chat theme update body, posts it, parses the returned theme and stores it in the API's
 * cache before returning it, with any exception becoming a failed Result.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiSetChatThemeClosure(
    private val reset: Boolean,
    private val color: String?,
    private val incomingBubble: String?,
    private val outgoingBubble: String?,
    private val imagePath: String?,
    private val removeImage: Boolean,
    private val api: KrewApi,
    private val chatId: String
) : suspend (CoroutineScope) -> Result<KrewChatTheme> {

    override suspend fun invoke(scope: CoroutineScope): Result<KrewChatTheme> =
        runCatching {
            val body = JSONObject()
            if (reset) {
                body.put("reset", true)
            }
            // A reset sends the colour keys even when they are null
            if (color != null || reset) {
                body.put("color", color ?: JSONObject.NULL)
            }
            if (incomingBubble != null || reset) {
                body.put("incoming_bubble", incomingBubble ?: JSONObject.NULL)
            }
            if (outgoingBubble != null || reset) {
                body.put("outgoing_bubble", outgoingBubble ?: JSONObject.NULL)
            }
            // A null or blank imagePath leaves image_path out entirely.
            imagePath?.takeUnless(String::isBlank)?.let { body.put("image_path", it) }
            if (removeImage) {
                body.put("remove_image", true)
            }
            // optJSONObject gives null rather than throwing when the reply has no theme object,
            // and that null is passed on to chatThemeFromJson.
            val theme = api.chatThemeFromJson(
                api.post("/chats/$chatId/theme", body)
                    .optJSONObject("theme")
            )
            // The cache is updated only after the post and the parse succeed, so a failure leaves
            // it untouched.
            api.updateCachedChatTheme(chatId, theme)
            theme
        }
}
