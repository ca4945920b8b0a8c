package com.quanoro.nativeapp

import androidx.recyclerview.widget.LinearSmoothScroller

class MainActivitySettleMessageListAfterInsertScrollerClosure1x1(context: MainActivity) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference(): Int = SNAP_TO_END
}
