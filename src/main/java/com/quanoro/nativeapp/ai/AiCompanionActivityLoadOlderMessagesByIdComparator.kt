package com.quanoro.nativeapp.ai

// Orders messages by ascending id.
class AiCompanionActivityLoadOlderMessagesByIdComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int =
        compareValues((first as AiMessage).id, (second as AiMessage).id)
}
