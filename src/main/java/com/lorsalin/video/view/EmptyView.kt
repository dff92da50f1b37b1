/*
 * Inflates the empty-state layout into itself and exposes setters for its icon and its tips text.
 */
package com.lorsalin.video.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import com.lorsalin.video.databinding.LayoutEmptyViewBinding

/**
 * Placeholder shown where a list has nothing: an icon over a line of tips.
 */
class EmptyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * With attachToRoot set to true, the inflated views become children of this FrameLayout.
     */
    private val binding = LayoutEmptyViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun setIcon(@DrawableRes icon: Int) {
        binding.icon.setImageResource(icon)
    }

    fun setTips(tips: CharSequence) {
        binding.tips.text = tips
    }
}
