package com.quanoro.nativeapp

import java.util.Comparator

/** Orders stories newest first by creation time. */
class MainActivityStoriesNewestFirstComparator : Comparator<KrewStory> {
    override fun compare(left: KrewStory, right: KrewStory): Int =
        compareValues(right.createdAtMs, left.createdAtMs)
}
