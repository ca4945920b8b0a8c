/*
 * Searches one music provider's catalog through the api and maps each returned JSON track to a
 * KrewMusicCatalogTrack, with any thrown error returned as a failed Result.
 */
package com.quanoro.nativeapp

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

internal class KrewApiSearchMusicTracksClosure(
    private val provider: String,
    private val api: KrewApi,
    private val query: String,
) : suspend (CoroutineScope) -> Result<List<KrewMusicCatalogTrack>> {
    override suspend fun invoke(scope: CoroutineScope): Result<List<KrewMusicCatalogTrack>> = with(api) {
        runCatching {
            // Any other provider name makes require throw, so runCatching yields a failure before
            // any request is sent.
            require(provider in setOf("spotify", "audius")) { "Unknown music provider" }
            // Form encoding turns "daft punk" into daft+punk, so spaces and symbols cannot break
            // the query string.
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val json = get("/profile/music/$provider/search?q=$encodedQuery")
            // A response with no tracks array gives an empty list, not an error.
            val tracks = json.optJSONArray("tracks") ?: JSONArray()
            List(tracks.length()) { index ->
                val item = tracks.getJSONObject(index)
                // An item that names no provider keeps the requested one, and providerUrl falls
                // back to spotifyUrl when that read gives null.
                KrewMusicCatalogTrack(
                    id = item.optString("id"),
                    provider = item.optString("provider", provider),
                    title = item.optString("title"),
                    artist = item.optString("artist"),
                    album = item.nullableString("album"),
                    coverUrl = item.nullableString("coverUrl"),
                    previewUrl = item.nullableString("previewUrl"),
                    spotifyUri = item.nullableString("spotifyUri"),
                    providerUrl = item.nullableString("providerUrl")
                        ?: item.nullableString("spotifyUrl"),
                    durationMs = item.optInt("durationMs"),
                    playableInKrew = item.optBoolean("playableInKrew"),
                )
            }
        }
    }
}
