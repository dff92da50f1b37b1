/*
 * Builds a tab cell in code inside a FrameLayout: a small badge or count dot near the top, a bold
 * centered title and a bottom indicator line. The title takes its colors from a selector resource,
 * so select and deselect change its look through the view's selected state, while the selected
 * field keeps that state for setFullScreenTheme. setBadge and setDot share the same dot view,
 * resize it and record in hasBadge which mode was set last. select clears the dot only when the
 * badge mode was the last one set.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorsalin.video.R
import com.lorsalin.video.common.dpToPx

class TabItemView(context: Context) : FrameLayout(context) {

    /**
     * String resource id of the title; deselect re-applies it, so setDataSource must be called
     * with a valid id before deselect.
     */
    private var dataSource = 0
    private lateinit var indicator: View
    private lateinit var nameText: TextView
    private lateinit var dot: TextView

    // True after setBadge, false after setDot, null until either is called.
    private var hasBadge: Boolean? = null
    private var selected = false

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        setBackgroundColor(Color.TRANSPARENT)

        // Add the badge / count dot above the title.
        dot = TextView(context)
        dot.setTextColor(Color.WHITE)
        dot.gravity = Gravity.CENTER
        dot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f)
        dot.visibility = View.GONE
        dot.setBackgroundResource(R.drawable.notification_badge_new)

        var params: LayoutParams = LayoutParams(12f.dpToPx().toInt(), 12f.dpToPx().toInt())
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // With horizontal centering, the left margin shifts the dot 20 dp right of center, toward
        // the title's upper-right corner.
        params.leftMargin = 20f.dpToPx().toInt()
        params.topMargin = 5f.dpToPx().toInt()
        addView(dot, params)

        // Add the text name (the title) of the tab.
        nameText = TextView(context)
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        // FAKE_BOLD_TEXT_FLAG makes the title look bold by stroking the regular glyphs, without a
        // bold typeface.
        nameText.paintFlags = nameText.paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
        nameText.setTextColor(
            ContextCompat.getColorStateList(getContext(), R.color.color_selector_tab)
        )
        params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        addView(nameText, params)

        // Add the indicator line at the bottom of the tab.
        indicator = View(context)
        indicator.setBackgroundResource(R.drawable.top_line)
        params = LayoutParams(25f.dpToPx().toInt(), 4f.dpToPx().toInt())
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        addView(indicator, params)
    }

    fun select() {
        // ViewGroup.setSelected also passes the state to the children, so the title's color
        // selector switches to its selected color.
        setSelected(true)
        selected = true
        // A badge image is removed once the tab is selected, background included; a numeric dot
        // stays visible.
        if (hasBadge == true) {
            dot.text = ""
            dot.setBackgroundResource(0)
            dot.visibility = View.GONE
        }
    }

    fun deselect() {
        nameText.setText(dataSource)
        setSelected(false)
        selected = false
    }

    fun setBadge(resId: Int) {
        val lp = dot.layoutParams
        // Stretches the dot into a 28 x 7 dp strip for a badge image; setDot sets it back to a 12
        // x 12 dp circle.
        lp.width = 28f.dpToPx().toInt()
        lp.height = 7f.dpToPx().toInt()
        dot.text = ""
        dot.setBackgroundResource(resId)
        dot.visibility = View.VISIBLE
        hasBadge = true
    }

    fun setDataSource(dataSource: Int) {
        this.dataSource = dataSource
        nameText.setText(dataSource)
    }

    fun setDot(num: Int) {
        val lp = dot.layoutParams
        lp.width = 12f.dpToPx().toInt()
        lp.height = 12f.dpToPx().toInt()
        dot.setBackgroundResource(R.drawable.notification_badge_new)
        // For example, num 5 shows "5", num 1 shows an empty dot, and 0 or a negative number hides
        // the dot.
        if (num > 1) {
            dot.text = num.toString()
            dot.visibility = View.VISIBLE
        } else if (num == 1) {
            dot.text = ""
            dot.visibility = View.VISIBLE
        } else {
            dot.text = ""
            dot.visibility = View.GONE
        }
        hasBadge = false
    }

    fun setFullScreenTheme(isFullScreen: Boolean) {
        if (isFullScreen) {
            nameText.setTextColor(Color.WHITE)
            // In full-screen mode the title is plain white and shows selection only through alpha:
            // 1 when selected, 0.5 otherwise.
            if (selected) nameText.alpha = 1f
            else nameText.alpha = 0.5f
        } else {
            nameText.setTextColor(
                ContextCompat.getColorStateList(getContext(), R.color.color_selector_tab)
            )
            // Leaving full screen restores the selector colors and full alpha whatever the
            // selection state.
            setBackgroundColor(Color.TRANSPARENT)
            nameText.alpha = 1f
        }
    }
}
