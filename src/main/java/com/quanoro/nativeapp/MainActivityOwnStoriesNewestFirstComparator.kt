/*
 * Orders stories newest first by comparing createdAtMs with the arguments swapped.
 */
package com.quanoro.nativeapp

class MainActivityOwnStoriesNewestFirstComparator : Comparator<KrewStory> {
    override fun compare(a: KrewStory, b: KrewStory): Int = compareValues(b.createdAtMs, a.createdAtMs)
}
