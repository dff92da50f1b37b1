/*
 * A centred reward dialog that shows the red-bag and coin amounts just earned, plus a countdown
 * area that only appears when the caller asks for it. Both view bindings wrap the same inflated
 * root, so the countdown views live inside the cash-reward layout. While the dialog's task runs,
 * every CountDownHelper tick is passed to a collector that holds this dialog. Either button
 * dismisses the dialog, and show and the main button each log an analytics event.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.core.view.isVisible
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.CountDownHelper
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.databinding.LayoutCashRewardDialogBinding
import com.lorsalin.video.databinding.LayoutDialogCountDownBinding
import analytics.Analytics

class CurrentCircleRewardDialog(
    context: Context,
    redBag:Long,
    coinAmount: Long,
    showCountDown:Boolean
) : BaseDialog(context) {

    private val cashRewardBinding = LayoutCashRewardDialogBinding.inflate(LayoutInflater.from(context))
    /**
     * Binding to the root that is already inflated reuses those views instead of inflating a
     * second layout.
     */
    private val countDownBinding = LayoutDialogCountDownBinding.bind(cashRewardBinding.root)

    init {
        setContentView(cashRewardBinding.root)

        cashRewardBinding.close.setOnClickListener(::onCloseClick)
        cashRewardBinding.bothBtn.setOnClickListener(::onBothBtnClick)
        cashRewardBinding.redBagValue.text = "+$redBag"
        cashRewardBinding.coinValue.text = "+$coinAmount"
        // Amounts under 100 show a fixed 0.01, so 50 coins reads "≈¥0.01", and 100 or more goes
        // through formatWan.
        cashRewardBinding.moreTag.text = "≈¥${if (coinAmount < 100) 0.01 else coinAmount.formatWan()}"
        // The coin row appears only when AppPrefs reports a non-normal type.
        cashRewardBinding.coinGroup.isVisible = AppPrefs.isNotNormalType()

        arrayOf<View>(
            countDownBinding.countDown,
            countDownBinding.countDownTips,
            countDownBinding.nextTips
        ).forEach {
            it.isVisible = showCountDown
        }

        // The countdown view is reset and set to zero so it starts blank until the first tick
        // arrives.
        countDownBinding.countDown.reset()
        countDownBinding.countDown.setTime(0)

        window?.apply {
            // An empty ColorDrawable takes the place of the default window background, and the
            // width comes from BaseDialog's dialogWidth.
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        countDownBinding.apply {
            // Inside apply, a bare this would mean the binding, so the dialog is named with an
            // explicit label.
            launchTask {
                CountDownHelper.tickFlow.collect(CurrentCircleRewardCollector(this@CurrentCircleRewardDialog))
            }
        }


    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onBothBtnClick(view: View){
        Analytics.onEvent("po_get_done_dia_click")
        dismiss()
    }


    override fun show() {
        Analytics.onEvent("po_get_done_dia_show")
        super.show()
    }

}
