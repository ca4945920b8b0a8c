package com.quanoro.nativeapp

// Pinned circles sort before unpinned ones.
class MainActivityCirclesPinnedFirstComparator : Comparator<IndexedValue<KrewCircle>> {
    /**
     * The arguments are swapped so true (pinned) sorts before false.
     */
    override fun compare(a: IndexedValue<KrewCircle>, b: IndexedValue<KrewCircle>): Int =
        compareValues(b.value.pinned, a.value.pinned)
}
