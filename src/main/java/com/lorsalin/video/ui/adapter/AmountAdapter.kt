/*
 * Shows a list of withdrawal amounts and keeps exactly one index as the selected row, or none.
 * Every change of selection made by setData, select or a row click is reported through
 * itemSelected, and refresh re-sends the current one. Each change also calls notifyDataSetChanged
 * so every row rebinds and the highlight moves. Each row shows its amount and, depending on
 * whether the item is time-limited and finished, one of two remaining-count labels.
 */
package com.lorsalin.video.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.formatCents
import com.lorsalin.video.databinding.ItemAmountBinding
import withdrawal.WithdrawalItem

class AmountAdapter(private val context: Context, private val itemSelected: (WithdrawalItem) -> Unit) :
    RecyclerView.Adapter<BaseViewHolderWithBinding<ItemAmountBinding>>() {

    /**
     * Replaced as a whole by setData and never edited in place.
     */
    private val mData = ArrayList<WithdrawalItem>()
    /**
     * NO_POSITION (-1) means nothing is selected; onBindViewHolder then highlights no row and
     * refresh does nothing.
     */
    private var mSelected = RecyclerView.NO_POSITION

    /**
     * Does not invoke itemSelected, so the listener keeps the item it last received.
     */
    fun clearSelected() {
        mSelected = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }

    override fun getItemCount() = mData.size

    /**
     * Re-sends the current item without changing the selection. The bounds check matters because
     * setData with an empty list leaves mSelected untouched while mData becomes empty.
     */
    fun refresh() {
        if (mSelected>=0&&mSelected<mData.size) {
            itemSelected(mData[mSelected])
        }
    }

    /**
     * Out-of-range indices are ignored without a callback. A full rebind is used because both the
     * old and the new highlighted rows must redraw.
     */
    fun select(index: Int) {
        if (mData.isNotEmpty()&&index>=0&&index<mData.size) {
            val item = mData[index]
            mSelected = index
            itemSelected(item)
            notifyDataSetChanged()
        }
    }

    fun setData(data: List<WithdrawalItem>?) {
        with(mData) {
            clear()
            addAll(data.orEmpty())
        }
        if (mData.isNotEmpty()) {
            // Prefer the first item that still has withdrawals left
            val item = mData.find { it.leftCount > 0 } ?: mData[0]
            // indexOf and find both return the first equal element, so this is the position find
            // matched.
            mSelected = mData.indexOf(item)
            itemSelected(item)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemAmountBinding>, position: Int) {
        with(holder.binding) {
            val item = mData[position]
            root.isSelected = mSelected == position
            // For example, a time-limited, unfinished item with amount 3000 and leftCount 2 shows
            // left_count. The same item with amount 5000 hides the label.
            if (item.isTimeLimited()&&!item.isCompleted()) {
                if (item.amount<5000&&item.leftCount>0) {
                    leftCount.visibility = View.VISIBLE
                    leftCount.text = context.getString(R.string.left_count, item.leftCount)
                } else {
                    leftCount.visibility = View.GONE
                }
            } else {
                if (item.leftCount>0) {
                    leftCount.visibility = View.VISIBLE
                    leftCount.text = context.getString(R.string.only_count, item.leftCount)
                } else {
                    leftCount.visibility = View.GONE
                }
            }
            amount.text = item.amount.formatCents()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderWithBinding<ItemAmountBinding> {
        val holder = BaseViewHolderWithBinding(ItemAmountBinding.inflate(LayoutInflater.from(context), parent, false), null)
        holder.binding.root.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION while the row is being removed or rebound, so
            // clicks in that window are ignored.
            if (holder.bindingAdapterPosition >= 0) {
                val item = mData[holder.bindingAdapterPosition]
                mSelected = holder.bindingAdapterPosition
                itemSelected(item)
                notifyDataSetChanged()
            }
        }
        return holder
    }
}
