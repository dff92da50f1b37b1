/*
 * A generic host activity reached through the ARouter path /app/pageContainer. ARouter injects the
 * pagePath extra into mPage. The fragment that navigate returns for that path is placed into
 * fragment_container, tagged with the path. While the activity's lifecycle is active, each
 * GotRedAndCoinEvent carrying an AppReward shows the reward amounts, and an interstitial ad
 * follows two seconds later.
 */
package com.lorsalin.video

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.showRewardWithBalance
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.FlowBus

@Route(path = "/app/pageContainer")
class PageContainer : BaseActivity() {
    @JvmField
    @Autowired(name = "pagePath")
    var mPage: String? = null

    override fun showInStatusBar(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to happen before mPage is read. Without it, mPage stays null and no
        // fragment is added.
        ARouter.getInstance().inject(this)
        setContentView(R.layout.activity_page_container)
        val page = mPage
        if (page != null) {
            val transaction = supportFragmentManager.beginTransaction()
            // navigate must return a Fragment for this path, because the cast fails on anything
            // else. The commit runs synchronously and tolerates state loss, so the fragment is
            // attached before onCreate returns.
            transaction.replace(R.id.fragment_container, navigate(page) as Fragment, page)
                .commitNowAllowingStateLoss()
        }

        FlowBus.observe(this, GotRedAndCoinEvent) {
            // Event payloads that are not an AppReward are ignored.
            if (it is AppReward) {
                val redAmount = it.redAmount
                val coinAmount = it.coinAmount
                showRewardWithBalance(
                    this, coinAmount, redAmount, findViewById(R.id.balance)
                )
                // The ad is posted on mainHandler with a delay of 2000 ms, which gives the reward
                // display time to show first.
                mainHandler.postDelayed({
                    AdManager.showInterstitial(
                        this
                    )
                }, 2000)
            }
        }
    }
}
