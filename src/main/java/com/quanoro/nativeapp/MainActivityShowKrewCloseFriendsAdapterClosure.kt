package com.quanoro.nativeapp

import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class MainActivityShowKrewCloseFriendsAdapterClosure(private val activity: MainActivity, private val closeFriends: List<KrewUser>) : RecyclerView.Adapter<CloseFriendStripHolder>() { override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CloseFriendStripHolder {
    // All sizes go through activity.dp: the avatar frame is a fixed 56 by 56 square, and the label
    // is 64 wide.
    val avatar = FrameLayout(parent.context).apply { layoutParams = LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)) }
    val label = TextView(parent.context).apply { textSize = 12f; maxLines = 1; setTextColor(activity.brandMuted); gravity = Gravity.CENTER; setPadding(0, activity.dp(6), 0, 0) }
    val row = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(activity.dp(4), 0, activity.dp(14), activity.dp(8)); layoutParams = RecyclerView.LayoutParams(activity.dp(82), ViewGroup.LayoutParams.MATCH_PARENT); isClickable = true; isFocusable = true; activity.applyListRowPressEffect(this, 8); addView(avatar); addView(label, LinearLayout.LayoutParams(activity.dp(64), ViewGroup.LayoutParams.WRAP_CONTENT)) }
    return CloseFriendStripHolder(row, avatar, label)
}
    override fun onBindViewHolder(holder: CloseFriendStripHolder, position: Int) {
        val user = closeFriends[position]
        // removeAllViews runs first so a recycled holder never keeps the previous user's avatar.
        // substringBefore returns the whole name when it has no space, so "Ana" stays "Ana" and
        // "Ana Lee" becomes "Ana".
        holder.avatar.removeAllViews(); holder.avatar.addView(activity.closeFriendAvatarView(user, 56)); holder.label.text = user.name.substringBefore(" ")
        // The listener is replaced on every bind, so a tap always uses the user at this position.
        holder.row.setOnClickListener { Log.d("KrewPerf", "closeFriendTap userId=${user.id}"); activity.startNativeChat(user.id, closeFriend = user) }
    }
    override fun getItemCount(): Int = closeFriends.size }
