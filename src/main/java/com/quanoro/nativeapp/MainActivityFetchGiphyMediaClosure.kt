/*
 * Fetches GIFs or stickers from the Giphy API and turns the JSON response into GiphyMedia items.
 * Run as a suspend block, it reads the URL synchronously, walks the "data" array, picks a
 * full-size and a preview rendition per item, and returns an empty list on any error.
 */
package com.quanoro.nativeapp

import android.util.Log
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MainActivityFetchGiphyMediaClosure(
    private val kind: String,
    private val query: String,
) : suspend (CoroutineScope) -> List<MainActivity.GiphyMedia> {
    override suspend fun invoke(scope: CoroutineScope): List<MainActivity.GiphyMedia> = try {
        val endpoint = if (kind == "sticker") "stickers" else "gifs"
        // A blank query asks for trending items; otherwise the trimmed query is URL-encoded into a
        // search request, both capped at 24 results.
        val url = if (query.isBlank()) {
            "https://api.giphy.com/v1/$endpoint/trending?api_key=YOUR_GIPHY_API_KEY&limit=24&rating=pg-13"
        } else {
            "https://api.giphy.com/v1/$endpoint/search?api_key=YOUR_GIPHY_API_KEY&q=${URLEncoder.encode(query.trim(), "UTF-8")}&limit=24&rating=pg-13"
        }
        val json = JSONObject(URL(url).readText())
        val data = json.optJSONArray("data") ?: return emptyList()
        buildList {
            for (index in 0 until data.length()) {
                val item = data.optJSONObject(index) ?: continue
                val images = item.optJSONObject("images") ?: continue
                // Returns the first non-blank "url" among the given image renditions, in order.
                fun pickUrl(vararg names: String): String {
                    for (name in names) {
                        val node = images.optJSONObject(name) ?: continue
                        val value = node.optString("url")
                        if (value.isNotBlank()) return value
                    }
                    return ""
                }
                // Renditions are tried in the listed order, e.g. an item with no "downsized" but a
                // "fixed_height" url uses the latter; the preview may end up blank.
                val full = pickUrl("downsized", "fixed_height", "fixed_width", "original")
                val preview = pickUrl("fixed_width_small", "fixed_width_small_still", "fixed_width_still", "downsized_still")
                if (full.isNotBlank()) {
                    // Falls back to "Sticker" or "GIF" when the title is absent or blank.
                    val title = item.optString("title", if (kind == "sticker") "Sticker" else "GIF").ifBlank { if (kind == "sticker") "Sticker" else "GIF" }
                    add(MainActivity.GiphyMedia(title, full, preview, kind))
                }
            }
        }
    } catch (error: Throwable) {
        Log.e("KrewGif", "Could not load $kind", error)
        emptyList()
    }
}
