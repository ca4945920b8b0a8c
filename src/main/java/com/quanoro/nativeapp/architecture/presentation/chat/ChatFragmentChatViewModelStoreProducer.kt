/*
 * Returns the lazily resolved owner's view model store, so the first call forces that owner to be
 * resolved.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ChatFragmentChatViewModelStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
