/*
 * Wraps an EmptyView as a RecyclerView row sized to the list. The parent's height is used once it
 * is laid out; before layout it is 0, so MATCH_PARENT is used instead.
 */
package com.lorsalin.video.base

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.view.EmptyView

/**
 * The empty row fills the list; a tap on it runs the retry callback.
 */
class EmptyHolder(view: EmptyView, parent: ViewGroup, onRetry: () -> Unit) : RecyclerView.ViewHolder(view) {

    init {
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (parent.height > 0) parent.height else ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.setOnClickListener { onRetry() }
    }
}
