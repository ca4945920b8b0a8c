package com.quanoro.nativeapp

// Pinned circles keep their original order; unpinned ones tie here and fall through.
class MainActivityCirclesThenPinnedInServerOrderComparator(
    private val first: Comparator<IndexedValue<KrewCircle>>,
) : Comparator<IndexedValue<KrewCircle>> {
    override fun compare(a: IndexedValue<KrewCircle>, b: IndexedValue<KrewCircle>): Int {
        val result = first.compare(a, b)
        if (result != 0) return result
        // Pinned circles at indices 4 and 1 compare as 4 vs 1, so the one at index 1 comes first;
        // unpinned ones all map to Int.MAX_VALUE.
        return compareValues(
            if (a.value.pinned) a.index else Int.MAX_VALUE,
            if (b.value.pinned) b.index else Int.MAX_VALUE,
        )
    }
}
