/*
 * Immutable user snapshot with profile scope, display data, presence and story state; the avatar
 * and last-seen fields may be null.
 */
package com.quanoro.nativeapp.architecture.domain.model

data class User(
    val id: String,
    val profileScope: String,
    val name: String,
    val handle: String,
    val avatarUrl: String?,
    val online: Boolean,
    val lastSeenAtMs: Long?,
    val hasStory: Boolean,
    val storySeen: Boolean
)
