/*
 * Screen that shows the user's balance, a four-column grid of cash red-packet items and a
 * countdown to the next full hour. onCreate reads the launch extras, wires the app bar, the rule
 * dialog and the adapter, then calls initData. initData asks TaskManager for tasks and observes
 * rewardTaskData; each non-null task restarts the countdown and refills the adapter. Countdown
 * ticks also advance a broadcast carousel filled from the API. When the countdown finishes, tasks
 * are requested again, which starts the next cycle.
 */
package com.lorsalin.video.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.appbar.AppBarLayout
import com.lorsalin.video.App
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.SplashActivity
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.CountDownHelper
import com.lorsalin.video.common.updateBalance
import com.lorsalin.video.databinding.ActivityReceiveCashBinding
import com.lorsalin.video.dialog.TipDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.mainHandler
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.ui.adapter.CashRedAdapter
import com.lorsalin.video.ui.viewmodel.TaskManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import analytics.Analytics
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

@Route(path = "/app/dailyCash")
class ReceiveCashActivity : BaseActivity() {
    private val mBinding: ActivityReceiveCashBinding by lazy {
        ActivityReceiveCashBinding.inflate(layoutInflater)
    }
    /**
     * At most one countdown runs: countDown cancels this job before starting another, so repeated
     * task data does not stack timers.
     */
    private var mCountDownJob: Job? = null
    /**
     * Tick value at the last carousel advance, starting at 0.
     */
    private var mLastBroadcastTime: Long = 0
    private var mAdapter: CashRedAdapter? = null
    private var isFromOut = false
    private var appReward: AppReward? = null

    /**
     * Registered at construction with the activity as owner. Events that are not AppReward are
     * ignored. Touching mBinding here inflates the lazy binding.
     */
    init {
        FlowBus.observe(this, GotRedAndCoinEvent) {
            if (it !is AppReward) return@observe
            updateBalance(this, it.redAmount, it.coinAmount, mBinding.balance)
            mainHandler.postDelayed({
                AdManager.showInterstitial(this)
            }, 2000)
        }
    }

    companion object {
        const val FROM_OUT = "from_out"
        const val REWARD = "reward"

        @JvmStatic
        fun start(context: Context, fromOut: Boolean? = false, appReward: AppReward? = null) {
            val intent = Intent(context, ReceiveCashActivity::class.java)
            intent.putExtra(FROM_OUT, fromOut)
            intent.putExtra(REWARD, appReward)
            context.startActivity(intent)
        }
    }

    private fun countDown(millis: Long) {
        mCountDownJob?.cancel()
        // onFinish requests tasks again; the rewardTaskData observer then calls handleData, which
        // schedules the following countdown.
        mCountDownJob = CountDownHelper.startCountDown(this, millis, 1000, onTick = {
            mBinding.countDown.setTime(it)
            CountDownHelper.tickFlow.tryEmit(it)
            if (abs(it - mLastBroadcastTime) >= 3000) {
                mLastBroadcastTime = it
                mBinding.carouse.next()
            }
        }, onFinish = {
            TaskManager.requestTasks()
        })
    }

    private fun handleData(appTask: AppTask) {
        launchCountDown(appTask.time)
        mAdapter?.setData(appTask.cashRedItems)
    }

    private fun initData() {
        appReward?.let { updateBalance(this, it.redAmount, it.coinAmount, mBinding.balance) }
        // The request comes before observe; LiveData still hands the observer its latest value
        // once it attaches.
        TaskManager.requestTasks()
        TaskManager.rewardTaskData.observe(this) {
            if (it != null) handleData(it)
        }
        lifecycleScope.launch {
            // The carousel is made visible only for a non-null result, and null entries are
            // dropped before it is filled.
            val res = apiService().getBroadcastRewards().requestSimple()
            if (res != null) {
                mBinding.carouse.isVisible = true
                mBinding.carouse.setData(res.filterNotNull().toList())
            }
        }
    }

    // Counts down to the start of the next full hour after the given time
    private fun launchCountDown(time: Long) {
        val calendar = Calendar.getInstance()
        calendar.time = Date(time)
        // Example: time 10:25:30.500 becomes 11:25:30.500, then is truncated to 11:00:00.000,
        // giving remaining = 2,069,500 ms. A time of exactly 10:00:00.000 gives 3,600,000.
        calendar.add(Calendar.HOUR, 1)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val nextMillis = calendar.time.time
        val remaining = nextMillis - time
        // A non-positive remainder starts no countdown and leaves any running job in place.
        if (remaining > 0) {
            countDown(remaining)
        }
    }


    override fun onBackPressed() {
        // From an outside launch, back opens SplashActivity when no main activity instance is
        // held, otherwise MainActivity, and finishes in both cases.
        if (isFromOut) {
            if (App.instance.mainActivity == null) {
                startActivity(Intent(this, SplashActivity::class.java))
            } else {
                MainActivity.launch(this)
            }
            finish()
        } else super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, R.color.main_color)
        setContentView(mBinding.root)
        isFromOut = intent.getBooleanExtra(FROM_OUT, false)
        // Without the extra, appReward stays null and initData skips the initial balance update.
        intent.getSerializableExtra(REWARD)?.let { appReward = it as AppReward }
        Analytics.onEvent("point_re_p_show")
        mBinding.appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            if (abs(verticalOffset) < 10) {
                mBinding.balance.setBackgroundColor(Color.TRANSPARENT)
            } else mBinding.balance.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.main_color
                )
            )
        })
        mBinding.ruleEntry.setOnClickListener {
            Analytics.onEvent("point_re_rule_click")
            //规则
            TipDialog(
                this,
                getString(R.string.receive_rule),
                { it.dismiss() },
                {}).apply {
                setButtonContent(R.string.got_new_redpacket_ok, 0)
                reportAndShow("point_rule_dialog_show")
            }
        }
        mBinding.rewardRecycler.layoutManager = GridLayoutManager(this, 4)
        mAdapter = CashRedAdapter(this, locate = { realPosition, lastPosition ->
            if (lastPosition < 0) return@CashRedAdapter
            runCatching {
                val holder = mBinding.rewardRecycler.findViewHolderForAdapterPosition(realPosition)
                    ?: return@runCatching
                val next = mBinding.rewardRecycler.findViewHolderForAdapterPosition(lastPosition)
                    ?: return@runCatching
                val scrollY = next.itemView.top - holder.itemView.top
                mBinding.rewardRecycler.startNestedScroll(
                    ViewCompat.SCROLL_AXIS_VERTICAL,
                    ViewCompat.TYPE_NON_TOUCH
                )
                mBinding.rewardRecycler.smoothScrollBy(0, scrollY)
            }
        })
        mBinding.rewardRecycler.adapter = mAdapter
        initData()
    }
}
