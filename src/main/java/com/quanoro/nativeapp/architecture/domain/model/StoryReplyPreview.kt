/*
 * Immutable story preview value holding owner ids, remote and local media locations, caption and
 * an availability flag; most fields may be null.
 */
package com.quanoro.nativeapp.architecture.domain.model

data class StoryReplyPreview(
    val storyId: String,
    val ownerUserId: String?,
    val ownerProfileId: String?,
    val mediaType: String?,
    val mediaUrl: String?,
    val thumbnailUrl: String?,
    val localThumbnailPath: String?,
    val localMediaPath: String?,
    val caption: String,
    val available: Boolean
)
