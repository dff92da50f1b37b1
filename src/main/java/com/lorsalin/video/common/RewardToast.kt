/*
 * Transient overlays added straight onto the activity's android.R.id.content FrameLayout: a plain
 * text tip and a reward toast showing red and coin amounts. Each view removes itself after a
 * delay, so callers have nothing to clean up; an activity without that content view shows nothing.
 * The balance variant also pulses the balance bar values that changed.
 */
package com.lorsalin.video.common

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.lorsalin.video.R
import com.lorsalin.video.databinding.LayoutRewardToastBinding
import com.lorsalin.video.view.BalanceView

/**
 * A short message floated above the tab bar for three seconds.
 */
class Tip(private val text: String) {
    fun show(activity: Activity) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val view = TextView(activity).apply {
            text = this@Tip.text
            setTextColor(Color.WHITE)
            textSize = 14f
            setBackgroundResource(R.drawable.main_bg_toast)
            // 12 dp on the sides and 6 dp top and bottom; e.g. at density 3 that is 36 px and 18
            // px.
            val pad = 12.dpToPx().toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val lp = FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        lp.bottomMargin = 80.dpToPx().toInt()
        content.addView(view, lp)
        view.postDelayed({ view.removeFromParent() }, 3000)
    }
}

fun createTip(text: String) = Tip(text)

fun showReward(activity: Activity, coin: Long, red: Long) {
    showRewardToast(activity, coin, red, null)
}

fun showRewardWithBalance(activity: Activity, coin: Long, red: Long, balance: BalanceView) {
    showRewardToast(activity, coin, red, balance)
    // updateBalance takes red before coin, the reverse of this function's parameters.
    updateBalance(activity, red, coin, balance)
}

/**
 * The bar shows UserManager's totals; this re-checks the coin part and pulses the values that
 * the reward changed.
 */
fun updateBalance(context: Context, red: Long, coin: Long, balance: BalanceView) {
    balance.checkAppType()
    if (red > 0) pulse(balance.binding.redValue)
    if (coin > 0 && balance.binding.coinLayout.isVisible) pulse(balance.binding.coinValue)
}

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

private fun pulse(view: View) {
    // Grows to 1.4x over 200 ms, then the end action shrinks it back over another 200 ms.
    view.animate().scaleX(1.4f).scaleY(1.4f).setDuration(200).withEndAction {
        view.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
    }.start()
}

/**
 * The toast sits in the middle of the screen, or just under the balance bar when one is given,
 * and fades out after two seconds. A zero amount hides its half.
 */
private fun showRewardToast(activity: Activity, coin: Long, red: Long, anchor: View?) {
    // When both amounts are zero or negative, no toast is shown at all.
    if (coin <= 0 && red <= 0) return
    val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
    val binding = LayoutRewardToastBinding.inflate(activity.layoutInflater, content, false)
    // red is in cents, e.g. 150 is shown as 1.5, while coin is shown as the raw count.
    binding.redValue.text = activity.getString(R.string.main_reward_red, red.formatCents())
    binding.coinValue.text = activity.getString(R.string.main_reward_coin, coin)
    binding.redIcon.isVisible = red > 0
    binding.redValue.isVisible = red > 0
    binding.coinIcon.isVisible = coin > 0
    binding.coinValue.isVisible = coin > 0
    val lp = FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER)
    if (anchor != null) {
        val at = IntArray(2).also { anchor.getLocationInWindow(it) }
        val base = IntArray(2).also { content.getLocationInWindow(it) }
        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // Converts the anchor's window position into content coordinates, e.g. anchor top 300,
        // content top 72 and height 40 give 268, the line just under the anchor.
        lp.topMargin = at[1] - base[1] + anchor.height
    }
    content.addView(binding.root, lp)
    // Fades from 2000 ms to 2300 ms, then removes the view.
    binding.root.animate().alpha(0f).setStartDelay(2000).setDuration(300)
        .withEndAction { binding.root.removeFromParent() }.start()
}
