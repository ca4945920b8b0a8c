/*
 * Holds one catalog track's metadata, provider links, duration in milliseconds and a flag for
 * in-app playability.
 */
package com.quanoro.nativeapp

data class KrewMusicCatalogTrack(
    val id: String,
    val provider: String,
    val title: String,
    val artist: String,
    val album: String?,
    val coverUrl: String?,
    val previewUrl: String?,
    val spotifyUri: String?,
    val providerUrl: String?,
    val durationMs: Int,
    val playableInKrew: Boolean,
)
