/*
 * Reverses compareValues on time, so reactions with larger time values come first in a sort.
 */
package com.quanoro.nativeapp

// Newest reactions first.
class MainActivityReactionsNewestFirstComparator : Comparator<KrewMessageReaction> {
    override fun compare(a: KrewMessageReaction, b: KrewMessageReaction) = compareValues(b.time, a.time)
}
