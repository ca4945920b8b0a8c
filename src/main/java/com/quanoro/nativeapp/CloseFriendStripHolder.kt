/*
 * Keeps one RecyclerView item's row, avatar frame and label views together for binding.
 */
package com.quanoro.nativeapp

import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The row doubles as the item's root view given to RecyclerView.ViewHolder.
 */
internal class CloseFriendStripHolder(val row: LinearLayout, val avatar: FrameLayout, val label: TextView) : RecyclerView.ViewHolder(row)
