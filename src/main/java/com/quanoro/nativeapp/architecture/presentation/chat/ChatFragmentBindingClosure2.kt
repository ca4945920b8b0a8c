package com.quanoro.nativeapp.architecture.presentation.chat

import android.view.View
import com.quanoro.nativeapp.databinding.FragmentChatV2Binding
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ChatFragmentBindingClosure2 : FunctionReferenceImpl(
    1,
    FragmentChatV2Binding::class.java,
    "bind",
    "bind(Landroid/view/View;)Lcom/quanoro/nativeapp/databinding/FragmentChatV2Binding;",
    0
), (View) -> FragmentChatV2Binding {
    override fun invoke(view: View) = FragmentChatV2Binding.bind(view)
}
