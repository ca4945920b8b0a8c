/*
 * Collects the view model's event strings and shows each as a short toast.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class ChatFragmentOnViewCreatedShowEventsClosure(
    private val fragment: ChatFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.viewModel.events.collect { value ->
            Toast.makeText(fragment.requireContext(), value, Toast.LENGTH_SHORT).show()
        }
    }
}
