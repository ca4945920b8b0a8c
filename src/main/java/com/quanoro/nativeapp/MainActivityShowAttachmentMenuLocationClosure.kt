/*
 * Wraps the activity's location options call as a no-argument callback for the attachment menu.
 */
package com.quanoro.nativeapp

internal class MainActivityShowAttachmentMenuLocationClosure(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showLocationOptions()
}
