/*
 * Process-wide holder for one active call's engine, chat, mode, direction and timestamps.
 */
package com.quanoro.nativeapp

object KrewActiveCallState {
    var engine: KrewCallEngine? = null
    var chat: KrewChat? = null
    var mode: String = "voice"
    var direction: String = "outgoing"
    var startedAt: Long = 0
    var connectedAt: Long = 0

    /**
     * Restores every field to its initializer default.
     */
    fun clear() {
        engine = null
        chat = null
        mode = "voice"
        direction = "outgoing"
        startedAt = 0
        connectedAt = 0
    }
}
