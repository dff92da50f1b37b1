/*
 * Inflates the balance layout, wires the back button to finish the hosting activity, and copies
 * UserManager's red-packet and coin values into text. Observers are added with observeForever when
 * the view attaches and removed when it detaches, so updates reach it only while it is in a window
 * and it needs no lifecycle owner.
 */
package com.lorsalin.video.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.formatCents
import com.lorsalin.video.common.getActivity
import com.lorsalin.video.databinding.ViewBalanceBinding
import com.lorsalin.video.ui.viewmodel.UserManager

/**
 * The balance bar: red packets (cents, shown in yuan) and, for accounts with coins, the coins. It
 * follows UserManager's balances while attached.
 */
class BalanceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    val binding = ViewBalanceBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * A null value is shown as 0, and cents go through formatCents.
     */
    private val redObserver = Observer<Long?> { binding.redValue.text = (it ?: 0L).formatCents() }
    private val coinObserver = Observer<Long?> { binding.coinValue.text = (it ?: 0L).toString() }

    init {
        binding.back.setOnClickListener { getActivity()?.finish() }
        // Coin visibility is decided once here; call checkAppType again when the app type changes.
        checkAppType()
    }

    fun checkAppType() {
        // The coin row is visible only while AppPrefs.isNotNormalType() returns true.
        binding.coinLayout.visibility = if (AppPrefs.isNotNormalType()) VISIBLE else GONE
    }

    fun setBackVisibility(visibility: Int) {
        binding.back.visibility = visibility
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // observeForever delivers a value the LiveData already holds immediately, so the text is
        // filled as soon as the view attaches.
        UserManager.redBagLiveData.observeForever(redObserver)
        UserManager.coinLiveData.observeForever(coinObserver)
    }

    override fun onDetachedFromWindow() {
        UserManager.redBagLiveData.removeObserver(redObserver)
        UserManager.coinLiveData.removeObserver(coinObserver)
        super.onDetachedFromWindow()
    }
}
