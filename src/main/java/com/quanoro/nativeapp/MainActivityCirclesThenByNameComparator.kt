/*
 * Chains after another circle comparator: only when that one returns 0 are circles ordered by
 * name, lowercased with Locale.ROOT so case alone never decides.
 */
package com.quanoro.nativeapp

import java.util.Locale

class MainActivityCirclesThenByNameComparator(
    private val first: Comparator<IndexedValue<KrewCircle>>,
) : Comparator<IndexedValue<KrewCircle>> {
    override fun compare(a: IndexedValue<KrewCircle>, b: IndexedValue<KrewCircle>): Int {
        val result = first.compare(a, b)
        if (result != 0) return result
        return compareValues(
            a.value.name.lowercase(Locale.ROOT),
            b.value.name.lowercase(Locale.ROOT),
        )
    }
}
