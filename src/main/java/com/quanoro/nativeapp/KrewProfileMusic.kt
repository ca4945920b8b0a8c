/*
 * Immutable description of a profile's music clip: track metadata, playback window in milliseconds
 * and seconds, and optional provider identifiers, with source defaulting to "upload".
 */
package com.quanoro.nativeapp

data class KrewProfileMusic(
  val title: String,
  val artist: String?,
  val url: String,
  val coverUrl: String?,
  val startPositionMs: Int,
  val previewSeconds: Int,
  val source: String = "upload",
  val spotifyId: String? = null,
  val spotifyUri: String? = null,
  val spotifyUrl: String? = null,
  val providerId: String? = null,
  val providerUrl: String? = null,
  val expiresAt: String? = null,
)
