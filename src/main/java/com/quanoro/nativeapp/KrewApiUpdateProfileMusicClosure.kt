/*
 * Uploads an audio file as the profile music in a multipart post, along with its title, preview
 * length and optional artist, then parses the returned music object.
 */
package com.quanoro.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class KrewApiUpdateProfileMusicClosure(
    private val title: String,
    private val previewSeconds: Int,
    private val artist: String?,
    private val api: KrewApi,
    private val audio: File
) : suspend (CoroutineScope) -> Result<KrewProfileMusic> {

    override suspend fun invoke(scope: CoroutineScope): Result<KrewProfileMusic> = runCatching {
        val fields = mutableMapOf(
            "title" to title,
            "previewSeconds" to previewSeconds.toString(),
            "startPositionMs" to "0"
        )
        artist?.takeIf { it.isNotBlank() }?.let { fields["artist"] = it }
        val json = api.multipartPost(
            "/profile/music",
            fields,
            "audio",
            audio,
            "audio/*"
        )
        api.musicFromJson(json.getJSONObject("music"))
    }
}
