/*
 * Keeps app settings, balances and cached server data in the default MMKV store, with most getters
 * returning a fixed default while their key is unset. Some reads combine stored values with other
 * state: shouldReport adds the report SDK check to a city exclusion based on the stored IP city,
 * and isAdEnabled mixes the stored ad flag, the stored target version code and a fixed cutoff
 * instant. Structured values are stored as Parcelables, or as Gson JSON for the task list. The
 * "something" accessors build keys from caller-supplied names, and clearAll wipes every key at
 * once.
 */
package com.lorsalin.video.base

import android.text.TextUtils
import com.`fun`.report.sdk.FunReportSdk
import com.google.gson.Gson
import com.lorsalin.coin.sdk.entity.AppType
import com.lorsalin.coin.sdk.entity.CustomerServiceType
import com.lorsalin.video.App
import com.lorsalin.video.AppConfig
import com.lorsalin.video.R
import com.lorsalin.video.common.ParameterizedTypeImpl
import com.lorsalin.video.entity.AppTask
import com.tencent.mmkv.MMKV
import api.ApiClient
import java.util.Calendar
import model.CityInfo
import model.PaymentConfig

object AppPrefs {

    /**
     * Obtained when the object is first touched, so MMKV has to be initialized before any AppPrefs
     * call.
     */
    private val mmkv: MMKV = MMKV.defaultMMKV()

    fun shouldReport(): Boolean {
        // The && short-circuits, so the city list is only consulted when the SDK call returns
        // true; a missing or province-less city then turns reporting off.
        return FunReportSdk.b().f() && !isCityExcluded()
    }

    private fun isCityExcluded(): Boolean {
        val cityInfo = getIpCity()
        // A missing stored city, or one without a province, counts as excluded.
        if (cityInfo == null || TextUtils.isEmpty(cityInfo.province)) {
            return true
        }
        val cityNeedExclude = App.instance.resources.getStringArray(R.array.city_list)
        cityNeedExclude.forEach {
            // Matches by substring against the city, or against the province when the city is
            // empty: with city empty, province "P1" and a list entry "P1", this returns true and
            // ends the loop.
            if ((if (TextUtils.isEmpty(cityInfo.city)) cityInfo.province else cityInfo.city)?.contains(it) == true) {
                return true
            }
        }
        return false
    }

    fun isPermissionAcquired(
        permission: String
    ): Boolean {
        // Each permission name gets its own key, and setPermissionAcquired only ever writes true,
        // so the flag returns to false only through clearAll.
        return mmkv.decodeBool("k_permission_acquired_$permission", false)
    }

    fun setPermissionAcquired(
        permission: String
    ) {
        mmkv.encode("k_permission_acquired_$permission", true)
    }

    fun getDeviceType(): Int {
        return mmkv.decodeInt("k_shuzilm_devicetype", 0)
    }

    fun getDeviceId(): String {
        return mmkv.decodeString("k_shuzilm_did") ?: ""
    }

    fun isPrivacyUserAccepted(): Boolean {
        return mmkv.decodeBool("k_pruac", false)
    }

    fun setPrivacyUserAccepted(accepted: Boolean) {
        mmkv.encode("k_pruac", accepted)
    }

    fun isRecoEnabled(): Boolean {
        return mmkv.decodeBool("k_recoena", true)
    }

    fun setRecoEnabled(recoEnabled: Boolean) {
        mmkv.encode("k_recoena", recoEnabled)
    }

    fun getWithdrawAmount(): Long {
        return mmkv.decodeLong("k_withamt", 0L)
    }

    fun setWithdrawAmount(withdrawAmount: Long) {
        mmkv.encode("k_withamt", withdrawAmount)
    }

    fun getCoinAmount(): Long {
        return mmkv.decodeLong("k_coamt", 0L)
    }

    fun setCoinAmount(coinAmount: Long) {
        mmkv.encode("k_coamt", coinAmount)
    }

    fun getReAmount(): Long {
        return mmkv.decodeLong("k_reamt", 0L)
    }

