/*
 * Lists the message kinds; declaration order fixes each constant's ordinal.
 */
package com.quanoro.nativeapp.architecture.domain.model

enum class MessageType { TEXT, IMAGE, VIDEO, AUDIO, STICKER, LOCATION, FEED, STORY_REPLY, SYSTEM, FILE }
