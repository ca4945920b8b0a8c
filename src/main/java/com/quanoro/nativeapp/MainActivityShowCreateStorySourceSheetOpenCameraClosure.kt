package com.quanoro.nativeapp

internal class MainActivityShowCreateStorySourceSheetOpenCameraClosure(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.openCameraCapture()
    }
}
