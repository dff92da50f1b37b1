/*
 * Shows a full-screen reward dialog that offers a red-bag amount, optionally with coins, and
 * claims it from the server in one of two ways: after a rewarded video, or directly for a smaller
 * red-bag-only amount. The chainable setters adjust round, texts, tracking and event posting
 * before show(), while the init block wires every button when the dialog is constructed. The main
 * button plays a video through AdManager. When the ad finishes, red and coin claims run in
 * MainScope coroutines, then UserManager, EventReporter, FlowBus and resultCallback are updated. A
 * click counter stored in AppPrefs turns red-only clicks into a full claim once it passes three.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import analytics.Analytics
import com.`fun`.ad.sdk.FunNativeAd2
import com.lorsalin.video.App
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.RewardAdHandler
import com.lorsalin.video.common.ToastUtils
import com.lorsalin.video.common.getCoinReward
import com.lorsalin.video.common.isDoubleClick
import com.lorsalin.video.common.showToastResGravity
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.databinding.DialogRewardBinding
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.utils.DialogTracker
import com.lorsalin.video.view.CustomLayoutView
import reward.RewardResult
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * redAmount is displayed and sent as baseAmount with the video claim, and onlyRedAmount is what
 * the red-only button claims. coinAmount is only displayed; the coins actually credited come from
 * the coin claim's result.
 */
