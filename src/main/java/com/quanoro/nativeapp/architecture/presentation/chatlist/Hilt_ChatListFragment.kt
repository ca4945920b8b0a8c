/*
 * Plugs ChatListFragment into Hilt. On attach it wraps the context and injects the fragment
 * through the generated component, once. getContext and the layout inflater hand out the wrapped
 * context. The component manager is created lazily under a lock, and the view model factory comes
 * from Hilt's defaults.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import androidx.annotation.CallSuper
import androidx.annotation.ContentView
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import dagger.hilt.internal.Preconditions
import dagger.hilt.internal.UnsafeCasts

/**
 * Hilt's generated base class for the @AndroidEntryPoint [ChatListFragment], in Kotlin: the build's dagger-compiler step compiles every
 * Hilt_*.java with the component, which cannot be built before MainActivity exists; a fragment base names no component.
 */
abstract class Hilt_ChatListFragment : Fragment, GeneratedComponentManagerHolder {
    /**
     * Created on the first attach and kept afterwards.
     */
    private var componentContext: ContextWrapper? = null
    private var disableGetContextFix = false
    @Volatile private var componentManager: FragmentComponentManager? = null
    private val componentManagerLock = Any()
    /**
     * Both onAttach overloads can run during one attach, and this flag keeps injection to a single
     * run.
     */
    private var injected = false

    constructor() : super()

    @ContentView
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    @CallSuper
    override fun onAttach(context: Context) {
        super.onAttach(context)
        initializeComponentContext()
        inject()
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    @CallSuper
    @MainThread
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws if the fragment is attached again to a different activity.
        Preconditions.checkState(componentContext == null || FragmentComponentManager.findActivity(componentContext) === activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.")
        initializeComponentContext()
        inject()
    }

    private fun initializeComponentContext() {
        if (componentContext == null) {
            // The flag is read from the same context the wrapper is built on.
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    override fun getContext(): Context? {
        // When detached, returns null unless the fix is disabled; with the fix disabled, the
        // wrapper is returned even after detach.
        if (super.getContext() == null && !disableGetContextFix) return null
        initializeComponentContext()
        return componentContext
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Views inflated by this fragment get the Hilt-aware context.
        return LayoutInflater.from(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    final override fun generatedComponent(): Any = componentManager().generatedComponent()

    protected open fun createComponentManager(): FragmentComponentManager = FragmentComponentManager(this)

    final override fun componentManager(): FragmentComponentManager =
        componentManager ?: synchronized(componentManagerLock) { componentManager ?: createComponentManager().also { componentManager = it } }

    protected open fun inject() {
        if (!injected) {
            // Set before the inject call, so a second call made during injection cannot inject
            // again.
            injected = true
            (generatedComponent() as ChatListFragment_GeneratedInjector).injectChatListFragment(UnsafeCasts.unsafeCast<ChatListFragment>(this))
        }
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)
}
