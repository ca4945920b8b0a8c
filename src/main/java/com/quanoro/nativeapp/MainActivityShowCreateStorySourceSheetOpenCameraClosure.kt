/*
 * Wraps the activity's camera capture call as a no-argument callback for the story source sheet.
 */
package com.quanoro.nativeapp

internal class MainActivityShowCreateStorySourceSheetOpenCameraClosure(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.openCameraCapture()
    }
}
