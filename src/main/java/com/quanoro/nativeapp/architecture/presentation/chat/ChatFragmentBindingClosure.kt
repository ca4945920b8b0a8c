package com.quanoro.nativeapp.architecture.presentation.chat

import android.view.View
import com.quanoro.nativeapp.databinding.FragmentChatV2Binding

// FragmentChatV2Binding::bind (a FunctionReferenceImpl subclass cannot also be a (View) -> FragmentChatV2Binding in Kotlin).
internal object ChatFragmentBindingClosure : (View) -> FragmentChatV2Binding {
    /**
     * Binds to a view that is already inflated. The layout comes from the fragment constructor.
     */
    override fun invoke(view: View) = FragmentChatV2Binding.bind(view)
}
