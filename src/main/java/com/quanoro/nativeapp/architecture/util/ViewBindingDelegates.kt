/*
 * Gives a Fragment a view binding that is created on first read, cached for the current view
 * lifecycle, and cleared when that view is destroyed, so a recreated view gets a fresh binding.
 */
package com.quanoro.nativeapp.architecture.util

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <T : ViewBinding> Fragment.viewBinding(bind: (View) -> T) = object : ReadOnlyProperty<Fragment, T> {
    private var value: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        // Reading the binding while the Fragment has no view, before onCreateView returns or after
        // the view is gone, throws IllegalStateException.
        val view = thisRef.view ?: error("Binding accessed outside the Fragment view lifecycle")
        return value ?: bind(view).also { binding ->
            value = binding
            thisRef.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    // Clearing the cached binding releases the old view hierarchy while the
                    // Fragment itself lives on.
                    value = null
                    owner.lifecycle.removeObserver(this)
                }
            })
        }
    }
}
