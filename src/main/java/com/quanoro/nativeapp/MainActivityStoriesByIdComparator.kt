/*
 * Orders stories by ascending id, using the id type's natural ordering.
 */
package com.quanoro.nativeapp

class MainActivityStoriesByIdComparator : Comparator<KrewStory> {
    override fun compare(a: KrewStory, b: KrewStory) = compareValues(a.id, b.id)
}
