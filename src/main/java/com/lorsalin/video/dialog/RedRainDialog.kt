/*
 * Plays a one-shot countdown animation in a centered dialog, 90% of the screen wide, and logs
 * analytics events for show, close and click. The callback is invoked with the dialog as its
 * receiver in two cases: when the countdown ends, and when the user taps nowGetRed. In both cases
 * the dialog is dismissed first. Close instead finishes the host Activity, when there is one, and
 * never invokes the callback.
 */
package com.lorsalin.video.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import analytics.Analytics
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogRedRainBinding

class RedRainDialog(context: Context, callback: (RedRainDialog.() -> Unit)?) : BaseDialog(context) {

    override fun show() {
        super.show()
        Analytics.onEvent("red_rain_dialog_show")
    }

    /**
     * This property is declared above the init block, so it is already inflated when init calls
     * setContentView.
     */
    private val binding = DialogRedRainBinding.inflate(layoutInflater)

    init {
        setContentView(binding.root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            // For example, a screen 1080 px wide gives a dialog 972 px wide.
            setLayout((context.resources.displayMetrics.widthPixels * 0.9f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        binding.animationView.apply {
            imageAssetsFolder = "red_rain"
            setAnimation("red_rain_count_down.json")
            // With no repeats, onAnimationEnd fires after a single play, which ends the countdown.
            repeatCount = 0
            playAnimation()
            addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    dismiss()
                    callback?.invoke(this@RedRainDialog)
                }
            })
        }


        binding.close.setOnClickListener {
            Analytics.onEvent("red_rain_dialog_close")
            // Finishing is skipped when the context is not an Activity, for example an application
            // context. The dialog is dismissed either way.
            if (context is Activity) {
                context.finish()
            }
            dismiss()
        }

        binding.nowGetRed.setOnClickListener {
            Analytics.onEvent("red_rain_dialog_click")
            dismiss()
            // Inside this SAM lambda, this still refers to the dialog, so the callback gets the
            // same receiver as in the animation path.
            callback?.invoke(this)
        }
    }
}
