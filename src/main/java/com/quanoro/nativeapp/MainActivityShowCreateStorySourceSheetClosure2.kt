package com.quanoro.nativeapp

internal class MainActivityShowCreateStorySourceSheetClosure2(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.openCameraCapture()
    }
}
