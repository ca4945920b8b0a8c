/*
 * Holds one chat reply: sender side, text, a type defaulting to "text", and optional nullable
 * media, feed, file and sender fields.
 */
package com.quanoro.nativeapp

data class KrewReply(
  val id: String,
  val fromMe: Boolean,
  val text: String,
  val type: String = "text",
  val mediaUrl: String? = null,
  val thumbnailUrl: String? = null,
  val feedMediaUrl: String? = null,
  val feedMediaType: String? = null,
  val feedTitle: String? = null,
  val fileName: String? = null,
  val mimeType: String? = null,
  val senderName: String? = null
)
