/*
 * Describes one profile as an immutable value; username, bio, mood and music may be null, and the
 * three maps default to empty.
 */
package com.quanoro.nativeapp

data class KrewSocialProfile(
  val id: String,
  val name: String,
  val username: String?,
  val bio: String?,
  val avatar: String,
  val mood: KrewMood?,
  val music: KrewProfileMusic?,
  val themeId: String,
  val frameId: String,
  val visibleTabs: Map<String, Boolean> = emptyMap(),
  val privacy: Map<String, String> = emptyMap(),
  val stats: Map<String, Int> = emptyMap(),
)
