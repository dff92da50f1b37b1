/*
 * Keeps the selected amount, coin mode, pay channel and last known Alipay account, and builds the
 * withdrawal request from them. onViewCreated wires the controls and picks the channel from the
 * stored payment config, and onShow reloads offers and balances. Tapping an amount rewrites the
 * submit text, and submit goes out directly or, for channel 1, through the account dialog.
 */
package com.lorsalin.video.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.common.formatCents
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.FragmentWithdrawalBinding
import com.lorsalin.video.dialog.AliPayAccountDialog
import com.lorsalin.video.dialog.WithdrawalCoinSuccessDialog
import com.lorsalin.video.dialog.WithdrawalSuccessDialog
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestBody
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.ui.adapter.AmountAdapter
import com.lorsalin.video.ui.viewmodel.UserManager
import kotlinx.coroutines.launch
import org.json.JSONObject
import withdrawal.WithdrawalItem

/**
 * The withdrawal tab: the balances, the amounts the backend offers, the channel from the payment
 * config, and the submit. Red packets are paid out from the red balance; in coin mode the same
 * amount is paid from coins (10000 coins a yuan).
 */
class WithdrawalFragment : BaseFragment() {

    /**
     * Inflated once per fragment instance, so onCreateView hands back the same root every time.
     */
    private val mBinding by lazy { FragmentWithdrawalBinding.inflate(layoutInflater) }

    /**
     * The adapter's selection callback stores the chosen item and rewrites the button and tip.
     */
    private val mAdapter by lazy { AmountAdapter(requireContext()) {
        mSelected = it
        updateSubmit()
    } }

    private var mSelected: WithdrawalItem? = null
    private var mCoinMode = false
    /**
     * 0 is WeChat and 1 is Alipay, matching the click handlers and the payChannel sent in the
     * body.
     */
    private var mPayChannel = 0
    /**
     * Holds the account and name from the last load or the last confirmed dialog; null means no
     * account is known.
     */
    private var mAliPayAccount: Pair<String, String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        mBinding.recyclerView.adapter = mAdapter
        mBinding.setting.setOnClickListener { SettingActivity.start(requireContext()) }
        mBinding.redMode.setOnClickListener { setCoinMode(false) }
        mBinding.coinMode.setOnClickListener { setCoinMode(true) }
        mBinding.wechat.setOnClickListener { selectChannel(0) }
        mBinding.alipay.setOnClickListener { selectChannel(1) }
        mBinding.submit.setOnClickListener { onSubmitClick() }

        val config = AppPrefs.getPaymentConfig()
        mBinding.wechat.isVisible = config.wechat
        mBinding.alipay.isVisible = config.alipay
        // Alipay is chosen when shown and either marked default or the only one shown; both shown
        // with default 0 gives WeChat, and WeChat hidden gives Alipay.
        selectChannel(if (config.alipay && (config.defaultChannel == 1 || !config.wechat)) 1 else 0)
        setCoinMode(false)

