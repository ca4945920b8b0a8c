/*
 * Smooth scroller that aligns the target item with the list's bottom edge.
 */
package com.quanoro.nativeapp

import androidx.recyclerview.widget.LinearSmoothScroller

class MainActivitySettleMessageListAfterInsertScrollerClosure(context: MainActivity) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference(): Int = SNAP_TO_END
}