    fun setReAmount(reAmount: Long) {
        mmkv.encode("k_reamt", reAmount)
    }

    fun getGoldAddupAmount(): Long {
        return mmkv.decodeLong("k_gold_addup_amount", 0L)
    }

    fun setGoldAddupAmount(goldAddupAmount: Long) {
        mmkv.encode("k_gold_addup_amount", goldAddupAmount)
    }

    fun isBarrageEnabled(): Boolean {
        return mmkv.decodeBool("k_bable", true)
    }

    fun setBarrageEnabled(barrageEnabled: Boolean) {
        mmkv.encode("k_bable", barrageEnabled)
    }

    fun isAdEnabled(): Boolean {
        // When k_ae was never written, the fallback is isAfterCutoffDate(), so an unset flag
        // follows the clock.
        val adEnabled = mmkv.decodeBool("k_ae", isAfterCutoffDate())
        // Ads are always on unless the stored target version code is the default one
        return if (getTargetVersionCode() != 10003) true else adEnabled
    }

    fun setAdEnabled(adEnabled: Boolean) {
        mmkv.encode("k_ae", adEnabled)
    }

    fun isAfterCutoffDate(): Boolean {
        val isPromoChannel = (TextUtils.equals(
            "promotion",
            "promotion"
        ) || TextUtils.equals(
            "baidu",
            "promotion"
        )
                || TextUtils.equals(
            "ks",
            "promotion"
        ) || TextUtils.equals(
            "bes",
            "promotion"
        ) || TextUtils.equals(
            "gdt",
            "promotion"
        ))
        // The instant is built from the current Calendar in the default time zone, with the date
        // fields set and the time of day zeroed, so the switch happens at local midnight.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, 2021)
        calendar.set(Calendar.MONTH, 11)
        calendar.set(Calendar.DAY_OF_MONTH, 20)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar[Calendar.MILLISECOND] = 0
        return isPromoChannel || System.currentTimeMillis() > calendar.timeInMillis
    }

    fun isNotNormalType(): Boolean {
        return ApiClient.getInstance().getAppType() != AppType.N
    }

    fun getVpi(): Int {
        return mmkv.decodeInt("k_vpi", 1)
    }

    fun setVpi(vpi: Int) {
        mmkv.encode("k_vpi", vpi)
    }

    private fun getTargetVersionCode(): Int {
        return mmkv.decodeInt("target_version_code", 10003)
    }

    fun setTargetVersionCode(targetVersionCode: Int) {
        mmkv.encode("target_version_code", targetVersionCode)
    }

    fun getRedRainTimePoints(): String {
        return mmkv.decodeString("red_rain_time_points_v1") ?: ""
    }

    fun setRedRainTimePoints(timePoints: String?) {
        mmkv.encode("red_rain_time_points_v1", timePoints)
    }

    fun getDailyNotifyTimePoints(): String {
        return mmkv.decodeString("daily_notify_time_points") ?: "10,18"
    }

    fun setDailyNotifyTimePoints(timePoints: String?) {
        mmkv.encode("daily_notify_time_points", timePoints)
    }

    fun isNuopAccepted(): Boolean {
        return mmkv.decodeBool("k_nuop", false)
    }

    fun acceptNuop(): Boolean {
        // Returns MMKV's encode result rather than the stored value; resetNuop does the same with
        // false.
        return mmkv.encode("k_nuop", true)
    }

    fun resetNuop(): Boolean {
        return mmkv.encode("k_nuop", false)
    }

    fun getIpCity(): CityInfo? {
        // Null when nothing is stored, which isCityExcluded treats as excluded.
        return mmkv.decodeParcelable("k_ipcit", CityInfo::class.java)
    }

    fun setIpCity(ipCityInfo: CityInfo) {
        mmkv.encode("k_ipcit", ipCityInfo)
    }

    fun isSomethingDone(something: String): Boolean {
        return mmkv.decodeBool("k_dosomth_$something", false)
    }

