/*
 * Holds the list of chats returned in a social response.
 */
package com.quanoro.nativeapp.architecture.data.remote.dto

data class SocialResponse(val chats: List<ChatResponse> = emptyList())
