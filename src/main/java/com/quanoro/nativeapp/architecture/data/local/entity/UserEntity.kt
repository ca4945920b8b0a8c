/*
 * Room row for one user's profile, presence and story flags.
 */
package com.quanoro.nativeapp.architecture.data.local.entity

import androidx.room.Entity

/**
 * Same composite key as chats: id is unique only within profileScope.
 */
@Entity(tableName = "users_v2", primaryKeys = ["profileScope", "id"])
data class UserEntity(
  val profileScope: String,
  val id: String,
  val name: String,
  val handle: String,
  val avatarUrl: String?,
  val online: Boolean,
  val lastSeenAtMs: Long?,
  val hasStory: Boolean,
  val storySeen: Boolean,
  val updatedAtMs: Long,
)