    /**
     * value defaults to true, so putSomething(name) sets the flag that isSomethingDone(name)
     * reads.
     */
    fun putSomething(something: String, value: Boolean = true) {
        mmkv.encode("k_dosomth_$something", value)
    }

    /**
     * Flags and Longs use different key prefixes, so the same name under these two families never
     * collides.
     */
    fun getSomethingLong(something: String): Long {
        return mmkv.decodeLong("k_dosomtht_$something", 0)
    }

    fun putSomethingLong(something: String, value: Long) {
        mmkv.encode("k_dosomtht_$something", value)
    }

    fun getSomethingInt(something: String): Int {
        return mmkv.decodeInt("k_dosomthct_$something", 0)
    }

    fun putSomethingInt(something: String, value: Int) {
        mmkv.encode("k_dosomthct_$something", value)
    }

    /**
     * Uses the same k_dosomthct_ prefix as the Int accessors, so one name maps to the same key for
     * both types.
     */
    fun getSomethingDouble(something: String): Double {
        return mmkv.decodeDouble("k_dosomthct_$something", 0.0)
    }

    fun putSomethingDouble(something: String, value: Double) {
        mmkv.encode("k_dosomthct_$something", value)
    }

    fun getPaymentConfig(): PaymentConfig {
        // With nothing stored, each call returns a new PaymentConfig.createDefault().
        return mmkv.decodeParcelable("k_paymentcof", PaymentConfig::class.java) ?: PaymentConfig.createDefault()
    }

    fun setPaymentConfig(paymentConfig: PaymentConfig) {
        mmkv.encode("k_paymentcof", paymentConfig)
    }

    fun getCustomerServiceType(): CustomerServiceType {
        // Decided only by AppConfig.SERVICE_QQ_W, without reading MMKV.
        return when {
            AppConfig.SERVICE_QQ_W -> CustomerServiceType.OUT
            else -> {
                CustomerServiceType.DEFAULT
            }
        }
    }

    fun getReadTasks(): MutableList<AppTask>? {
        // run is inline, so the return inside it leaves getReadTasks with the parsed list. A
        // missing or empty string yields null, while an empty list saved by setReadTasks is stored
        // as "[]" and reads back as an empty list, not null.
        return run {
            var json = mmkv.decodeString("k_readtsks")
            if (json == null) {
                json = ""
            }
            if (json.isNotEmpty()) {
                return Gson().fromJson<MutableList<AppTask>>(
                    json,
                    ParameterizedTypeImpl(
                        AppTask::class.java
                    )
                )
            }

            null
        }
    }

    fun setReadTasks(readTasks: List<AppTask>) {
        mmkv.encode("k_readtsks", Gson().toJson(readTasks))
    }

    fun setNoAdDuration(noAdDuration: Int) {
        mmkv.encode("nv_no_adur", noAdDuration)
    }

    fun setOneCircle(oneCircle: Long) {
        mmkv.encode("one_circle", oneCircle)
    }

    fun getOneCircle(): Long {
        return mmkv.decodeLong("one_circle", 3600)
    }

    fun setOneCircleNotIbu(oneCircle: Long) {
        mmkv.encode("one_circle_not_ibu", oneCircle)
    }

    fun getOneCircleNotIbu(): Long {
        return mmkv.decodeLong("one_circle_not_ibu", 3600)
    }

    fun setOsAdEnabled(osAdEnabled: Boolean) {
        mmkv.encode("os_ad_enabled", osAdEnabled)
    }

    fun setOsChargeEnabled(osChargeEnabled: Boolean) {
        mmkv.encode("os_charge_enabled", osChargeEnabled)
    }

    fun setSceneShowInterval(interval: Int) {
        mmkv.encode("scene_show_interval", interval)
    }

    fun clearAll() {
        // Removes every key in the default instance, including privacy acceptance, permission
        // flags and balances, so each getter falls back to its default afterwards.
        mmkv.clearAll()
    }

}
