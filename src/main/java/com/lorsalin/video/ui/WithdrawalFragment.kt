package com.lorsalin.video.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.formatCents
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
class WithdrawalFragment : Fragment() {

    private var _binding: FragmentWithdrawalBinding? = null
    private val binding get() = _binding!!
    private lateinit var adapter: AmountAdapter

    private var selected: WithdrawalItem? = null
    private var coinMode = false
    private var payChannel = 0
    private var aliPayAccount: Pair<String, String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentWithdrawalBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = AmountAdapter(requireContext()) {
            selected = it
            updateSubmit()
        }
        binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.recyclerView.adapter = adapter
        binding.setting.setOnClickListener { SettingActivity.start(requireContext()) }
        binding.redMode.setOnClickListener { setCoinMode(false) }
        binding.coinMode.setOnClickListener { setCoinMode(true) }
        binding.wechat.setOnClickListener { selectChannel(0) }
        binding.alipay.setOnClickListener { selectChannel(1) }
        binding.submit.setOnClickListener { onSubmitClick() }

        val config = AppPrefs.getPaymentConfig()
        binding.wechat.isVisible = config.wechat
        binding.alipay.isVisible = config.alipay
        selectChannel(if (config.alipay && (config.defaultChannel == 1 || !config.wechat)) 1 else 0)
        setCoinMode(false)

        UserManager.redBagLiveData.observe(viewLifecycleOwner) {
            binding.redBalance.text = (it ?: 0L).formatCents()
            adapter.refresh()
        }
        UserManager.coinLiveData.observe(viewLifecycleOwner) {
            val coins = it ?: 0L
            binding.coinBalance.text = getString(R.string.main_coin_balance, coins, coins.formatCoinYuan())
            adapter.refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        val notNormal = AppPrefs.isNotNormalType()
        binding.coinMode.isVisible = notNormal
        binding.coinBalance.isVisible = notNormal
        if (!notNormal && coinMode) setCoinMode(false)
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setCoinMode(coin: Boolean) {
        coinMode = coin
        binding.redMode.isSelected = !coin
        binding.coinMode.isSelected = coin
        adapter.refresh()
    }

    private fun selectChannel(channel: Int) {
        payChannel = channel
        binding.wechat.isSelected = channel == 0
        binding.alipay.isSelected = channel == 1
    }

    private fun updateSubmit() {
        val item = selected ?: return
        binding.submit.text = getString(R.string.main_withdraw_amount, item.amount.formatCents())
        binding.tip.text = if (coinMode) {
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
            val text = apiService().getWithdrawal().requestBody()?.string() ?: return@launch
            val data = runCatching { JSONObject(text).getJSONObject("data") }.getOrNull() ?: return@launch
            val items: List<WithdrawalItem> = Gson().fromJson(
                data.optJSONArray("items")?.toString() ?: "[]",
                object : TypeToken<List<WithdrawalItem>>() {}.type
            )
            UserManager.redBagLiveData.value = data.optLong("balance")
            UserManager.coinLiveData.value = data.optLong("coin")
            val account = data.optString("account")
            if (account.isNotEmpty() && !data.isNull("account")) {
                aliPayAccount = account to data.optString("name")
            }
            if (_binding != null) adapter.setData(items)
        }
    }

    private fun onSubmitClick() {
        val item = selected ?: return
        if (payChannel == 1) {
            val known = aliPayAccount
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
        dialog.modifyCallback = {
            it.dismiss()
            showAliPayDialog(item, true, dialog.account, dialog.name)
        }
        dialog.confirmCallback = {
            val newAccount = dialog.account.trim()
            val newName = dialog.name.trim()
            if (newAccount.isEmpty() || newName.isEmpty()) {
                showToast(getString(R.string.main_alipay_empty))
            } else {
                it.dismiss()
                aliPayAccount = newAccount to newName
                submit(item, newAccount, newName)
            }
        }
        dialog.show()
    }

    private fun submit(item: WithdrawalItem, account: String?, name: String?) {
        val coin = coinMode
        val channel = payChannel
        val body = mutableMapOf<String, Any>("id" to item.id, "payChannel" to channel)
        if (coin) body["coin"] = true
        account?.let { body["account"] = it }
        name?.let { body["name"] = it }
        binding.submit.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val resp = apiService().submitWithdrawal(body.toJsonRequestBody()).requestBody()
            binding.submit.isEnabled = true
            if (resp?.isSuccess == true) {
                if (coin) {
                    WithdrawalCoinSuccessDialog(requireContext(), channel) { dismiss() }.show()
                } else {
                    WithdrawalSuccessDialog(requireContext(), item.amount).show()
                }
                loadData()
            } else {
                showToast(resp?.msg?.takeIf { it.isNotEmpty() } ?: getString(R.string.main_withdraw_fail))
            }
        }
    }

    private fun Long.formatCoinYuan() = (this / COINS_PER_CENT).formatCents()

    companion object {
        private const val COINS_PER_CENT = 100L
    }
}
