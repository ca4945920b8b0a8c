/*
 * Describes a user as read from JSON, with Gson mapping the snake_case keys onto camelCase fields.
 */
package com.quanoro.nativeapp.architecture.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default when built in Kotlin; the other fields fall back to empty, null or false.
 */
data class UserResponse(
    val id: String,
    val name: String = "",
    val handle: String = "",
    val avatar: String? = null,
    val online: Boolean = false,
    @SerializedName("last_seen") val lastSeen: String? = null,
    @SerializedName("has_story") val hasStory: Boolean = false,
    @SerializedName("story_seen") val storySeen: Boolean = false,
)
