package com.quanoro.nativeapp

class MainActivityRenderProfileContentInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as KrewStory).createdAtMs, (a as KrewStory).createdAtMs)
}
