/*
 * Holds one post comment: author, body, likes and nested replies.
 */
package com.quanoro.nativeapp

/**
 * parentId is nullable; replies default empty.
 */
data class KrewPostComment(
    val id: String,
    val postId: String,
    val parentId: String?,
    val userId: String,
    val userName: String,
    val userAvatar: String,
    val body: String,
    val time: String,
    val likeCount: Int,
    val likedByMe: Boolean,
    val replies: List<KrewPostComment> = emptyList()
)
