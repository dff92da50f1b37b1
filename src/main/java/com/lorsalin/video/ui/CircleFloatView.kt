/*
 * Shows a floating progress ring that fills as CountDownManager ticks arrive and pays a red-bag
 * reward for each full ring. onTick adds elapsed time to the ring. The first maxCount-1 fills call
 * startRewardCircle, which claims a server reward and plays a one-shot animation. The last fill
 * calls showFullCircle, which loops an animation until onFullCircleClicked, from a tap or a
 * delayed focus check, claims the max reward and opens RewardDialog. The count, saved progress and
 * busy flag live in the companion object, so every instance shares them, and onShown and onHidden
 * add and remove the view as a tick listener.
 */
package com.lorsalin.video.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.airbnb.lottie.LottieDrawable
import com.lorsalin.video.CountDownManager
import com.lorsalin.video.R
import com.lorsalin.video.mainHandler
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.dpToPx
import com.lorsalin.video.common.removeFromParent
import com.lorsalin.video.common.showToast
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.common.startDialog
import com.lorsalin.video.databinding.LayoutVideoCircleBinding
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.utils.DialogTracker
import com.lorsalin.video.utils.LogUtils
import com.lorsalin.video.utils.SpanUtils
import floatview.BaseFloatView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 圈圈悬浮窗：监听进度，满了生成红包，点击红包弹出奖励
 */
