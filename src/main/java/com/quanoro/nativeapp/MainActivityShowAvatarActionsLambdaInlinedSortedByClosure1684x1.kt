package com.quanoro.nativeapp

class MainActivityShowAvatarActionsLambdaInlinedSortedByClosure1684x1 : Comparator<KrewStory> {
    override fun compare(a: KrewStory, b: KrewStory) = compareValues(a.id, b.id)
}
