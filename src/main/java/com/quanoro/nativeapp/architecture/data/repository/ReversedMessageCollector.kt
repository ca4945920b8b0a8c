package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.mapper.toDomain
import com.quanoro.nativeapp.architecture.domain.model.Message

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of stored messages to domain messages in reverse order.
 */
class ReversedMessageCollector(
    private val downstream: FlowCollector<List<Message>>,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // asReversed is only a view; map builds a new list, so downstream never shares the input.
        // Empty input still emits an empty list.
        downstream.emit(value.asReversed().map(MessageEntity::toDomain))
    }
}
