package com.quanoro.nativeapp.architecture.presentation.call

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes the call UI state as reported by the call engine.
 */
class CallViewModel @Inject constructor() : ViewModel() {

    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state

    /**
     * This replaces the whole state, so the engine must pass every field. An equal data class
     * value causes no new emission.
     */
    fun reflectEngineState(state: CallUiState) {
        _state.value = state
    }
}
