/*
 * Inflates the v2 chat list, chat screen, chat row, date header and message row layouts through
 * their bindings, then touches one named view of each.
 */
package com.quanoro.nativeapp.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.quanoro.nativeapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resources and the committed view bindings must agree: each bind() finds every view it names, with its type. */
@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {
    /**
     * Wrapping the application in AppTheme lets attributes that the layouts take from the theme
     * resolve during inflation.
     */
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))

    @Test
    fun everyV2LayoutInflatesThroughItsBinding() {
        val list = FragmentChatListV2Binding.inflate(inflater)
        // The list binding is the only one also checked by id: its refresh field must hold the
        // view with R.id.refresh.
        assertEquals(R.id.refresh, list.refresh.id)
        assertNotNull(FragmentChatV2Binding.inflate(inflater).replyBanner)
        assertNotNull(ItemChatV2Binding.inflate(inflater).storyRing)
        assertNotNull(ItemMessageDateV2Binding.inflate(inflater).date)
        assertNotNull(ItemMessageV2Binding.inflate(inflater).storyReplyThumb)
    }
}
