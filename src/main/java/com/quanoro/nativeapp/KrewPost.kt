/*
 * Holds one post's author, circle, caption, media locations, upload state, counts and viewer flags
 * as an immutable value.
 */
package com.quanoro.nativeapp

/**
 * Omitted upload arguments give status "active" with progress 100; optional ids and media paths
 * default to null.
 */
data class KrewPost(
    val id: String,
    val localPostId: String? = null,
    val clientPostId: String? = null,
    val userId: String,
    val userName: String,
    val userAvatar: String,
    val circleId: String?,
    val caption: String,
    val mediaUrl: String?,
    val thumbnailUrl: String? = null,
    val localMediaPath: String? = null,
    val localThumbnailPath: String? = null,
    val mediaType: String? = null,
    val uploadStatus: String = "active",
    val uploadProgress: Int = 100,
    val likeCount: Int,
    val commentCount: Int,
    val likedByMe: Boolean = false,
    val canDelete: Boolean = false,
    val time: String = ""
)
