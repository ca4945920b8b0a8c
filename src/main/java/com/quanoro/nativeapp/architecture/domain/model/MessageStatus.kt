/*
 * Lists the delivery states of a message; declaration order fixes each ordinal.
 */
package com.quanoro.nativeapp.architecture.domain.model

enum class MessageStatus { PENDING, SENDING, SENT, DELIVERED, SEEN, FAILED }
