package com.quanoro.nativeapp.architecture.presentation.chat

// Function reference to ChatFragment.scrollToIdentity.
internal class ChatFragmentOnViewCreatedClosure8(private val receiver: Any) : (String) -> Unit {
    override fun invoke(p0: String) = (receiver as ChatFragment).scrollToIdentity(p0)
}
