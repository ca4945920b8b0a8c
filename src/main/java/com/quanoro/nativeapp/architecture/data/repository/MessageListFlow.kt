/*
 * Exposes lists of stored message entities as lists of domain messages by passing each upstream
 * emission to a ReversedMessageCollector that wraps the caller's collector.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessageListFlow(
    private val upstream: Flow<List<MessageEntity>>,
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        // The upstream is collected anew on each collect call.
        upstream.collect(ReversedMessageCollector(collector))
    }
}
