/*
 * Sets the profile's music to a catalog track by posting its details and returns the parsed music,
 * which may be null, or a failed Result on any error.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiSetCatalogProfileMusicClosure(
    private val track: KrewMusicCatalogTrack,
    private val startPositionMs: Int,
    private val api: KrewApi,
) : suspend (CoroutineScope) -> Result<KrewProfileMusic?> {
    override suspend fun invoke(scope: CoroutineScope): Result<KrewProfileMusic?> = with(api) {
        runCatching {
            // The preview length is always sent as 30 seconds, whatever the track.
            val body = JSONObject()
                .put("source", track.provider)
                .put("title", track.title)
                .put("artist", track.artist)
                .put("previewUrl", track.previewUrl)
                .put("coverUrl", track.coverUrl)
                .put("providerId", track.id)
                .put("providerUrl", track.providerUrl)
                .put("startPositionMs", startPositionMs)
                .put("previewSeconds", 30)
            // Spotify tracks also repeat their id, URI and provider URL under spotify-specific
            // keys.
            if (track.provider == "spotify") {
                body.put("spotifyId", track.id)
                    .put("spotifyUri", track.spotifyUri)
                    .put("spotifyUrl", track.providerUrl)
            }
            musicFromJson(post("/profile/music", body).getJSONObject("music"))
        }
    }
}
