/*
 * Returns the activity's ViewModelStore on each call, so the ViewModels it resolves are scoped to
 * that activity.
 */
package com.quanoro.nativeapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityCallViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
