/*
 * Builds two dialog-based country pickers, a login variant and a conversation variant, each made
 * of a drag handle, a title, a search field and a scrolling list of tappable country rows. Each
 * show method creates the Dialog, fills a rows container through its render method, and hands the
 * finished dialog to the caller's showSheet lambda rather than showing it itself. The same rows
 * container is shared by the first render and by the search listener, which clears and rebuilds it
 * from filterCountries on every text change. Tapping a row reports the Country to onSelected and
 * then dismisses the dialog.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

object CountryPickerSheet {
    /**
     * Color ints used by both pickers: surface fills the sheet, surfaceAlt fills the search field,
     * text is the main text, muted is hints and secondary text, and border is both the outline
     * stroke and the handle pill.
     */
    data class Colors(
        val surface: Int,
        val surfaceAlt: Int,
        val text: Int,
        val muted: Int,
        val border: Int
    )

    /**
     * The dialog gets its content view here, but presenting it is left to showSheet. Children end
     * up in the order handle, title, search, list.
     */
    fun showLogin(
        activity: AppCompatActivity,
        countries: List<Country>,
        colors: Colors,
        onSelected: (Country) -> Unit,
        showSheet: (Dialog) -> Unit
    ) {
        /**
         * Created before any rows exist because each row's click listener captures this dialog to
         * dismiss it.
         */
        val dialog = Dialog(activity, R.style.KrewDialogNoAnimation)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(14))
            background = roundedWithStroke(colors.surface, activity.dp(24).toFloat(), colors.border, activity.dp(1))
        }
        layout.addView(sheetHandle(activity, colors.border))

        val title = TextView(activity).apply {
            text = "Select country code"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(colors.text)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = activity.dp(8) }
        }
        val search = EditText(activity).apply {
            hint = "Search country or code"
            setSingleLine(true)
            textSize = 16f
            setTextColor(colors.text)
            setHintTextColor(colors.muted)
            setPadding(activity.dp(14), 0, activity.dp(14), 0)
            background = roundedWithStroke(colors.surfaceAlt, activity.dp(14).toFloat(), colors.border, activity.dp(1))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(50)).apply {
                bottomMargin = activity.dp(8)
            }
        }
        val rows = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        /**
         * Every keystroke rebuilds the whole list from the full, unchanged countries list, so
         * results never narrow from a previous filter.
         */
        bindSearch(search) { query ->
            renderLoginRows(rows, countries, activity, colors, onSelected, dialog, query)
        }
        /**
         * The first render uses the default empty query, which lists every country.
         */
        renderLoginRows(rows, countries, activity, colors, onSelected, dialog)
        val scroll = ScrollView(activity).apply {
            addView(rows)
            // The list height is fixed at 460dp, for example 920px on a density-2.0 screen,
            // whatever the number of rows.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(460))
        }
        layout.addView(title)
        layout.addView(search)
        layout.addView(scroll)
        dialog.setContentView(layout)
        showSheet(dialog)
    }

    /**
     * Rows are a fixed 48dp flag column, a name that takes all remaining width, and the dial code
     * at its natural width on the right. When nothing matches, a centered message is shown in
     * place of rows.
     */
    private fun renderLoginRows(
        layout: LinearLayout,
        countries: List<Country>,
        activity: AppCompatActivity,
        colors: Colors,
        onSelected: (Country) -> Unit,
        dialog: Dialog,
        query: String = ""
    ) {
        // Needed because this runs on each text change; without it each search would append to the
        // previous results.
        layout.removeAllViews()
        val filtered = filterCountries(countries, query)
        filtered.forEach { country ->
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, activity.dp(14), 0, activity.dp(14))
                }
                val flag = TextView(activity).apply {
                    text = countryFlag(country)
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(colors.text)
                    layoutParams = LinearLayout.LayoutParams(activity.dp(48), LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                val nameView = TextView(activity).apply {
                    text = country.name
                    textSize = 15f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(colors.text)
                    // Zero width with weight 1 makes the name absorb the leftover space, which
                    // pushes the dial code to the row's right edge.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val codeView = TextView(activity).apply {
                    text = country.dialCode
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(colors.text)
                }
                row.addView(flag)
                row.addView(nameView)
                row.addView(codeView)
                // The selection callback runs before dismissal, so it still sees the dialog open.
                row.setOnClickListener {
                    onSelected(country)
                    dialog.dismiss()
                }
                layout.addView(row)
            }
        // Only the login list shows an empty-state message; the conversation list stays blank when
        // the filter matches nothing.
        if (filtered.isEmpty()) {
            layout.addView(TextView(activity).apply {
                text = "No countries found"
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(colors.muted)
                setPadding(0, activity.dp(24), 0, activity.dp(24))
            })
        }
    }

    /**
     * Same flow as showLogin, but the title is added before the search field is built, rows have
     * side padding, and the list height depends on the screen rather than a fixed dp value.
     */
    fun showConversation(
        activity: AppCompatActivity,
        countries: List<Country>,
        colors: Colors,
        onSelected: (Country) -> Unit,
        showSheet: (Dialog) -> Unit
    ) {
        val dialog = Dialog(activity, R.style.KrewDialogNoAnimation)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(18))
            background = roundedWithStroke(colors.surface, activity.dp(24).toFloat(), colors.border, activity.dp(1))
        }
        layout.addView(sheetHandle(activity, colors.border))
        val title = TextView(activity).apply {
            text = "Select country"
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(colors.text)
            setPadding(0, 0, 0, activity.dp(12))
        }
        layout.addView(title)

        val search = EditText(activity).apply {
            hint = "Search country or code"
            setHintTextColor(colors.muted)
            setTextColor(colors.text)
            setSingleLine(true)
            textSize = 18f
            setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10))
            background = roundedWithStroke(colors.surfaceAlt, activity.dp(12).toFloat(), colors.border, activity.dp(1))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(50)).apply {
                bottomMargin = activity.dp(10)
            }
        }

        val rows = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        bindSearch(search) { query ->
            renderConversationRows(rows, countries, activity, colors, onSelected, dialog, query)
        }
        renderConversationRows(rows, countries, activity, colors, onSelected, dialog)

        layout.addView(search)
        val scroll = ScrollView(activity).apply {
            addView(rows)
        }
        // The scroll area takes 58% of the screen height in pixels, truncated, for example 2000px
        // gives 1160px.
        layout.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (activity.resources.displayMetrics.heightPixels * 0.58f).toInt()
            )
        )
        dialog.setContentView(layout)
        showSheet(dialog)
    }

    private fun renderConversationRows(
        layout: LinearLayout,
        countries: List<Country>,
        activity: AppCompatActivity,
        colors: Colors,
        onSelected: (Country) -> Unit,
        dialog: Dialog,
        query: String = ""
    ) {
        // Cleared on each rebuild for the same reason as in the login list.
        layout.removeAllViews()
        filterCountries(countries, query).forEach { country ->
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(activity.dp(4), activity.dp(12), activity.dp(4), activity.dp(12))
                }
                val flag = TextView(activity).apply {
                    text = countryFlag(country)
                    textSize = 20f
                    layoutParams = LinearLayout.LayoutParams(activity.dp(42), LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                val name = TextView(activity).apply {
                    text = country.name
                    textSize = 15f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(colors.text)
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val dial = TextView(activity).apply {
                    text = country.dialCode
                    textSize = 15f
                    typeface = Typeface.DEFAULT_BOLD
                    // The dial code is muted here, while the login list draws it in the main text
                    // color.
                    setTextColor(colors.muted)
                }
                row.addView(flag)
                row.addView(name)
                row.addView(dial)
                row.setOnClickListener {
                    onSelected(country)
                    dialog.dismiss()
                }
                layout.addView(row)
            }
    }

    /**
     * The query is trimmed and lowercased; a blank result matches everything. Name and region are
     * lowercased before the substring test, while dialCode is compared as stored, so "44" or "+44"
     * matches a dial code of "+44". Input order is kept.
     */
    private fun filterCountries(countries: List<Country>, query: String): List<Country> {
        val q = query.trim().lowercase()
        return countries.filter {
            q.isBlank() ||
                it.name.lowercase().contains(q) ||
                it.region.lowercase().contains(q) ||
                it.dialCode.contains(q)
        }
    }

    /**
     * Only onTextChanged acts, so rendering happens once per edit; a null text becomes an empty
     * string, which lists all countries.
     */
    private fun bindSearch(search: EditText, render: (String) -> Unit) {
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                render(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    /**
     * Gives a full-width, 30dp-tall frame with a 42 by 4dp pill centered in it, rounded at 2dp and
     * drawn in the border color, and tags the frame with a fixed string.
     */
    private fun sheetHandle(activity: AppCompatActivity, borderColor: Int): View {
        return FrameLayout(activity).apply {
            tag = "krew_sheet_handle"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.dp(30)
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = activity.dp(4)
            }
            addView(View(activity).apply {
                background = rounded(borderColor, activity.dp(2).toFloat())
                layoutParams = FrameLayout.LayoutParams(activity.dp(42), activity.dp(4), Gravity.CENTER)
            })
        }
    }

    /**
     * A filled rectangle with the same corner radius, in pixels, on all four corners.
     */
    private fun rounded(color: Int, radius: Float): android.graphics.drawable.GradientDrawable {
        return android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }
    }

    /**
     * Adds an outline on top of rounded; strokeWidth is in pixels, so callers pass an already
     * converted dp value.
     */
    private fun roundedWithStroke(
        color: Int,
        radius: Float,
        strokeColor: Int,
        strokeWidth: Int
    ): android.graphics.drawable.GradientDrawable {
        return rounded(color, radius).apply {
            setStroke(strokeWidth, strokeColor)
        }
    }

    /**
     * Multiplies by screen density and truncates toward zero, for example 14dp at density 2.625
     * gives 36.75, then 36px.
     */
    private fun AppCompatActivity.dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