class CircleFloatView(
    context: Context, private val startImmediately: Boolean = true,
    private var rewardCallback: ((AppReward?) -> Unit)? = null
) : BaseFloatView(context), CountDownManager.TickListener {
    /**
     * Static state outlives any single view, so a recreated float view resumes the same count and
     * progress; circleBusy makes onTick return early while a reward animation or the full-ring
     * state is pending.
     */
    companion object {
        //满圈个数
        private var circleCount = 0
        /**
         * Written only while the ring is still filling, so it holds the last partial or
         * just-completed value; onShown restores it.
         */
        private var savedProgress = 0f
        private var circleBusy = false
    }

    private val binding: LayoutVideoCircleBinding = LayoutVideoCircleBinding.inflate(LayoutInflater.from(context))
    // 引导提示相关
    private var guideText: TextView? = null
    private var guideImage: ImageView? = null


    /**
     * Replaced in init by one of two AppPrefs values; with 60000 and 1000 ms ticks the ring gains
     * about 0.0167 per tick.
     */
    private var durationMs = 3600L      // 单圈毫秒数
    private val fullCircleDelay = 5000L  // 满圈后多久自动打开奖励
    private val maxCount = 3      // 最大圈数
    /**
     * Posted only by showFullCircle with autoFinishDelay true, and removed on click, hide or a new
     * full ring so it cannot open the reward a second time.
     */
    private val focusCheckRunnable = Runnable {
        autoFinishIfFocused()
    }

    init {
        setContentView(binding.root)
        binding.progress.setProgressColor(Color.parseColor("#FFD890"))
        binding.progress.setStrokeWidth(3.0f.dpToPx().toInt())
        setOffsetY(5.0f.dpToPx().toInt())
        // Any focus change of the window drops the guide text and hand image, whatever state the
        // ring is in.
        val focusHandler = object : BaseFloatView.FocusHandler() {
            override fun onFocusChanged(params: WindowManager.LayoutParams?) {
                guideText?.removeFromParent()
                guideImage?.removeFromParent()
            }
        }
        focusHandler.attach(this)
        setFocusHandler(focusHandler)
        updateStatusText()
        binding.root.setOnClickListener { onCircleClicked(it) }
        // Runs after updateStatusText, which does not depend on the duration.
        durationMs = if (AppPrefs.shouldReport()) {
            AppPrefs.getOneCircle()
        } else {
            AppPrefs.getOneCircleNotIbu()
        }
    }

    private fun onCircleClicked(view: View) {
        // Only a ring in the full state (count 3 of 3) reacts to taps; earlier taps just show a
        // tip naming maxCount.
        if (circleCount >= maxCount) {
            // Cancels the pending auto-open so the reward request is not sent twice.
            mainHandler.removeCallbacks(focusCheckRunnable)
            LogUtils.d("onFullCircleClicked")
            onFullCircleClicked()
        } else {
            showToast(mContext.getString(R.string.circle_full_click_tip, maxCount))
        }
    }

    /**
     * 显示满圈动画（循环播放）
     * @param autoFinishDelay 手动触发完成超时
     */
    private fun showFullCircle(autoFinishDelay: Boolean) {
        // Stays true after this call; only a successful reward dialog clears it (or onHidden,
        // which skips it while full), so ticks stop advancing.
        circleBusy = true
        // Can go past maxCount when onShown calls this again for an already full ring;
        // updateStatusText clamps the shown value.
        circleCount++
        updateStatusText()
        showGuideOnce()
        binding.redBag.apply {
            imageAssetsFolder = "circle_full"
            setAnimation("circle_full.json")
            repeatCount = LottieDrawable.INFINITE
            playAnimation()
        }
        // Re-enables taps that onFullCircleClicked may have disabled.
        binding.root.isEnabled = true
        mainHandler.removeCallbacks(focusCheckRunnable)
        if (autoFinishDelay) {
            mainHandler.postDelayed(focusCheckRunnable, fullCircleDelay)
        }
    }

    private fun getCoroutineScope(): CoroutineScope {
        // lifecycleScope cancels the launched request when the activity is destroyed; the
        // MainScope fallback is not cancelled here.
        return if (mContext is FragmentActivity) {
            mContext.lifecycleScope
        } else {
            MainScope()
        }
    }

    private fun autoFinishIfFocused() {
        // Auto-opening needs an ad manager, the placement named by R.string.app_name2 enabled, and
        // an Activity context that has window focus; otherwise nothing happens and the user must
        // tap.
        val adFeature = AdManager.getAdManager()
        if (adFeature != null) {
            val placement = mContext.resources.getString(R.string.app_name2)
            if (adFeature.isAdPlacementEnabled(placement)) {
                if (mContext is Activity && mContext.hasWindowFocus()) {
                    onFullCircleClicked()
                }
            }
        }
    }

    /**
     * 开启自动上报红包
     */
    private fun startRewardCircle() {
        // Counted before the request returns, so onTick's check right after this call already sees
        // the new count.
        circleBusy = true
        circleCount++
        updateStatusText()

        var total = 0L
        // The server claim runs in parallel with the animation below; a null or non-positive
        // amount only hides the amount label.
        getCoroutineScope().launch {
            val reward =
                apiService().claimTaskReward(
                    mapOf<String, Any>(
                        "taskCode" to "VC0001", "rewardType" to 3
                    ).toJsonRequestBody()
                ).requestSimple()
            total = reward?.redAmount ?: 0L
            if (total > 0) {
                UserManager.addRedBag(total)
                binding.amount.text = "+$total"
                binding.amount.visibility = View.VISIBLE
                // The "+amount" label floats 27 dp up over one second, then is reset to its start
                // position and hidden.
                binding.amount.animate().translationY(-27f.dpToPx())
                    .setDuration(1000)
                    .withEndAction {
                        binding.amount.translationY = 0f
                        binding.amount.visibility = View.GONE
                    }
                    .start()
            } else {
                binding.amount.visibility = View.GONE
            }
        }
        binding.redBag.apply {
            imageAssetsFolder = "circle_reward"
            setAnimation("circle_reward.json")
            repeatCount = 0
            playAnimation()
            // Clears circleBusy and empties the ring only when the one-shot animation ends, so
            // ticks stay blocked until then.
            addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Each reward adds its own listener, so it goes once it has run.
                    binding.redBag.removeAnimatorListener(this)
                    binding.redBag.apply {
                        cancelAnimation()
                        setImageResource(R.drawable.mini_circle_red_bag)
                    }
                    circleBusy = false
                    binding.progress.setProgress(0f)
                }
            })
        }
        // Reported on every reward circle, not only when the full-ring dialog opens.
        DialogTracker.instance.onDialogShown()

    }

    private fun showGuideOnce() {
        // The flag is written at the end, so the guide appears only on the first full ring ever
        // shown with these prefs.
        val hasShownTips = AppPrefs.isSomethingDone("action_show_full_circle_guide")
        // 已经显示过就直接返回
        if (hasShownTips) return

        // 创建提示文本
        guideText = TextView(mContext).apply {
            text = SpanUtils()
                .append(mContext.getString(R.string.circle_full_guide_text1))
                .append(mContext.getString(R.string.circle_full_guide_text))
                .setForegroundColor(ContextCompat.getColor(mContext, R.color.md_theme_error))
                .create()
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            gravity = Gravity.CENTER
            // Padding and the bottom margin below are raw pixels, while the hand image offsets are
            // converted from dp.
            setPadding(15, 0, 15, 10)
            background = ContextCompat.getDrawable(mContext, R.drawable.mini_circle_text_bg)
        }
        binding.root.addView(
            guideText,
            ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // The text sits above the ring; the hand image overlaps it 35 dp in from its
                // top-left corner.
                bottomToTop = binding.progress.id
                startToStart = ConstraintSet.PARENT_ID
                bottomMargin = 9
            })

        // 创建图片
        guideImage = ImageView(mContext).apply {
            setImageResource(R.drawable.ic_showdow_top_hand)
        }
        binding.root.addView(
            guideImage,
            ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topToTop = binding.progress.id
                startToStart = binding.progress.id
                topMargin = 35f.dpToPx().toInt()
                marginStart = 35f.dpToPx().toInt()
            })
        // 确保图片在最顶层
        guideImage?.bringToFront()
        // 启动 Breath 效果
        guideImage?.startBreath()
        // Called after both children are added, since they change the float view's measured size.
        updateLayoutPosition()
        AppPrefs.putSomething("action_show_full_circle_guide")
    }

    private fun updateStatusText() {
        // For example, a count of 4 still reads "3/3".
        binding.status.text = "${circleCount.coerceAtMost(maxCount)}/$maxCount"
    }


    override fun onTick(tickMs: Long) {
        // Skipped while busy, so the guide text stays up during a full ring and progress does not
        // grow during a reward.
        if (circleBusy) return
        //收起引导
        guideText?.removeFromParent()
        // Filling and rewarding take separate ticks: the tick that reaches 1 only stores it, and
        // the next tick starts the reward.
        if (binding.progress.progress >= 1f) {
            //满圈
            if (circleCount < maxCount - 1) {
                startRewardCircle()
                // Compares after startRewardCircle has incremented, so the interstitial follows
                // the first reward circle (count 0 becomes 1).
                if (circleCount == (maxCount - 2)) {
                    (mContext as? Activity)?.let { AdManager.showInterstitial(it) }
                }
            } else {
                // With startImmediately false, no auto-open is scheduled and only a tap claims the
                // reward.
                showFullCircle(startImmediately)
            }
        } else {
            val progress = (binding.progress.progress + tickMs / durationMs.toFloat()).coerceAtMost(1.0f)
            savedProgress = progress
            binding.progress.setProgress(progress)
        }
    }

    override fun getHalfScreenHeight(): Int {
        // Half of the display height in pixels, whatever the window's own size.
        return mContext.resources.displayMetrics.heightPixels / 2
    }

    fun isFullCircle(): Boolean {
        return (circleCount >= maxCount)
    }

    /**
     * Public, so it can also be triggered from outside the view; it does not check isFullCircle
     * itself.
     */
    fun onFullCircleClicked() {
        guideText?.removeFromParent()
        guideImage?.removeFromParent() // 从父布局移除
        binding.redBag.cancelAnimation()
        binding.redBag.setImageResource(R.drawable.mini_circle_red_bag)
        // 禁用事件
        binding.root.isEnabled = false
        // A missing reward ad sends empty unit id and ecpm strings, and a null response becomes
        // MaxAppReward.empty(), so the dialog still opens.
        getCoroutineScope().launch {
            val data =
                apiService().claimMaxReward(
                    "VC0002",
                    AdManager.getRewardAd()?.unitId ?: "",
                    AdManager.getRewardAd()?.ecpm?.toInt()?.toString() ?: ""
                ).requestSimple() ?: MaxAppReward.empty()
            val redAmount = data.redAmount
            val onlyRedAmount = data.onlyRedAmount
            val coinAmount = data.coinAmount
            startDialog(mContext) { activity ->
                val dialog = RewardDialog(
                    activity, "VC0002", redAmount, onlyRedAmount, coinAmount
                ) { result ->
                    if (result.isSuccess) {
                        // 清空任务
                        TaskManager.clearDvrTasks()
                        // Only a successful result resets the cycle; on failure count and busy
                        // state stay, so the ring remains full and tappable.
                        circleCount = 0
                        // 更新状态并恢复进度
                        updateStatusText()
                        binding.progress.setProgress(0f)
                        if (mContext is FragmentActivity) {
                            mContext.lifecycleScope.launch {
                                // Delays releasing circleBusy until the activity is resumed, so
                                // ticks do not restart while another screen covers it.
                                mContext.withResumed {
                                    circleBusy = false
                                    rewardCallback?.invoke(result.getOrNull())
                                }
                            }
                        } else {
                            circleBusy = false
                            rewardCallback?.invoke(result.getOrNull())
                        }
                    }
                }
                // Tells the dialog to post its own reward event only when no callback will handle
                // the result.
                dialog.setPostRewardEvent(rewardCallback == null)
                dialog.showDialog()
            }
            // Runs once startDialog returns, not when the dialog closes.
            binding.root.isEnabled = true
        }
    }

    // 悬浮窗关闭时停止计时
    override fun onHidden() {
        mainHandler.removeCallbacks(focusCheckRunnable)
        // Without a listener, the ring freezes at its current progress.
        CountDownManager.listenerSets.remove(this)
        guideText?.removeFromParent() // 关闭时移除引导文字
        guideImage?.removeFromParent() // 关闭时移除图片
        // A full ring keeps circleBusy so it stays full; any other state releases it so ticking
        // resumes when shown.
        if (!isFullCircle()) {
            circleBusy = false
        }
    }

    // 悬浮窗重新出现时计时
    override fun onShown() {
        CountDownManager.listenerSets.add(this)
        if (isFullCircle()) {
            // Replays the looping full-ring animation without scheduling the auto-open.
            showFullCircle(false)
        } else if (savedProgress >= 1f) {
            // A saved full ring restarts at zero instead of being restored full, so the next tick
            // cannot start a reward from the saved value.
            savedProgress = 0f
        }
        binding.progress.setProgress(savedProgress)
        updateStatusText()
    }


}
