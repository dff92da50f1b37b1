/*
 * Single-item adapter whose item is an EmptyView showing either a no-network or a no-data icon and
 * tip, chosen by connectivity at each bind. Its cb reaches the holder through
 * EmptyAdapterCallback.
 */
package com.lorsalin.video.base

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.lorsalin.video.R
import com.lorsalin.video.utils.NetworkUtils
import com.lorsalin.video.view.EmptyView

class EmptyAdapter(val cb: (() -> Unit)? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.apply {
            // onCreateViewHolder passes a new EmptyView to each holder, and this cast expects that
            // view to be the item view.
            this as EmptyView
            if (!NetworkUtils.isNetworkAvailable(context.applicationContext)) {
                setIcon(R.drawable.ic_no_net)
                setTips(context.getString(R.string.empty_no_net_tips))
            } else {
                setIcon(R.drawable.ic_empty_holder)
                setTips(context.getString(R.string.empty_no_data_tips))
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return EmptyHolder(
            EmptyView(parent.context), parent, EmptyAdapterCallback(this)
        )
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // In a staggered grid the item spans every column; under other layout managers the cast
        // gives null and nothing changes.
        super.onViewAttachedToWindow(holder)
        (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan =
            true
    }

    override fun getItemCount(): Int = 1

}