class RewardDialog(
        context: Context,
        private val taskCode: String,
        private val redAmount: Long, //红包值
        private val onlyRedAmount: Long,
        private val coinAmount: Long,//金币值
        private val resultCallback: ((Result<AppReward>) -> Unit)?) : BaseDialog(context) {

    private val binding = DialogRewardBinding.inflate(LayoutInflater.from(context))

    /**
     * Sent as "round" with every claim; it stays 0 unless setRound is called before a click.
     */
    private var round = 0
    /**
     * Set only by the red-only handler when it forwards to the main button. It suppresses the main
     * button's click analytics, and a successful claim clears it.
     */
    private var autoClaim = false
    private var onAdShown: (() -> Unit)? = null
    private var trackingParam: Any? = null
    /**
     * When false, neither claim path posts GotRedAndCoinEvent, but resultCallback still fires.
     */
    private var postRewardEvent = true
    /**
     * Coroutines run on the main dispatcher, so UserManager updates, toasts and callbacks happen
     * on the main thread.
     */
    private val scope = MainScope()

    init {
        setContentView(binding.root)
        binding.redBagValue.text = "+$redAmount"
        binding.coinValue.text = "+$coinAmount"
        binding.coinTip.isVisible = true
        binding.onlyRedBag.isVisible = true
        // Sets the layout for the two-reward mode: coin row, coin tip and red-only link are shown,
        // and the main button claims both. Otherwise only red-bag text is visible.
        if (AppPrefs.isNotNormalType()) {
            binding.coinGroup.isVisible = true
            binding.mainBtn.setText(R.string.dialog_button_claim_both)
            binding.coinTip.isVisible = true
            binding.onlyRedBag.isVisible = true
        } else {
            binding.coinGroup.isGone = true
            binding.mainBtn.setText(R.string.dialog_btn_claim_red)
            binding.coinTip.isGone = true
            binding.onlyRedBag.isGone = true
        }
        binding.onlyRedBag.text = context.getString(R.string.dialog_btn2_claim_red, onlyRedAmount)
        binding.onlyRedBag.paintFlags = Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        // Colors characters 0–1 and 6–7 of the tip string red; INCLUSIVE_INCLUSIVE extends the
        // color to text inserted at either edge of those ranges.
        val span = SpannableString(context.getString(R.string.dialog_tip_get_reward))
        span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorRed)),
                0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorRed)),
                6, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        binding.coinTip.text = span

        binding.mainBtn.startBreath()
        binding.mainBtn.setOnClickListener {
            // Drops rapid repeat taps so one tap cannot start two videos.
            if (it.isDoubleClick()) {
                return@setOnClickListener
            }
            // A forwarded click from the red-only link is not counted as a main-button click in
            // analytics.
            if (!autoClaim) {
                when (taskCode) {
                    "DVQ0001" -> {
                        Analytics.onEvent("qa_reward_dialog_click_all")
                    }
                    "VC0002" -> {
                        Analytics.onEvent("circle_red_dialog_click_all")
                    }
                    "DVR0001" -> {
                        Analytics.onEvent("circle_red_dialog_click_all")
                    }
                    "DVT0001" -> {
                        // For this task the event depends on whether the app is in the background.
                        // In the foreground, trackingParam is appended, so a param of 5 gives
                        // "po_reward_now_click_5".
                        if (App.instance.isBackground()) {
                            Analytics.onEvent("get_reward_dialog_click_out")
                        } else {
                            Analytics.onEvent("po_reward_now_click_$trackingParam")
                        }
                    }
                    else -> Analytics.onEvent("get_reward_dialog_all")
                }
            }
            // The video is shown only for a FragmentActivity context; otherwise the tap does
            // nothing and no callback fires.
            if (context is FragmentActivity) {
                AdManager.showRewardVideo(context, object : RewardAdHandler() {
                    override fun onAdShow(sid: String) {
                        super.onAdShow(sid)
                        onAdShown?.invoke()
                    }

                    override fun needsReward(): Boolean {
                        return false
                    }

                    override fun onAdFinished() {
                        super.onAdFinished()
                        // The dialog is dismissed right after this launch without waiting. The
                        // claim keeps running in scope and reports through resultCallback.
                        this@RewardDialog.scope.launch {
                            // The red claim starts first and runs alongside the coin claim below.
                            // rewardType 3 with baseAmount marks it as the video-backed red claim.
                            val deferred = async {
                                apiService().claimTaskReward(mapOf(
                                        "taskCode" to taskCode,
                                        "rewardType" to 3,
                                        "adid" to getReport().adId,
                                        "baseAmount" to redAmount,
                                        "tid" to getReport().tid,
                                        "round" to round).toJsonRequestBody()).requestSimple()
                            }
                            var coinReward: RewardResult? = null
                            // The coin claim is made only when the ad handler reports
                            // isRewarded(); otherwise coinReward stays null and the coin total is
                            // 0.
                            if (isRewarded()) {
                                coinReward = async {
                                    getCoinReward(getReport().apply {
                                        this.taskCode = this@RewardDialog.taskCode
                                        this.rewardType = 4
                                        this.baseAmount = redAmount
                                        this.round = this@RewardDialog.round
                                    }, context)
                                }.await()
                            }
                            val reward = deferred.await()
                            val redBag = reward?.redAmount ?: 0L
                            // Failure only when both claims came back empty. With red 50 and coin
                            // null the result is AppReward(50, 0); with red null and coin 30 it is
                            // AppReward(0, 30).
                            if (coinReward == null && reward == null) {
                                resultCallback?.invoke(Result.failure(IOException("no_reward")))
                                R.string.dialog_err_get_reward_failed.showToastResGravity()
                                return@launch
                            }
                            val coin = coinReward?.coinAmount ?: 0L
                            // Coin counters are reported even when the coin amount is 0.
                            EventReporter.reportCoinEarned(coin)
                            EventReporter.reportCoinEarnedAd(coin)
                            EventReporter.reportCoinEarnedTotal(coin)
                            UserManager.addRedBag(redBag)
                            UserManager.addCoins(coin)
                            if (postRewardEvent) {
                                FlowBus.post(GotRedAndCoinEvent, AppReward(redBag, coin))
                            }
                            // A successful forwarded claim resets the persisted red-only counter,
                            // so the next three red-only clicks claim normally again.
                            if (autoClaim) {
                                autoClaim = false
                                AppPrefs.putSomethingInt("action_only_red_click_count", 0)
                            }
                            when (taskCode) {
                                "DVQ0001" -> {
                                    Analytics.onEvent("qa_reward_receive_succ")
                                }
                                "VC0002" -> {
                                    Analytics.onEvent("circle_red_all_get_success")
                                }
                                "DVR0001" -> {
                                    Analytics.onEvent("circle_red_all_get_success")
                                }
                            }
                            resultCallback?.invoke(Result.success(AppReward(redBag, coin)))
                        }
                        dismiss()
                    }

                    // A missing or failed video ends the dialog with a "no_ad" failure and no
                    // claim.
                    override fun onAdFailed(sid: String) {
                        super.onAdFailed(sid)
                        resultCallback?.invoke(Result.failure(IOException("no_ad")))
                        dismiss()
                        R.string.dialog_err_ad_failed.showToastResGravity()
                    }
                })
            }
        }
        binding.close.setOnClickListener {
            if (taskCode == "DVT0001") {
                if (App.instance.isBackground()) {
                    Analytics.onEvent("get_reward_dialog_close_out")
                } else {
                    Analytics.onEvent("po_reward_close_click")
                }
            }
            // Closing reports a "close" failure so callers can tell it apart from "no_ad" and
            // "no_reward".
            resultCallback?.invoke(Result.failure(IOException("close")))
            dismiss()
        }
        binding.onlyRedBag.setOnClickListener {
            if (it.isDoubleClick()) {
                return@setOnClickListener
            }
            when (taskCode) {
                "DVQ0001" -> {
                    Analytics.onEvent("qa_reward_dialog_click_only")
                }
                "VC0002" -> {
                    Analytics.onEvent("circle_red_dialog_click_only")
                }
                "DVR0001" -> {
                    Analytics.onEvent("circle_red_dialog_click_only")
                }
                else -> Analytics.onEvent("get_reward_dialog_only")
            }
            // The counter persists across dialogs. Stored 0 becomes 1 and claims red only; stored
            // 3 becomes 4, which passes the limit and forwards to the main button.
            val count = AppPrefs.getSomethingInt("action_only_red_click_count") + 1
            AppPrefs.putSomethingInt("action_only_red_click_count", count)
            // after more than three "red bag only" clicks, claim everything instead
            if (count > 3) {
                autoClaim = true
                binding.mainBtn.performClick()
                return@setOnClickListener
            }
            // Disabled for the request so a second tap cannot claim twice; the dialog is dismissed
            // either way, so it is never re-enabled.
            it.isEnabled = false
            scope.launch {
                // No ad is involved, so there is no adid or tid, and onlyRedAmount goes as
                // "amount" rather than "baseAmount".
                val reward = apiService().claimTaskReward(mapOf(
                        "taskCode" to taskCode,
                        "rewardType" to 3,
                        "amount" to onlyRedAmount,
                        "round" to round).toJsonRequestBody()).requestSimple()
                // On success the server's AppReward is passed on unchanged, coins included; only
                // its red amount is credited to UserManager.
                if (reward != null) {
                    UserManager.addRedBag(reward.redAmount)
                    if (postRewardEvent) {
                        FlowBus.post(GotRedAndCoinEvent, reward)
                    }
                    resultCallback?.invoke(Result.success(reward))
                } else {
                    resultCallback?.invoke(Result.failure(IOException()))
                    R.string.dialog_err_get_reward_failed.showToastResGravity()
                }
                dismiss()
            }
        }

        // Back presses and outside taps do not dismiss the dialog, so it ends only through the
        // close button or a claim outcome.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        window?.apply {
            // A default ColorDrawable is transparent, and the window fills the screen so the
            // layout draws its own backdrop.
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // DialogTracker is told each time the dialog becomes visible.
        setOnShowListener { DialogTracker.instance.onDialogShown() }

        // load native ad
        val sid = context.getString(R.string.native_sid)
        // The native ad loads asynchronously; the card stays as the layout defines it until the
        // loader delivers an ad.
        ToastUtils.nativeAdLoader(sid).load(context) {
            showNativeAd(context, sid, it)
        }
    }

    /**
     * Passing null hides the description instead of leaving stale text.
     */
    fun setDesc(@StringRes value: Int?): RewardDialog {
        if (value != null) {
            binding.desc.setText(value)
            binding.desc.isVisible = true
        } else {
            binding.desc.isGone = true
        }
        return this
    }

    fun setTitleRes(@StringRes value: Int): RewardDialog {
        binding.title.setText(value)
        return this
    }

    fun setRound(round: Int): RewardDialog {
        this.round = round
        return this
    }

    fun setOnAdShown(handler: (() -> Unit)?): RewardDialog {
        this.onAdShown = handler
        return this
    }

    /**
     * Always hides the red-only link. The coin tip shows only when showYellowTips is exactly true,
     * so null hides it like false; with no value the button reads as a red-bag claim.
     */
    fun setMainButton(@StringRes value: Int? = null, showYellowTips: Boolean? = false): RewardDialog {
        binding.mainBtn.setText(value ?: R.string.dialog_btn_claim_red)
        binding.coinTip.isVisible = showYellowTips == true
        binding.onlyRedBag.isGone = true
        return this
    }

    /**
     * Used only to build the foreground click event name for task DVT0001.
     */
    fun setTrackingParam(param: Any): RewardDialog {
        trackingParam = param
        return this
    }

    fun setPostRewardEvent(enabled: Boolean): RewardDialog {
        postRewardEvent = enabled
        return this
    }

    /**
     * Clears the card before adding the new ad view so only one ad is ever attached; the ad's own
     * close button removes the card.
     */
    private fun showNativeAd(context: Context, sid: String, ad: FunNativeAd2) {
        binding.cardView.isVisible = true
        val adView = CustomLayoutView(context)
        adView.findViewById<View>(R.id.btnClose).setOnClickListener { hideAdCard(it) }
        binding.cardView.removeAllViews()
        binding.cardView.addView(adView.bindNativeAd(ad, sid, null))
    }

    /**
     * Removes the ad view and collapses the card; the view argument is not used.
     */
    private fun hideAdCard(view: View) {
        binding.cardView.removeAllViews()
        binding.cardView.isGone = true
    }

    /**
     * The show event is sent after super.show(), once per call; DVT0001 splits its event by
     * background state like the click handler.
     */
    override fun show() {
        super.show()
        when (taskCode) {
            "DVQ0001" -> {
                Analytics.onEvent("qa_reward_dialog_show")
            }
            "VC0002" -> {
                Analytics.onEvent("circle_red_dialog_show")
            }
            "DVR0001" -> {
                Analytics.onEvent("circle_red_dialog_show")
            }
            "DVT0001" -> {
                if (App.instance.isBackground()) {
                    Analytics.onEvent("get_reward_dialog_show_out")
                } else {
                    Analytics.onEvent("po_reward_dialog_show")
                }
            }
            else -> Analytics.onEvent("get_reward_dialog_show")
        }
    }
}
