/*
 * Holds the story a chat reply refers to, with optional owner ids, remote and local media
 * locations, and a caption.
 */
package com.quanoro.nativeapp

/**
 * Only storyId must be given; the caption defaults to empty and available to true.
 */
data class KrewStoryReplyPreview(
    val storyId: String,
    val storyOwnerUserId: String? = null,
    val storyOwnerProfileId: String? = null,
    val storyMediaType: String? = null,
    val storyMediaUrl: String? = null,
    val storyThumbnailUrl: String? = null,
    val storyLocalThumbnailPath: String? = null,
    val storyLocalMediaPath: String? = null,
    val storyCaption: String = "",
    val available: Boolean = true,
)
