/*
 * Wraps one message under the JSON key message, for sendMessage.
 */
package com.quanoro.nativeapp.architecture.data.remote.dto

data class MessageEnvelope(val message: MessageResponse)
