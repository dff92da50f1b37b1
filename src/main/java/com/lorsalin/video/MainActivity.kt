/*
 * Hosts the main screen: a bottom tab bar whose tabs swap fragments in one container, a balance
 * header, floating entrances and a sign-in pop above the tabs. onCreate builds the tabs, wires
 * observers, selects the video tab, then handles the launch intent and walks the permission
 * prompts. Once every permission flag is set, onPermissionGranted starts the API client and SDKs
 * and posts AppReadyEvent. Tab changes go through switchTab, which may first require login, then
 * switchFragment, which emits to three replaying shared flows. Collectors started in initData and
 * initEntrances combine those flows with manager LiveData and the ad result flow to drive the
 * visibility of the header pieces.
 */
package com.lorsalin.video

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import analytics.Analytics
import com.`fun`.openid.sdk.FunOpenIDSdk
import com.`fun`.report.sdk.FunReportSdk
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.BarrageHelper
import com.lorsalin.video.common.NotifyUriHolder
import com.lorsalin.video.common.createTip
import com.lorsalin.video.common.formatCents
import com.lorsalin.video.common.removeFromParent
import com.lorsalin.video.common.showReward
import com.lorsalin.video.common.showRewardWithBalance
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.common.showToastResGravity
import com.lorsalin.video.databinding.ActivityMainBinding
import com.lorsalin.video.dialog.CoinWithdrawalDialog
import com.lorsalin.video.dialog.InviteCodeDialog
import com.lorsalin.video.dialog.NewUserDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.flowbus.AdInitCompletedEvent
import com.lorsalin.video.flowbus.AppTypeChangedEvent
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.flowbus.TaskRedDotShowEvent
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestBody
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.ui.HomeFragment
import com.lorsalin.video.ui.InviteFriendActivity
import com.lorsalin.video.ui.ReceiveCashActivity
import com.lorsalin.video.ui.TaskFragment
import com.lorsalin.video.ui.WithdrawalFragment
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.utils.TimeUtils
import com.lorsalin.video.view.TabItemView
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import model.SignInfo
import api.ApiClient

