/*
 * Supplies the chat view model's creation extras: the explicit producer's result wins, then the
 * owner's default extras, then empty extras.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class ChatFragmentChatViewModelExtrasProducer(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    /**
     * The owner is resolved here only when the producer is absent or returns null.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
}
