package com.quanoro.nativeapp

/** A saved set of the profile's stories shown on its Moments tab. */
data class KrewHighlight(val id: String, val title: String, val storyCount: Int, val storyIds: List<String> = emptyList())
