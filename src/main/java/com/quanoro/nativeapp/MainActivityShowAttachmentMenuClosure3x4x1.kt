package com.quanoro.nativeapp

internal class MainActivityShowAttachmentMenuClosure3x4x1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.showLocationOptions()
}
