/*
 * Runs the startup gate: privacy consent, then a login check, then a timed progress bar with an
 * optional splash ad, ending by opening the main screen when launched from the launcher. Control
 * goes onCreate, checkPrivacy, onPrivacyAccept, checkLogin, startProgress, then loadAndShowAds,
 * either at once if the ad SDK is ready or when AdInitCompletedEvent arrives. mFinishJob and
 * mProgressJob hold the running timers, which the ad callbacks cancel or replace. mIsAdClicked and
 * mIsFromClickPause carry an ad click through onPause to onResume, and most exits go through
 * finishSelf.
 */
package com.lorsalin.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AdBaseListener
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.WeChatManager
import com.lorsalin.video.common.dpToPx
import com.lorsalin.video.databinding.ActivitySplashBinding
import com.lorsalin.video.dialog.ConfirmDialog
import com.lorsalin.video.dialog.PrivacyDialog
import com.lorsalin.video.flowbus.AdInitCompletedEvent
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.ui.viewmodel.UserManager
import ads.AdLoadCallback
import ads.AdRequestParams
import ads.AdStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import analytics.Analytics
import kotlin.math.roundToInt

class SplashActivity : BaseActivity() {
  private val mViewBinding: ActivitySplashBinding by lazy {
    ActivitySplashBinding.inflate(layoutInflater)
  }

  /**
   * Stays true unless the activity was opened through start(), which passes false; finishSelf
   * opens MainActivity only when this is true.
   */
  private var mIsFromLauncher: Boolean = true
  private var mFinishJob: Job? = null
  private var mProgressJob: Job? = null
  private var mIsAdClicked = false
  /**
   * Set in onPause after an ad click, so onAdClosed leaves finishing to onResume.
   */
  private var mIsFromClickPause = false

  companion object {
    private const val KEY_FROM_LAUNCHER = "from_launcher"

    @JvmStatic
    fun start(context: Context) {
      // Passing false means that when this splash ends it only closes and does not open
      // MainActivity again.
      context.startActivity(
        Intent(context, SplashActivity::class.java).putExtra(KEY_FROM_LAUNCHER, false)
      )
      if (context is Activity) {
        context.overridePendingTransition(0, 0)
      }
    }
  }

  override fun finish() {
    super.finish()
    overridePendingTransition(0, 0)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // If another activity already sits below this one in the task, the splash closes at once
    // without showing anything.
    if (!isTaskRoot) {
      this.finish()
      return
    }

    setContentView(mViewBinding.root)
    mIsFromLauncher = intent.getBooleanExtra(KEY_FROM_LAUNCHER, true)

    checkPrivacy()
  }

  private fun checkPrivacy() {

    val hadPrivacyAgreed = AppPrefs.isPrivacyUserAccepted()
    if (!hadPrivacyAgreed) {
      // The runnable runs only after consent; it saves the acceptance first, so later launches
      // take the else branch, and only then initializes the app.
      showPrivacyStep1(Runnable {
        AppPrefs.setPrivacyUserAccepted(true)
        AppInitializer.init(App.instance)
        onPrivacyAccept()
      })
    } else {
      onPrivacyAccept()
    }
  }

  override fun showInStatusBar(): Boolean {
    return true
  }

  /**
   * 用户同意隐私协议
   */
  private fun onPrivacyAccept() {
    // 上报
    Analytics.onEvent("splash_page_show")
    //报告微信安装信息
    if (WeChatManager.isInstalled()) {
      EventReporter.report("wx_app_installed")
    }
    // 启动闪屏埋点
    EventReporter.report("ac_splash_show")

    // If the ad SDK finishes initializing after startProgress, this observer starts the ad load;
    // it does nothing for logged-out users.
    FlowBus.observe(this, AdInitCompletedEvent) {
      if (UserManager.isLoggedIn()) {
        loadAndShowAds()
      }
    }
    checkLogin()
  }

  private fun checkLogin() {
    if (UserManager.isLoggedIn()) {
      startProgress()
    } else {
      // 未登录，跳转登录页面去
      WXLoginActivity.startWithUri(this, intent.data)
      // 关闭自己
      finish()
    }
  }

  private fun startProgress() {
    // 启动时长
    val launchDuration: Long
    // With ads enabled the fallback timer waits 5 seconds to leave room for an ad; otherwise it
    // waits 2 seconds.
    if (AppPrefs.isAdEnabled()) {
      launchDuration = 5000
    } else {
      launchDuration = 2000
    }

    // 启动完成任务
    mFinishJob = lifecycleScope.launch {
      // 到时后关闭启动页
      delay(launchDuration)
      finishSelf()
    }

    mViewBinding.progressBar.visibility = View.VISIBLE
    // 进度条加载任务
    mProgressJob = lifecycleScope.launch {
      flow {
        // For 2000 ms this emits 0, 50, … 2000, which is 41 values spaced 50 ms apart.
        for (i in 0..launchDuration step 50) {
          emit(i)
          delay(50)
        }
      }.onEach {
        // Maps elapsed milliseconds to a percentage, for example 1250 of 5000 gives 25.
        mViewBinding.progressBar.progress = (it * 100f / launchDuration).roundToInt()
      }.catch {
        // If the flow throws, the bar jumps to full.
        mViewBinding.progressBar.progress = 100
      }.collect()
    }

    // Covers the case where the SDK was already initialized before this screen; otherwise the
    // FlowBus observer above triggers the load.
    if (AdStatus.isAdSdkReady()) {
      loadAndShowAds()
    }
  }


