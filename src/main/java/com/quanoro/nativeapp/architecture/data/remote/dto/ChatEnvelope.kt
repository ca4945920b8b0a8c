/*
 * Wraps one chat under the JSON key chat for chat().
 */
package com.quanoro.nativeapp.architecture.data.remote.dto

data class ChatEnvelope(val chat: ChatResponse)