class MainActivity : BaseActivity() {
    companion object {
        /**
         * Request code used by every permission prompt here; onRequestPermissionsResult re-runs
         * checkPermissions only for this code.
         */
        const val REQUEST_PERMISSION = 0x100
        /**
         * Tab keys serve as TabItemView tags and as fragment manager tags, so switchTab and
         * switchFragment find views and fragments by the same string.
         */
        const val TAB_VIDEO = "VIDEO"
        const val TAB_BROWSER = "BROWSER"
        const val TAB_TASK = "TASK"
        const val TAB_WITHDRAWAL = "WITHDRAWAL"
        const val TAB_NOVEL = "NOVEL"
        const val TAB_ANSWER = "ANSWER"
        const val TAB_WALK = "WALK"
        const val TAB_DRINK = "DRINK"

        /**
         * Java-callable alias for launchWithTab; a null context makes it a no-op.
         */
        @JvmStatic
        fun start(context: Context?, tab: String) {
            launchWithTab(context, tab)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is added for non-Activity contexts, because the platform requires
         * it to start an activity from outside a task.
         */
        fun launch(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * The uri reaches handleIntent, which opens the DVR0001 reward dialog when it equals the
         * one held by NotifyUriHolder.
         */
        fun launchWithData(context: Context, uri: Uri?) {
            val intent = Intent(context, MainActivity::class.java)
            intent.data = uri
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * handleIntent reads the tab from the KEY_TAB extra; a blank tab or one not present in
         * mTabs leaves the current selection.
         */
        fun launchWithTab(context: Context?, tab: String) {
            val ctx = context ?: return
            val intent = Intent(ctx, MainActivity::class.java)
            intent.putExtra(KEY_TAB, tab)
            if (ctx !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        }

        const val KEY_TAB = "switch_tab"
    }

    /**
     * Lazy because an activity has no usable inflater at construction time, while the init-block
     * lambdas already capture this property.
     */
    private val mBinding by lazy { ActivityMainBinding.inflate(layoutInflater) }
    /**
     * Filled by initTabs in display order. switchTab returns early while it is empty, and
     * showSignPop derives its guideline from its size.
     */
    private lateinit var mTabs: MutableList<TabItemView>
    /**
     * Set at the end of switchFragment; the sign pop click reads it so that it does not re-select
     * the task tab.
     */
    private var mCurrentTab = ""
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * finishes the activity.
     */
    private var mLastBackTime = 0L
    /**
     * The sign pop view currently added to the root, or null; showSignPop removes any previous pop
     * before adding a new one.
     */
    private var mSignPop: View? = null
    /**
     * After the user taps an in-progress pop, no further in-progress pop is shown for this
     * activity instance; the completed pop has its own flag.
     */
    private var mSignProgressPopEnable = true
    private var mSignCompletePopEnable = true
    /**
     * Replay 1 with DROP_OLDEST, so tryEmit never suspends or fails and late collectors get the
     * latest value. The value is true while the video or answer tab is shown.
     */
    private val mVideoShowFlow =
        MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)
    /**
     * True on the tabs that show the balance coin guide: video, answer, task, walk and drink.
     */
    private val mAmountShowFlow =
        MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)
    /**
     * Mirrors the barrage switch. initData combines it with mVideoShowFlow into one boolean for
     * VideoBarrageCollector.
     */
    private val mBarrageSwitchFlow =
        MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)

    /**
     * Per-instance flags for each permission group. checkPermissions sets them from stored prefs
     * or current grants, and it calls onPermissionGranted only once all four are true.
     */
    private var hasPhoneStatePermissionGranted = false
    private var hasExternalStoragePermissionGranted = false
    private var hasAccessLocationPermissionGranted = false
    private var hasWalkPermissionGranted = false

    /**
     * Observers are registered at construction with this activity as lifecycle owner, before
     * onCreate has inflated anything.
     */
    init {
        mTabs = ArrayList()
        // Only AppReward payloads are handled. The reward animates toward the balance header when
        // the header is visible and is shown on its own otherwise, and in both cases an
        // interstitial is scheduled 2000 ms later.
        FlowBus.observe(this, GotRedAndCoinEvent) {
            if (it is AppReward) {
                if (mBinding.balance.visibility == View.VISIBLE) {
                    showRewardWithBalance(this, it.coinAmount, it.redAmount, mBinding.balance)
                } else {
                    showReward(this, it.coinAmount, it.redAmount)
                }
                mainHandler.postDelayed({ AdManager.showInterstitial(this@MainActivity) }, 2000)
            }
        }
        FlowBus.observe(this, AdInitCompletedEvent) {
            AdManager.refreshAd()
        }
        // The payload is cast to Int, so a non-Int payload throws here.
        FlowBus.observe(this, TaskRedDotShowEvent) { count ->
            mTabs.firstOrNull { it.tag == TAB_TASK }?.setDot(count as Int)
        }
        // A non-String payload falls back to the video tab.
        FlowBus.observe(this, SwitchTabEvent) {
            val tab = it as? String ?: TAB_VIDEO
            switchTab(tab)
        }
        // Sticky, so the latest app type is delivered even if it was posted before this observer
        // registered.
        FlowBus.observe(this, AppTypeChangedEvent, sticky = true) {
            mBinding.balance.checkAppType()
            TaskManager.requestTasks()
            // Hides the time reward entry for non-normal app types until the initEntrances
            // collector next sees a distinct mVideoShowFlow value.
            if (AppPrefs.isNotNormalType()) {
                mBinding.timeReward.visibility = View.GONE
            }
        }
    }

    /**
     * The invite dialog is offered only when the nuop flag is accepted and invites are enabled.
     * The flag is reset either way, so each acceptance offers the dialog at most once.
     */
    private fun checkInviteNewUser() {
        if (AppPrefs.isNuopAccepted()) {
            if (AppConfig.inviteEnabled) {
                InviteCodeDialog(this) {
                    // The submission runs in the activity scope, and a null response gets the
                    // failure toast.
                    lifecycleScope.launch {
                        val body = mapOf("invitationCode" to it).toJsonRequestBody()
                        val resp = apiService().bindInvitationCode(body).requestBody()
                        (if (resp?.isSuccess == true) R.string.submit_invitation_code_success else R.string.submit_invitation_code_fail).showToastRes()
                    }
                }.showWithReport("bind_code_dia_show_b")
            }
        }
        AppPrefs.resetNuop()
    }

    /**
     * Walks phone state, then storage, then location in that fixed order. Each call requests at
     * most one group and then returns, and onRequestPermissionsResult calls back in to continue. A
     * group already recorded in AppPrefs is skipped without asking the system. Location is
     * requested only when AppPrefs.shouldReport() is true and is otherwise treated as granted.
     */
    private fun checkPermissions() {
        if (!hasPhoneStatePermissionGranted) {
            val readPhoneState = "READ_PHONE_STATE"
            if (AppPrefs.isPermissionAcquired(readPhoneState)) {
                hasPhoneStatePermissionGranted = true
            } else {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_PHONE_STATE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Shows an explanation banner alongside the system dialog; it is hidden once
                    // every flag is true.
                    mBinding.permissionApply.visibility = View.VISIBLE
                    mBinding.permissionApplyDesp.text = getString(R.string.access_device_info)
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        REQUEST_PERMISSION
                    )
                    return
                }
                hasPhoneStatePermissionGranted = true
            }
        }
        if (!hasExternalStoragePermissionGranted) {
            val externalStorage = "EXTERNAL_STORAGE"
            if (AppPrefs.isPermissionAcquired(externalStorage)) {
                hasExternalStoragePermissionGranted = true
            } else {
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    mBinding.permissionApply.visibility = View.VISIBLE
                    mBinding.permissionApplyDesp.text = getString(R.string.access_storage)
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), REQUEST_PERMISSION
                    )
                    return
                }
                hasExternalStoragePermissionGranted = true
            }
        }
        if (!hasAccessLocationPermissionGranted) {
            if (AppPrefs.shouldReport()) {
                val accessLocation = "ACCESS_LOCATION"
                if (AppPrefs.isPermissionAcquired(accessLocation)) {
                    hasAccessLocationPermissionGranted = true
                } else {
                    if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        mBinding.permissionApply.visibility = View.VISIBLE
                        mBinding.permissionApplyDesp.text = getString(R.string.access_location)
                        ActivityCompat.requestPermissions(
                            this, arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ), REQUEST_PERMISSION
                        )
                        return
                    }
                    hasAccessLocationPermissionGranted = true
                }
            } else {
                hasAccessLocationPermissionGranted = true
            }
        }
        // Nothing is requested for this group; its flag is set so the final check can pass.
        if (!hasWalkPermissionGranted) {
            hasWalkPermissionGranted = true
        }
        // Example: phone and storage are already recorded and shouldReport is false. All four
        // flags are then true on the first call, so the banner hides and onPermissionGranted runs
        // without any prompt.
        if (hasPhoneStatePermissionGranted && hasAccessLocationPermissionGranted && hasExternalStoragePermissionGranted && hasWalkPermissionGranted) {
            mBinding.permissionApply.visibility = View.GONE
            onPermissionGranted()
        }
    }

    /**
     * Equal weight with zero width lets all tabs share the bar width evenly. The tag is the tab
     * key that switchTab and the click listener match on.
     */
    private fun getTabView(tag: String, @StringRes dataSource: Int): TabItemView {
        val tabView = TabItemView(this)
        tabView.id = View.generateViewId()
        tabView.tag = tag
        tabView.setDataSource(dataSource)
        val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.weight = 1f
        tabView.layoutParams = lp
        tabView.setOnClickListener(mTabClick)
        return tabView
    }

    /**
     * Tapping the task tab also clicks the sign pop, if one exists, which runs its sign-in or
     * dismiss logic.
     */
    private val mTabClick = View.OnClickListener {
        val tag = it.tag as String
        switchTab(it, tag)
        if (tag == TAB_TASK) {
            mSignPop?.performClick()
        }
        EventReporter.report("tab_${tag}_click")
    }

    /**
     * Called from onCreate and onNewIntent. The tab switch happens before the reward check.
     */
    private fun handleIntent() {
        val tab = intent?.getStringExtra(KEY_TAB)
        if (!tab.isNullOrBlank()) {
            switchTab(tab)
        }
        if (intent?.data == NotifyUriHolder.getUri()) {
            showRewardDialog("DVR0001")
        }
    }

    /**
     * Registers observers and collectors, then refreshes the user and the tasks and resets the
     * daily coin cooldown when the day has changed.
     */
    private fun initData() {
        UserManager.newCheckCountLiveData.observe(this) { count ->
            if (count != null && count > 0) {
                NewUserDialog(this, count).show()
                // Clearing the value stops the dialog from showing again when the LiveData is
                // re-observed.
                UserManager.newCheckCountLiveData.value = null
            }
        }
        TaskManager.signInfo.observe(this) { info ->
            if (info == null) {
                return@observe
            }
            if (!info.hidden) {
                // && binds tighter than ||, so each completion state pairs with its own pop flag.
                // An in-progress sign shows a pop only while mSignProgressPopEnable is true, and a
                // completed sign only while mSignCompletePopEnable is true.
                if (!info.isCompleted() && mSignProgressPopEnable || info.isCompleted() && mSignCompletePopEnable) {
                    showSignPop(info)
                }
            } else {
                mSignPop?.removeFromParent()
                mSignPop = null
            }
        }
        // Both inputs must be true for the barrage collector to receive true. distinctUntilChanged
        // on each input keeps repeated tab switches from re-emitting the same value.
        lifecycleScope.launch {
            combine(
                mVideoShowFlow.distinctUntilChanged(),
                mBarrageSwitchFlow.distinctUntilChanged()
            ) { a, b -> a && b }.collect(VideoBarrageCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            // Outside the balance tabs the guide value becomes null, which hides the coin guide;
            // on those tabs it follows redItemMediatorLiveData.
            mAmountShowFlow.distinctUntilChanged().combine(
                UserManager.redItemMediatorLiveData.asFlow()
            ) { b, m -> if (b) m else null }.collect {
                mBinding.balance.binding.coinGuide.run {
                    visibility = if (it != null) View.VISIBLE else View.GONE
                    // With a null item the text is formatted with null, but the guide is hidden in
                    // that case.
                    text = getString(R.string.coin_guide_text, it?.amount?.formatCents())
                }
            }
        }
        createTip(getString(2131821021)).show(this)
        UserManager.refreshUser()
        TaskManager.requestTasks()
        // On the first open of a new day the coin cooldown is reset to 0. The open time is then
        // stored for the next comparison.
        if (!TimeUtils.isSameDay(
                AppPrefs.getSomethingLong("ACTION_OPEN_TIME"),
                System.currentTimeMillis()
            )
        ) {
            AppPrefs.putSomethingInt("action_get_coin_cool_down_time", 0)
        }
        AppPrefs.putSomethingLong("ACTION_OPEN_TIME", System.currentTimeMillis())
    }

    /**
     * Wires the floating entrances and starts collectors for the time reward, the barrage switch,
     * the amount display and ad results.
     */
    private fun initEntrances() {
        initVideoRed()
        mBinding.invite.setOnClickListener {
            Analytics.onEvent("invi_entry_click")
            if (UserManager.checkLogin(this)) {
                InviteFriendActivity.start(this)
            }
        }
        mBinding.timeReward.setOnClickListener {
            Analytics.onEvent("point_re_click")
            if (UserManager.checkLogin(this)) {
                ReceiveCashActivity.start(this)
            }
        }
        mBinding.answerEntrance.setOnClickListener {
            Analytics.onEvent("qa_entrance_click")
            switchTab(TAB_ANSWER)
        }
        mBinding.answerClose.setOnClickListener {
            Analytics.onEvent("qa_entrance_close_click")
            // A tag of false marks the answer entrance as closed. switchFragment keeps it hidden
            // from then on, because the tag stays on the view.
            mBinding.answerEntranceGroup.tag = false
            mBinding.answerEntranceGroup.visibility = View.GONE
        }
        // The time reward shows only on the video or answer tabs, and only for non-normal app
        // types; the barrage switch follows the same tabs.
        lifecycleScope.launch {
            mVideoShowFlow.distinctUntilChanged().collect {
                mBinding.timeReward.visibility =
                    if (it && AppPrefs.isNotNormalType()) View.VISIBLE else View.GONE
                mBinding.barrageSwitch.visibility = if (it) View.VISIBLE else View.GONE
            }
        }
        lifecycleScope.launch {
            mAmountShowFlow.distinctUntilChanged().collect(AmountShowCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            AdManager.getResultFlow().collect(AdResultCollector(this@MainActivity, this))
        }
    }

    /**
     * Rebuilds the bar from scratch. The branch picks the home tabs, and task and withdrawal are
     * then always appended. With the VIDEO branch there are four tabs in the order VIDEO, ANSWER,
     * TASK, WITHDRAWAL.
     */
    private fun initTabs() {
        mBinding.tabLayout.removeAllViews()
        mTabs.clear()
        // "VIDEO" is the home tab of this build
        if ("VIDEO" == TAB_BROWSER) {
            mTabs.add(getTabView(TAB_BROWSER, R.string.news))
            mTabs.add(getTabView(TAB_VIDEO, R.string.video))
            mTabs.add(getTabView(TAB_ANSWER, R.string.answer_activity))
        } else if ("VIDEO" == TAB_NOVEL) {
            mTabs.add(getTabView(TAB_NOVEL, R.string.news))
        } else if ("VIDEO" == TAB_WALK) {
            mTabs.add(getTabView(TAB_WALK, R.string.news))
            mTabs.add(getTabView(TAB_DRINK, R.string.drink_tab))
        } else {
            mTabs.add(getTabView(TAB_VIDEO, R.string.news))
            mTabs.add(getTabView(TAB_ANSWER, R.string.answer_activity))
        }
        mTabs.add(getTabView(TAB_TASK, R.string.task))
        mTabs.add(getTabView(TAB_WITHDRAWAL, R.string.withdrawal))
        mTabs.forEach(mBinding.tabLayout::addView)
    }

    /**
     * When disabled, no click listener or collector is set up at all.
     */
    private fun initVideoRed() {
        if (!AppConfig.videoRedEnabled) {
            return
        }
        mBinding.videoRed.setOnClickListener {
            Analytics.onEvent("video_get_red_click")
            showRewardDialog("DVR0001")
        }
        // Local flow that is true while TaskManager holds DVR task data.
        val videoRedExistFlow =
            MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)
        // The video red entry depends on three inputs being true: a video-type tab, the ad result
        // and existing task data. combine emits only after each source has emitted once, so
        // VideoRedCollector gets nothing until all three have values.
        lifecycleScope.launch {
            combine(
                mVideoShowFlow.distinctUntilChanged(),
                AdManager.getResultFlow().distinctUntilChanged(),
                videoRedExistFlow.distinctUntilChanged()
            ) { a, b, c -> a && b && c }.distinctUntilChanged()
                .collect(VideoRedCollector(this@MainActivity))
        }
        TaskManager.dvrTaskData.observe(this) {
            videoRedExistFlow.tryEmit(it != null)
        }
    }

    /**
     * Starts the API client and the report and OpenID SDKs, posts AppReadyEvent, then offers the
     * invite code dialog. It is reached from checkPermissions and from onRequestPermissionsResult.
     */
    private fun onPermissionGranted() {
        ApiClient.getInstance().start()
        FunReportSdk.b().l()
        FunOpenIDSdk.onRPSPermissionGranted()
        FlowBus.post(AppReadyEvent)
        FunReportSdk.b().a()
        checkInviteNewUser()
    }

    /**
     * Requires login. It claims the reward for the task code, passing the loaded reward ad's unit
     * id and its ecpm truncated to an integer string, for example 12.7 becomes "12". Empty strings
     * are sent when no ad is loaded. A null response becomes MaxAppReward.empty(), so the dialog
     * still shows, and a successful dialog result refreshes the tasks with false.
     */
    fun showRewardDialog(code: String) {
        if (!UserManager.checkLogin(this)) {
            return
        }
        lifecycleScope.launch {
            val resp = apiService().claimMaxReward(
                taskCode = code,
                adid = AdManager.getRewardAd()?.unitId ?: "",
                amount = AdManager.getRewardAd()?.ecpm?.toInt()?.toString() ?: ""
            ).requestSimple() ?: MaxAppReward.empty()
            RewardDialog(
                this@MainActivity, code, resp.redAmount, resp.onlyRedAmount,
                resp.coinAmount,
                resultCallback = {
                    if (it.isSuccess) {
                        TaskManager.requestTasks(false)
                    }
                }).show()
        }
    }

    /**
     * Builds a fresh TextView pop each time and replaces any earlier one, placing it above the tab
     * bar over the task tab.
     */
    private fun showSignPop(info: SignInfo) {
        mSignPop?.removeFromParent()
        val tv = TextView(this)
        val progressString = SpannableString(
            getString(
                R.string.sign_progress, info.progress, info.total
            )
        )
        // The red span starts at index 4 of the formatted text, and its end grows with the digit
        // counts of progress and total. For progress 3 of total 7 the end is 5 + 1 + 1 = 7.
        progressString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.contentRed)), 4, 5 +
                    info.progress.toString().length + info.total.toString().length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The span built above is used only for the in-progress text.
        tv.text = if (info.isCompleted()) getString(R.string.sign_complete) else progressString
        tv.setTextColor(Color.WHITE)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        tv.gravity = Gravity.CENTER
        tv.setBackgroundResource(R.drawable.pop_bg_sign_red)
        tv.setOnClickListener {
            if (mCurrentTab != TAB_TASK) {
                switchTab(TAB_TASK)
            }
            if (info.isCompleted()) {
                // Cleared before the request starts, so signInfo updates during the request do not
                // re-add the completed pop.
                mSignCompletePopEnable = false
                TaskManager.doTodaySign {
                    if (it) {
                        R.string.task_complete.showToastResGravity(Gravity.CENTER)
                        mSignPop?.removeFromParent()
                        mSignPop = null
                    } else {
                        R.string.sign_fail.showToastRes()
                    }
                }
            } else {
                // Tapping an in-progress pop only dismisses it, and the flag keeps it from
                // returning.
                mSignProgressPopEnable = false
                mSignPop?.removeFromParent()
                mSignPop = null
            }
        }
        // Puts the guideline at the centre of the second-to-last tab, which is always TASK because
        // task and withdrawal are appended last. With 4 tabs: 1 - 3/8 = 0.625, the middle of the
        // span from 0.5 to 0.75.
        mBinding.signGuide.setGuidelinePercent(1f - 3f / (mTabs.size * 2))
        val clParent = mBinding.root
        val lp = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Anchored above the tab bar and centred on the guideline by constraining both start and
        // end to it.
        lp.bottomToTop = mBinding.tabLayout.id
        lp.startToStart = mBinding.signGuide.id
        lp.endToEnd = mBinding.signGuide.id
        clParent.addView(tv, lp)
        mSignPop = tv
    }

    /**
     * Reuses the fragment found by the tab tag or creates one, and an unknown tab throws
     * IllegalArgumentException. The target is shown and capped at RESUMED, and all others are
     * hidden and capped at STARTED, so only the visible tab is resumed.
     */
    private fun switchFragment(tab: String) {
        setLightMode(tab == TAB_NOVEL)
        var needAdd = false
        var targetFragment = supportFragmentManager.findFragmentByTag(tab)
        val tx = supportFragmentManager.beginTransaction()
        if (targetFragment == null) {
            needAdd = true
            targetFragment = when (tab) {
                TAB_VIDEO -> navigate("/app/video") as Fragment
                TAB_BROWSER -> navigate("/browser/news") as Fragment
                TAB_TASK -> TaskFragment()
                TAB_WITHDRAWAL -> WithdrawalFragment()
                TAB_NOVEL -> navigate("/novel/home") as Fragment
                TAB_ANSWER -> navigate("/app/answer") as Fragment
                TAB_WALK -> navigate("/walk/walk") as Fragment
                TAB_DRINK -> navigate("/walk/drink") as Fragment
                else -> throw IllegalArgumentException()
            }
        } else if (targetFragment is HomeFragment) {
            // A home fragment that is already visible is refreshed, so tapping its tab again
            // reloads it.
            if (targetFragment.isVisible) {
                targetFragment.refresh()
            }
        }
        if (needAdd) {
            tx.add(R.id.fragContainer, targetFragment, tab)
        }
        supportFragmentManager.fragments.forEach {
            if (it == targetFragment) {
                tx.show(it)
                tx.setMaxLifecycle(it, Lifecycle.State.RESUMED)
                AdManager.refreshAd()
            } else {
                tx.hide(it)
                tx.setMaxLifecycle(it, Lifecycle.State.STARTED)
            }
        }
        // Committed synchronously, allowing state loss, so the switch also applies after
        // onSaveInstanceState and the flows below reflect the committed state.
        tx.commitNowAllowingStateLoss()
        mVideoShowFlow.tryEmit(tab == TAB_VIDEO || tab == TAB_ANSWER)
        mAmountShowFlow.tryEmit(tab in listOf(TAB_VIDEO, TAB_ANSWER, TAB_TASK, TAB_WALK, TAB_DRINK))
        // The answer entrance shows only on the video tab and only while it has not been closed.
        mBinding.answerEntranceGroup.let {
            it.visibility =
                if (tab == TAB_VIDEO && it.tag != false) View.VISIBLE else View.GONE
        }
        mCurrentTab = tab
    }

    /**
     * Finds the tab view with this tag. A tag not in mTabs is ignored, so TAB_BROWSER under the
     * VIDEO layout does nothing.
     */
    private fun switchTab(tab: String) {
        if (mTabs.isEmpty()) {
            return
        }
        for (tabView in mTabs) {
            if (tab == tabView.tag) {
                switchTab(tabView, tab)
                break
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The home fragment may consume the press first.
        val homeFrag = supportFragmentManager.findFragmentByTag(TAB_VIDEO) as? HomeFragment
        if (homeFrag != null && !homeFrag.canBackPress()) {
            return
        }
        // Example: the first press at t=0 shows the toast and stores 0. A press at t=1500 falls
        // through to super and finishes, while a press at t=2500 shows the toast again.
        if (System.currentTimeMillis() - mLastBackTime > 2000) {
            R.string.double_click_exit.showToastRes()
            mLastBackTime = System.currentTimeMillis()
            return
        }
        super.onBackPressed()
    }

    override fun showInStatusBar() = true

    /**
     * switchTab(TAB_VIDEO) runs after initTabs because switchTab returns early on an empty mTabs.
     * handleIntent runs after it, so a tab from the intent overrides the default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setNavigationBarColor(Color.BLACK)
        mBinding.balance.setBackVisibility(View.GONE)
        mBinding.balance.binding.redLayout.setOnClickListener {
            Analytics.onEvent(
                if (UserManager.isLoggedIn()) "video_red_click_l" else
                    "video_red_click_u"
            )
            switchTab(TAB_WITHDRAWAL)
        }
        mBinding.balance.binding.coinLayout.setOnClickListener {
            Analytics.onEvent(
                if (UserManager.isLoggedIn()) "video_gold_click_l" else
                    "video_gold_click_u"
            )
            // With coins, the withdrawal dialog is shown first, and its callback switches to the
            // withdrawal tab.
            if (UserManager.coins > 0) {
                CoinWithdrawalDialog(this, UserManager.coins) {
                    switchTab(TAB_WITHDRAWAL)
                }.show()
            } else {
                switchTab(TAB_WITHDRAWAL)
            }
        }
        // The listener is set before the saved state is restored, so restoring a checked state
        // fires it and seeds mBarrageSwitchFlow.
        mBinding.barrageSwitch.setOnCheckedChangeListener { _, checked ->
            mBarrageSwitchFlow.tryEmit(checked)
            AppPrefs.setBarrageEnabled(checked)
        }
        mBinding.barrageSwitch.isChecked = AppPrefs.isBarrageEnabled()
        EventReporter.report("ac_main_show")
        initTabs()
        initData()
        switchTab(TAB_VIDEO)
        initEntrances()
        handleIntent()
        checkPermissions()
    }

    /**
     * Ads are released and the barrage is stopped before the superclass teardown.
     */
    override fun onDestroy() {
        AdManager.release()
        EventReporter.report("ac_main_close")
        BarrageHelper.stop()
        super.onDestroy()
    }

    /**
     * setIntent comes first so that handleIntent reads the new extras and data instead of the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent()
    }

    /**
     * Each permission name in the result marks its group flag and stores it in AppPrefs, so later
     * launches skip that group. For REQUEST_PERMISSION, any flag still false continues the walk
     * through checkPermissions. Otherwise the banner is hidden and onPermissionGranted runs.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEach {
            if (it == Manifest.permission.READ_PHONE_STATE) {
                AppPrefs.setPermissionAcquired("READ_PHONE_STATE")
                hasPhoneStatePermissionGranted = true
            }
            if (it == Manifest.permission.WRITE_EXTERNAL_STORAGE || it == Manifest.permission.READ_EXTERNAL_STORAGE) {
                AppPrefs.setPermissionAcquired("EXTERNAL_STORAGE")
                hasExternalStoragePermissionGranted = true
            }
            if (it == Manifest.permission.ACCESS_FINE_LOCATION || it == Manifest.permission.ACCESS_COARSE_LOCATION) {
                AppPrefs.setPermissionAcquired("ACCESS_LOCATION")
                hasAccessLocationPermissionGranted = true
            }
            if (it == Manifest.permission.ACTIVITY_RECOGNITION || it == Manifest.permission.BODY_SENSORS) {
                AppPrefs.setPermissionAcquired("WALK_PERMISSION")
                hasWalkPermissionGranted = true
            }
        }
        if (requestCode == REQUEST_PERMISSION && (!hasPhoneStatePermissionGranted || !hasExternalStoragePermissionGranted || !hasAccessLocationPermissionGranted || !hasWalkPermissionGranted)) {
            checkPermissions()
        } else {
            mBinding.permissionApply.visibility = View.GONE
            onPermissionGranted()
        }
    }

    /**
     * Task and withdrawal require login. When the user is logged out, the login flow starts and
     * its callback retries by tag, and the selection stays unchanged until then.
     */
    private fun switchTab(tabView: View, tag: String) {
        if (!UserManager.isLoggedIn() && tag in listOf(TAB_TASK, TAB_WITHDRAWAL)) {
            UserManager.checkLogin(this) {
                switchTab(tag)
            }
            return
        }
        // Exactly the clicked view is selected, and every other tab is deselected.
        mTabs.forEach {
            if (tabView == it) {
                it.select()
            } else {
                it.deselect()
            }
        }
        switchFragment(tag)
    }
}
