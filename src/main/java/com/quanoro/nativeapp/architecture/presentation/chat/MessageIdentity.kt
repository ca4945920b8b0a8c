package com.quanoro.nativeapp.architecture.presentation.chat

import com.quanoro.nativeapp.architecture.domain.model.Message

/** True when both rows are the same message: any of their ids or stable keys match. */
internal fun Message.sameMessage(other: Message): Boolean {
    val keys = setOfNotNull(id, clientMessageId, serverMessageId, stableKey).filter { it.isNotBlank() }
    return listOfNotNull(other.id, other.clientMessageId, other.serverMessageId, other.stableKey).any { it in keys }
}
