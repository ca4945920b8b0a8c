/*
 * Supplies a RecyclerView with a single header row: a "Pinned" title and one row per circle from
 * pinnedHeaderCircles, then the activity's phone search action, section title and progress bar.
 * Each bind rebuilds the row from the atomic reference's current value.
 */
package com.quanoro.nativeapp

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.atomic.AtomicReference

class MainActivityShowChatsPinnedHeaderAdapterClosure internal constructor(
    private val pinnedHeaderCircles: AtomicReference<List<KrewCircle>?>,
    private val activity: MainActivity,
    private val phoneSearchAction: LinearLayout,
    private val sectionTitle: TextView,
    private val progress: ProgressBar,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        return object : RecyclerView.ViewHolder(layout) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val root = holder.itemView as LinearLayout
        // Clearing first stops a rebind from stacking duplicate rows on top of the ones added last
        // time.
        root.removeAllViews()
        // A null reference counts as no pinned circles, so the title is skipped too and only the
        // three shared views remain.
        val circles = pinnedHeaderCircles.get().orEmpty()
        if (circles.isNotEmpty()) {
            root.addView(
                TextView(activity).apply {
                    text = "Pinned"
                    textSize = 14f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(activity.brandText)
                    setPadding(0, 0, 0, activity.dp(8))
                },
            )
            for (circle in circles) {
                root.addView(activity.circleRow(circle))
            }
        }
        // These shared views may still be attached to a previously bound header
        (phoneSearchAction.parent as? ViewGroup)?.removeView(phoneSearchAction)
        (sectionTitle.parent as? ViewGroup)?.removeView(sectionTitle)
        (progress.parent as? ViewGroup)?.removeView(progress)
        // Added last and in this order, so they sit below any pinned circles; a view can have only
        // one parent, hence the detaching above.
        root.addView(phoneSearchAction)
        root.addView(sectionTitle)
        root.addView(progress)
    }

    /**
     * Always exactly one row, which is why onBindViewHolder ignores position.
     */
    override fun getItemCount(): Int = 1
}
