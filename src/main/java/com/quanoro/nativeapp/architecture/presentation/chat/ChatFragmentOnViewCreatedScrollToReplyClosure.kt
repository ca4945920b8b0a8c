package com.quanoro.nativeapp.architecture.presentation.chat

// Function reference to ChatFragment.scrollToIdentity.
internal class ChatFragmentOnViewCreatedScrollToReplyClosure(private val receiver: Any) : (String) -> Unit {
    /**
     * The cast throws ClassCastException if receiver is not a ChatFragment.
     */
    override fun invoke(identity: String) = (receiver as ChatFragment).scrollToIdentity(identity)
}
