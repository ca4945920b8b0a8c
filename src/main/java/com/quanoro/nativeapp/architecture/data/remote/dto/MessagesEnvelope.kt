/*
 * Wraps a message list under the key messages, for messages().
 */
package com.quanoro.nativeapp.architecture.data.remote.dto

data class MessagesEnvelope(val messages: List<MessageResponse> = emptyList())
