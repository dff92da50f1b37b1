/*
 * Base for native ad cards. Inflation happens in this init block, which runs during construction
 * before any subclass property is initialised, so shouldDisplay and getLayoutId must not rely on
 * the subclass's own fields.
 */
package com.lorsalin.video.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.`fun`.ad.sdk.FunNativeAd2
import com.lorsalin.video.R

/**
 * A native ad card: subclasses give the layout, which is inflated at once when it should display.
 */
abstract class BaseLayoutView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        if (shouldDisplay()) {
            LayoutInflater.from(context).inflate(getLayoutId(), this, true)
        }
    }

    abstract fun shouldDisplay(): Boolean

    abstract fun getLayoutId(): Int

    /**
     * Fills the card with the ad; a click on it reaches the listener, when there is one.
     */
    fun bindNativeAd(ad: FunNativeAd2, sid: String, listener: AdBaseListener?): View {
        // When shouldDisplay was false nothing was inflated, so these lookups return null and the
        // safe calls leave the texts unset.
        findViewById<TextView>(R.id.adTitle)?.text = ad.title
        findViewById<TextView>(R.id.adDesc)?.text = ad.description
        setOnClickListener { listener?.onAdClicked(sid, "native", "", "click", "") }
        return this
    }
}
