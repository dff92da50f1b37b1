/*
 * Shows a notification prompt in one of two randomly chosen styles; tapping anywhere on its root
 * opens MainActivity if one exists, or SplashActivity otherwise, carrying the URI from
 * NotifyUriHolder. isStyleOne, drawn once per dialog, decides which layout group is visible, the
 * window placement and animation, the analytics event names, and whether onStart runs the
 * top-inset check. Style one sits at the bottom and ignores back presses and outside taps; style
 * two sits at the top and can be cancelled either way.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.lorsalin.video.App
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.SplashActivity
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.NotifyUriHolder
import com.lorsalin.video.common.dpToPx
import com.lorsalin.video.common.setClickListeners
import com.lorsalin.video.databinding.DialogNotifyBinding
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.utils.DialogTracker
import kotlin.random.Random
import analytics.Analytics

class NotifyDialog(context: Context) : BaseDialog(context) {

    private val binding = DialogNotifyBinding.inflate(layoutInflater)
    /**
     * Drawn once per instance with even odds, so repeated shows of the same dialog keep the same
     * style.
     */
    private val isStyleOne = Random.nextBoolean()

    init {
        setContentView(binding.root)

        binding.apply {
            // Both close buttons only dismiss, without sending the click events that the root tap
            // sends.
            setClickListeners(close, close2) { dismiss() }

            // style1 and style2 switch together off the same flag, so exactly one of them is
            // visible.
            style1.isVisible = isStyleOne
            style2.isGone = isStyleOne

            binding.root.setOnClickListener {
                Analytics.onEvent(if (isStyleOne) "notify_dialog_click" else "notify_top_click")
                EventReporter.report("out_notify_click")
                val intent = Intent(
                    context,
                    if (App.instance.mainActivity != null) MainActivity::class.java else SplashActivity::class.java
                )
                intent.data = NotifyUriHolder.getUri()
                context.startActivity(intent)
                dismiss()
            }

            Glide.with(context)
                .asGif()
                .load(R.drawable.bg_content_anim)
                .into(anim)

            window?.apply {
                if (isStyleOne) {
                    setLayout(
                        context.resources.displayMetrics.widthPixels - 32f.dpToPx().toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // The inset leaves 15 dp of transparent space under the bottom-aligned
                    // content; width is the screen minus 32 dp, e.g. 1080 px minus 96 px gives 984
                    // px if 32 dp converts to 96 px.
                    setBackgroundDrawable(InsetDrawable(ColorDrawable(), 0, 0, 0, 15f.dpToPx().toInt()))
                    setGravity(Gravity.BOTTOM)
                    setWindowAnimations(R.style.Theme_Animation)
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                } else {
                    // Style two is wider, losing only 10 dp from the screen width.
                    setLayout(
                        context.resources.displayMetrics.widthPixels - 10f.dpToPx().toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    setBackgroundDrawable(ColorDrawable())
                    setGravity(Gravity.TOP)
                    setWindowAnimations(R.style.Theme_Animation2)
                    setCanceledOnTouchOutside(true)
                    setCancelable(true)
                }
            }

            setOnShowListener {
                // Runs on every show, after the window is displayed, separately from the analytics
                // reported in show().
                DialogTracker.instance.onDialogShown()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only the top-aligned style two is checked; posting to the decor view delays the check
        // until the window has a position on screen.
        if (!isStyleOne) {
            window?.decorView?.apply {
                post {
                    adjustTopInset(this, this@NotifyDialog)
                }
            }
        }
    }

    override fun show() {
        super.show()
        Analytics.onEvent(if (isStyleOne) "notify_dialog_show" else "notify_top_show")
        // Both styles report the same out_notify_show event, while the Analytics name differs by
        // style.
        EventReporter.report("out_notify_show")
    }

    // Adds a top inset when the dialog window starts at the very top of the screen
    private fun adjustTopInset(view: View, dialog: NotifyDialog) {
        val windowTop = IntArray(2)
        view.getLocationOnScreen(windowTop)
        // Index 1 of getLocationOnScreen is the y coordinate; 0 means the window's top touches the
        // screen's top edge.
        val windowTopY = windowTop[1]
        if (windowTopY == 0) {
            // The 30 dp top inset replaces the plain background set in init, pushing the content
            // down while the window stays at the top.
            dialog.window?.setBackgroundDrawable(
                InsetDrawable(ColorDrawable(), 0, 30f.dpToPx().toInt(), 0, 0)
            )
        }
    }
}
