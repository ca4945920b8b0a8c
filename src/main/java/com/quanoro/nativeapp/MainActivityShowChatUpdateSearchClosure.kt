/*
 * Reruns the in-chat message search on every text change. It passes the query together with the
 * shared match list, current index, count view and list references to the activity.
 */
package com.quanoro.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicReference

/**
 * The AtomicReferences hold search state and views shared with the code that created this watcher,
 * so updateChatSearch can read and replace them across calls.
 */
class MainActivityShowChatUpdateSearchClosure(
    private val chatSearchMatches: AtomicReference<List<Int>?>,
    private val messages: List<KrewMessage>,
    private val chatSearchIndex: AtomicReference<Int?>,
    private val chatSearchCount: AtomicReference<TextView?>,
    private val activity: MainActivity,
    private val list: AtomicReference<RecyclerView?>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    /**
     * A null text becomes an empty query through orEmpty.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.updateChatSearch(
            chatSearchMatches = chatSearchMatches,
            messages = messages,
            chatSearchIndex = chatSearchIndex,
            chatSearchCount = chatSearchCount,
            activity = activity,
            list = list,
            query = s?.toString().orEmpty()
        )
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
