/*
 * Hands back the fragment it was built with, which serves as the view model owner.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import androidx.fragment.app.Fragment

class ChatFragmentChatViewModelOwnerProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
