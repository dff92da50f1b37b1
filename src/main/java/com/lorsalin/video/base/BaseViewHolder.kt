/*
 * ViewHolder that runs an optional callback during construction and caches views looked up by id.
 */
package com.lorsalin.video.base

import android.util.SparseArray
import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(
    view: View, cb: (() -> Unit)? = null
) : RecyclerView.ViewHolder(view) {

    init {
        cb?.invoke()
    }

    private val viewList = SparseArray<View>()

    fun <T : View?> getView(@IdRes id: Int): T? {
        var v = viewList.get(id)
        if (v == null) {
            // Ids with no view are not cached and are searched again on each call.
            v = itemView.findViewById<View>(id)?.also {
                viewList.put(id, it)
            }
        }
        return v as? T
    }

}
