/*
 * A full-screen dialog that shows a coin amount and its yuan estimate, with close, accept and
 * "more" buttons. Close and accept log an event and dismiss the dialog. The "more" button only
 * logs an event and hands the dialog to the caller's lambda, which decides what happens next.
 * While the dialog's task runs, TaskManager's dvgTaskData LiveData is turned into a flow and each
 * value goes to a collector that updates this binding.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.asFlow
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.databinding.DialogGetRewardBinding
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.utils.DialogTracker
import analytics.Analytics

class GetCoinRewardDialog(
    context: Context,
    amount:Long,
    moreClick:(GetCoinRewardDialog)-> Unit
) : BaseDialog(context) {

    init {
        val binding = DialogGetRewardBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        binding.close.setOnClickListener(::onCloseClick)
        binding.okBtn.setOnClickListener(::onOkClick)
        binding.moreBtn.startBreath()
        // The lambda is captured in the listener rather than stored as a field.
        binding.moreBtn.setOnClickListener { onMoreClick(moreClick, it) }

        launchTask {
            TaskManager.dvgTaskData.asFlow().collect(GetCoinRewardCollector(binding))
        }

        binding.value.text = "+${amount}"
        // The yuan line uses at least 100, so an amount of 30 is formatted as 100 while the value
        // line still shows +30.
        binding.yuan.text = "约${amount.coerceAtLeast(100L).formatWan()}元"

        window?.apply {
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }

        // DialogTracker is told once the window is actually shown, whereas the analytics event in
        // show() fires before super.show().
        setOnShowListener { DialogTracker.instance.onDialogShown() }
    }

    private fun onCloseClick(view: View) {
        Analytics.onEvent("get_cash_close_click")
        dismiss()
    }

    private fun onOkClick(view: View){
        Analytics.onEvent("get_cash_accept_click")
        dismiss()
    }

    /**
     * This does not dismiss the dialog, so the lambda must close it if needed.
     */
    private fun onMoreClick(moreClick:(GetCoinRewardDialog)-> Unit,view: View){
        Analytics.onEvent("get_cash_gold_click")
        moreClick(this)
    }


    override fun show() {
        Analytics.onEvent("get_cash_dialog_show")
        super.show()
    }


}