  private fun loadAndShowAds() {
    if (!AppPrefs.isPrivacyUserAccepted()) return
    // With ads turned off, both timers are cancelled and the splash ends now instead of waiting
    // out its delay.
    if (!AppPrefs.isAdEnabled()) {
      // 如果广告已关闭，则直接跳过
      mProgressJob?.cancel()
      mFinishJob?.cancel()
      finishSelf()
      return
    }

    this.loadAndShowSplash()

    AdManager.refreshAd()

  }

  /**
   * 启动页广告加载
   */
  private fun loadAndShowSplash() {
    val displayMetrics = resources.displayMetrics
    // 创建广告请求参数AdRequestParam，其中包括广告位id、广告期望宽高
    val adParam = AdRequestParams.Builder().setSlotId(getString(R.string.csj_splash_id)).setWidth(displayMetrics.widthPixels.dpToPx().toInt())
      .setHeight(displayMetrics.heightPixels.dpToPx().toInt()).build()
    // 加载开屏广告
    AdManager.getAdManager()?.loadSplashAd(
      this, adParam,
      object : AdLoadCallback {
        override fun onAdLoaded(slotId: String) {
          // 开屏广告加载成功回调
          mFinishJob?.cancel()
          mProgressJob?.cancel()
          mFinishJob = lifecycleScope.launch {
            delay(2000)
            finishSelf()
          }
          showSplash()
        }

        // On a load failure only the finish timer is replaced, with a 3 second one; the progress
        // bar keeps running.
        override fun onError(slotId: String) {
          // 广告加载失败，延迟后关闭启动页
          mFinishJob?.cancel()
          mFinishJob = lifecycleScope.launch {
            delay(3000)
            finishSelf()
          }
        }
      })
  }

  private fun showSplash() {
    // 展示开屏广告，传入广告容器和广告位ID
    AdManager.getAdManager()?.showSplashAd(this, mViewBinding.adContainer, getString(R.string.csj_splash_id),
      object : AdBaseListener() {
        override fun onAdClosed(slotId: String) {
          super.onAdClosed(slotId)
          // After a click the user has left for the ad's target, so closing here is skipped and
          // onResume finishes instead.
          if (!mIsFromClickPause) {
            finishSelf()
          }
        }

        override fun onAdFailed(slotId: String) {
          super.onAdFailed(slotId)
          mFinishJob?.cancel()
          finishSelf()
        }

        override fun onAdClicked(
          slotId: String, adType: String, sourceType: String, eventType: String, materialType: String
        ) {
          super.onAdClicked(slotId, adType, sourceType, eventType, materialType)
          mIsAdClicked = true
        }

        override fun onAdCompleted(
          slotId: String, adType: String, sourceType: String, eventType: String, materialType: String
        ) {
          super.onAdCompleted(slotId, adType, sourceType, eventType, materialType)
          // Once the ad completes, the fallback timer is cancelled, so the screen ends through
          // onAdClosed or the click path.
          mFinishJob?.cancel()
        }
      })
  }

  /**
   * 处理Splash广告中切到后台情况(点击后注销页面)
   */
  override fun onPause() {
    super.onPause()
    // Only a pause that follows an ad click is recorded; other pauses leave the flags unchanged.
    if (mIsAdClicked) {
      mIsFromClickPause = true
      mIsAdClicked = false
    }
  }

  /**
   * 处理Splash广告中切回前台情况(后台返回则跳过开屏广告直接展示主界面)
   */
  override fun onResume() {
    super.onResume()
    // Returning from a clicked ad skips the rest of the splash.
    if (mIsFromClickPause) {
      finishSelf()
      mIsFromClickPause = false
    }
  }

  private fun finishSelf() {
    if (mIsFromLauncher) {
      MainActivity.launchWithData(this, intent.data)
    }
    finish()
  }

  override fun onDestroy() {
    // Releases the splash ad for the same slot id used to load and show it.
    AdManager.getAdManager()?.destroySplashAd(getString(R.string.csj_splash_id))
    super.onDestroy()
  }

  override fun onBackPressed() {
    // Back is disabled on the splash screen
  }

  private fun showPrivacyStep1(runnable: Runnable) {
    // Declining opens a confirmation dialog. Agreeing there shows this privacy dialog again, and
    // declining closes the app's splash.
    PrivacyDialog(this) { agreed: Boolean ->
      if (agreed) {
        runnable.run()
      } else {
        showPrivacyStep2(Runnable {
          showPrivacyStep1(runnable)
        })
      }
    }.show()
  }

  private fun showPrivacyStep2(runnable: Runnable) {
    ConfirmDialog(this) { agreed: Boolean ->
      if (agreed) {
        runnable.run()
      } else {
        finish()
      }
    }.show()
  }
}
