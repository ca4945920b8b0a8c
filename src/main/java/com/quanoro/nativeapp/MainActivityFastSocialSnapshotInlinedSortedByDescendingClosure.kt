package com.quanoro.nativeapp

import java.util.Comparator

/** Orders stories newest first by creation time. */
class MainActivityFastSocialSnapshotInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((right as KrewStory).createdAtMs, (left as KrewStory).createdAtMs)
}
