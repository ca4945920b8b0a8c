/*
 * Returns the activity's default ViewModel factory each time it is invoked, for use as a factory
 * producer.
 */
package com.quanoro.nativeapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MainActivityCallViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
