package com.quanoro.nativeapp

import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class MainActivityLambda426(
    private val firstRef: AtomicReference<Any?>,
    private val secondRef: AtomicReference<Any?>,
    private val layout: FrameLayout,
    private val activity: MainActivity,
    private val firstText: TextView,
    private val secondText: TextView
) : () -> Any? {
    override fun invoke(): Any? {
        return MainActivity.frameTextLambda426(firstRef, secondRef, layout, activity, firstText, secondText)
    }
}
