/*
 * Holds an immutable call snapshot; defaults mean no call id, disconnected.
 */
package com.quanoro.nativeapp.architecture.presentation.call

data class CallUiState(
    val callId: String? = null,
    val connected: Boolean = false,
    val muted: Boolean = false,
    val cameraEnabled: Boolean = false,
)
