/*
 * Shows a full-window notice that a coin withdrawal has arrived, naming the payout channel and
 * logging show and click events. The view binding is local to init but is captured by the config
 * callback. That callback fills in a customer-service line and a copy button only when a non-empty
 * number comes back. The main button does not dismiss the dialog, so the caller's onBtnClick, run
 * with the dialog as its receiver, decides what happens next.
 */
package com.lorsalin.video.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import analytics.Analytics
import api.ApiClient
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.databinding.DialogWithdrawalCoinSuccessBinding
import com.lorsalin.video.utils.DialogTracker
import com.lorsalin.video.utils.SpanUtils

/**
 * 提现金币到账成功弹窗
 */
class WithdrawalCoinSuccessDialog(
    context: Context,
    payChannel: Int,
    onBtnClick: WithdrawalCoinSuccessDialog.() -> Unit,
) : BaseDialog(context) {

    /**
     * The show event is logged before super.show, so it is recorded even if showing the dialog
     * fails.
     */
    override fun show() {
        Analytics.onEvent("withdraw_succ_dialog_show")
        super.show()
    }

    init {
        val binding = DialogWithdrawalCoinSuccessBinding.inflate(LayoutInflater.from(context)).apply {
            root.also { setContentView(it) }
            close.setOnClickListener {
                Analytics.onEvent("withdraw_succ_dialog_close_click")
                dismiss()
            }
            btn.setOnClickListener {
                Analytics.onEvent("withdraw_succ_dialog_gold_click")
                onBtnClick()
            }
        }

        // A payChannel of 1 selects the alipay string, and any other value selects the wechat
        // string. Both text lines below use the chosen name.
        val withdrawalWay = context.getString(if (payChannel == 1) R.string.alipay else R.string.wechat)
        binding.desc.text = context.getString(R.string.to_received_gold, withdrawalWay)
        binding.withdrawalFinishTime.text = context.getString(R.string.usually_to_gold, withdrawalWay)
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            window.setGravity(Gravity.CENTER)
            window.setLayout(MATCH_PARENT, MATCH_PARENT)
        }
        // The tracker is notified when the window is actually shown, not when the dialog is built.
        setOnShowListener { DialogTracker.instance.onDialogShown() }

        // An empty result leaves serviceLayout and the copy button untouched.
        ApiClient.getInstance().fetchConfig(AppPrefs.getCustomerServiceType()) { customerServiceNumber ->
            if (customerServiceNumber.isNotEmpty()) {
                binding.wx.text = SpanUtils().append(context.getString(R.string.customer_service_tip)).append(customerServiceNumber).setForegroundColor(Color.parseColor("#EA5269")).setBold().setFontSize(16, true).create()
                binding.serviceLayout.visibility = VISIBLE
                binding.copy.setOnClickListener {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(ClipData.newPlainText(customerServiceNumber, customerServiceNumber))
                    // The toast is shown even when the clipboard service was unavailable.
                    R.string.custom_service_number_copy_success.showToastRes()
                }
            }
        }
    }
}
