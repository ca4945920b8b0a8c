/*
 * Turns the owner producer's result into a view model store owner; a result of any other type
 * throws on the cast.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import androidx.lifecycle.ViewModelStoreOwner

class ChatFragmentChatViewModelStoreOwnerInitializer(private val ownerProducer: Function0<*>) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