        UserManager.redBagLiveData.observe(viewLifecycleOwner) {
            mBinding.redBalance.text = (it ?: 0L).formatCents()
            // Either balance change refreshes the amount list, and a null value shows as 0.
            mAdapter.refresh()
        }
        UserManager.coinLiveData.observe(viewLifecycleOwner) {
            val coins = it ?: 0L
            mBinding.coinBalance.text = getString(R.string.main_coin_balance, coins, coins.formatWan())
            mAdapter.refresh()
        }
    }

    /**
     * The coin mode shows only for a non-normal app type; the data is reloaded every time the tab
     * is shown.
     */
    override fun onShow() {
        super.onShow()
        val notNormal = AppPrefs.isNotNormalType()
        mBinding.coinMode.isVisible = notNormal
        mBinding.coinBalance.isVisible = notNormal
        // Falls back to red mode when the account is now of normal type but coin mode was left
        // selected.
        if (!notNormal && mCoinMode) setCoinMode(false)
        loadData()
    }

    private fun setCoinMode(coin: Boolean) {
        mCoinMode = coin
        mBinding.redMode.isSelected = !coin
        mBinding.coinMode.isSelected = coin
        mAdapter.refresh()
    }

    private fun selectChannel(channel: Int) {
        mPayChannel = channel
        mBinding.wechat.isSelected = channel == 0
        mBinding.alipay.isSelected = channel == 1
    }

    private fun updateSubmit() {
        val item = mSelected ?: return
        mBinding.submit.text = getString(R.string.main_withdraw_amount, item.amount.formatCents())
        mBinding.tip.text = if (mCoinMode) {
            // The coin tip converts cents at 100 coins each, so a 50-cent amount needs 5000 coins.
            getString(R.string.main_withdraw_coin_tip, item.amount * COINS_PER_CENT, UserManager.coins)
        } else {
            getString(R.string.main_withdraw_red_tip, (UserManager.redBagLiveData.value ?: 0L).formatCents())
        }
    }

    /**
     * GET api/v1/task/withdrawal: {"items": [...], "balance": red cents, "coin": coins,
     * "account"/"name": the last Alipay account}.
     */
    private fun loadData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Stops quietly on a null body or text without a data object, leaving the current
            // values shown.
            val text = apiService().getWithdrawal().requestBody()?.string() ?: return@launch
            val data = runCatching { JSONObject(text).getJSONObject("data") }.getOrNull() ?: return@launch
            // A missing items array parses as an empty list.
            val items: List<WithdrawalItem> = Gson().fromJson(
                data.optJSONArray("items")?.toString() ?: "[]",
                object : TypeToken<List<WithdrawalItem>>() {}.type
            )
            // Missing balance or coin keys become 0 through optLong.
            UserManager.redBagLiveData.value = data.optLong("balance")
            UserManager.coinLiveData.value = data.optLong("coin")
            val account = data.optString("account")
            // optString turns a JSON null into the text "null", so the isNull check keeps that out
            // of the stored account.
            if (account.isNotEmpty() && !data.isNull("account")) {
                mAliPayAccount = account to data.optString("name")
            }
            mAdapter.setData(items)
        }
    }

    private fun onSubmitClick() {
        val item = mSelected ?: return
        if (mPayChannel == 1) {
            val known = mAliPayAccount
            // With no known account, the dialog opens in commit mode with empty fields.
            showAliPayDialog(item, known == null, known?.first.orEmpty(), known?.second.orEmpty())
        } else {
            submit(item, null, null)
        }
    }

    /**
     * Commit mode takes a new account; view mode shows the known one to confirm or change.
     */
    private fun showAliPayDialog(item: WithdrawalItem, commitMode: Boolean, account: String, name: String) {
        val dialog = AliPayAccountDialog(requireContext(), commitMode)
        dialog.setDialogTitle(getString(if (commitMode) R.string.main_alipay_enter else R.string.main_alipay_confirm))
        dialog.account = account
        dialog.name = name
        // Change reopens the dialog in commit mode, prefilled with whatever this dialog holds.
        dialog.modifyCallback = {
            it.dismiss()
            showAliPayDialog(item, true, dialog.account, dialog.name)
        }
        dialog.confirmCallback = {
            val newAccount = dialog.account.trim()
            val newName = dialog.name.trim()
            if (newAccount.isEmpty() || newName.isEmpty()) {
                // An empty field after trimming keeps the dialog open and shows a toast.
                showToast(getString(R.string.main_alipay_empty))
            } else {
                it.dismiss()
                // The confirmed account is kept, so the next withdrawal opens the dialog in view
                // mode.
                mAliPayAccount = newAccount to newName
                submit(item, newAccount, newName)
            }
        }
        dialog.show()
    }

    private fun submit(item: WithdrawalItem, account: String?, name: String?) {
        // Mode and channel are read before the request, so the success dialog matches what was
        // sent even if the user switches meanwhile.
        val coin = mCoinMode
        val channel = mPayChannel
        // For example, coin mode on channel 1 sends id, payChannel 1, coin true, account and name;
        // red mode on channel 0 sends only id and payChannel.
        val body = mutableMapOf<String, Any>("id" to item.id, "payChannel" to channel)
        if (coin) body["coin"] = true
        account?.let { body["account"] = it }
        name?.let { body["name"] = it }
        // The button stays disabled until the response arrives, which blocks a second submit of
        // the same request.
        mBinding.submit.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val resp = apiService().submitWithdrawal(body.toJsonRequestBody()).requestBody()
            mBinding.submit.isEnabled = true
            if (resp?.isSuccess == true) {
                if (coin) {
                    WithdrawalCoinSuccessDialog(requireContext(), channel) { dismiss() }.show()
                } else {
                    WithdrawalSuccessDialog(requireContext(), item.amount).show()
                }
                loadData()
            } else {
                // Shows the server message when it is non-empty, otherwise a generic failure text;
                // a null response also lands here.
                showToast(resp?.msg?.takeIf { it.isNotEmpty() } ?: getString(R.string.main_withdraw_fail))
            }
        }
    }

    companion object {
        private const val COINS_PER_CENT = 100L
    }
}
