// Stand-in for the app's backend (API, config, payment and resource hosts): the in-memory state and the
// rules every answer is computed from. BackendServer serves it over HTTP; tests arrange it directly.
package backend

import com.lorsalin.coin.sdk.entity.AppType
import com.lorsalin.coin.sdk.entity.CustomerServiceType
import invite.InviteFriend
import invite.InviteReward2
import model.ApiResult
import model.ApiResult2
import model.Broadcast
import model.CityInfo
import model.InviteInfo
import model.ListResponse
import model.PaymentConfig
import model.SignInfo
import model.UserInfo
import task.AppTaskDto
import withdrawal.WithdrawalItem
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

class ApiError(val code: Int, message: String) : Exception(message)

class User(val id: Long, val openId: String) {
    var name = "User $id"
    var avatar: String? = null
    var red = 0L
    var coin = 0L
    var appType = AppType.G
    var forbidden: String? = null
    val inviteCode = "V${10000 + id}"
    var invitedBy: Long? = null
    /** Rewards claimed in all; invitation tiers and withdrawal conditions count them. */
    var claims = 0
    var signedDays = 0
    var lastSignDay = ""
    val withdrawn = HashMap<Int, Int>()
    var alipayAccount: String? = null
    var alipayName: String? = null
    val friendAwards = HashSet<String>()

    /** Today's state, cleared when the day changes. */
    var day = ""
    var adCount = 0
    val counts = HashMap<String, Int>()
    val received = HashSet<String>()
    /** Hourly cash slot (1-based) -> red cents and coins paid. */
    val cash = HashMap<Int, LongArray>()
    val offers = HashMap<String, Offer>()
}

/** The amounts a reward dialog offers (claimMaxReward); each part is paid once. */
class Offer(val red: Long, val onlyRed: Long, val coin: Long) {
    var redPaid = false
    var coinPaid = false
}

/** A task whose progress is the day's count of claims of another code. */
class ListedTask(val code: String, val title: String, val counts: String, val target: Int, val reward: Long)

class DailyTask(val code: String, val title: String, val target: Int, val reward: Long)

class WithdrawalOption(val id: Int, val amount: Long, val limit: Int, val timeLimited: Boolean, val needClaims: Int)

class FriendEvent(val id: Int, val price: Long, val needClaims: Int)

class Question(val id: Int, val question: String, val right: String, val wrong: String)

class BackendState {
    var clock: () -> Long = { System.currentTimeMillis() }
    val users = LinkedHashMap<Long, User>()
    val tokens = HashMap<String, Long>()
    val usedCodes = HashSet<String>()
    var newUserAppType = AppType.G
    var newUserGift = 3000L

    /** DVG0001 pays its reward in coins with no dialog; the others pay the offer of a dialog. */
    val dailyTasks = mutableListOf(
        DailyTask("DVG0001", "Watch videos for coins", 10, 100),
        DailyTask("DVR0001", "Video red packet", 100, 30),
        DailyTask("DVQ0001", "Quiz red packet", 30, 20),
    )
    /** Red cents of the codes that are no task: VC0001 each full circle (no dialog), VC0002 its dialog. */
    val claimBase = mutableMapOf("VC0001" to 3L, "VC0002" to 50L)
    val listedTasks = mutableListOf<ListedTask>().apply {
        val steps = listOf(1, 3, 5, 8, 10)
        steps.forEachIndexed { i, n -> add(ListedTask("DVC1000${i + 1}", "Fill the circle $n times", "VC0002", n, 20L + 20 * i)) }
        listOf(10, 20, 30, 50, 100).forEachIndexed { i, n -> add(ListedTask("DVR1000${i + 1}", "Claim $n video red packets", "DVR0001", n, 30L + 30 * i)) }
        steps.forEachIndexed { i, n -> add(ListedTask("DVG1000${i + 1}", "Watch $n coin videos", "DVG0001", n, 20L + 20 * i)) }
    }
    val cashHours = mutableListOf(8, 10, 12, 14, 16, 18, 20, 22)
    var cashBase = 30L
    var signAds = 6
    val signRewards = mutableListOf(100, 200, 300, 400, 500, 600, 1000)
    val withdrawalOptions = mutableListOf(
        WithdrawalOption(1, 30, 1, true, 0),
        WithdrawalOption(2, 100, 1, true, 5),
        WithdrawalOption(3, 500, 3, false, 0),
        WithdrawalOption(4, 1000, 5, false, 0),
        WithdrawalOption(5, 5000, 10, false, 0),
    )
    val inviteTiers = mutableListOf(InviteInfo.Reward(1, 20000), InviteInfo.Reward(3, 80000), InviteInfo.Reward(5, 150000))
    val friendEvents = mutableListOf(FriendEvent(1, 2000, 0), FriendEvent(2, 5000, 10), FriendEvent(3, 10000, 30))
    val questions = MutableList(30) { i ->
        val a = 3 + i % 7
        val b = 2 + i * 3 % 11
        Question(i + 1, "$a + $b = ?", "${a + b}", "${a + b + 1 + i % 3}")
    }
    /** Newest last; the flag marks reward lines (the barrage), the others are withdrawals. */
    val broadcasts = mutableListOf<Pair<Broadcast, Boolean>>()
    val cities = HashMap<String, CityInfo>()
    var defaultCity = CityInfo("Guangdong", "Shenzhen")
    var payment = PaymentConfig()
    /** When set, the promotion config file answers exactly this text. */
    var promotionRaw: String? = null
    /** While > 0, the payment config answers an error (and counts down). */
    var paymentFailures = 0
    val promotion = linkedMapOf<String, Any>(
        "target_version_code" to 10003, "ad_enable" to true, "one_circle" to 3600, "one_circle_not_ibu" to 3600,
        "os_ad_enabled" to false, "os_charge_enabled" to false, "scene_show_interval" to 30,
        "daily_notify_time_points" to "10,18", "red_rain_time_points_v1" to "12,20", "nv_no_adur" to 15,
    )
    val customerService = mutableMapOf(CustomerServiceType.DEFAULT to "kf_video_01", CustomerServiceType.OUT to "kf_video_02")

    init {
        listOf("Lily", "Tom", "Sunny", "Momo", "Orange", "Yiyi").forEachIndexed { i, n ->
            broadcast(n, 30L + 47 * i, i % 3 != 2)
        }
    }

    private fun now() = Instant.ofEpochMilli(clock()).atZone(ZoneId.systemDefault())

    private fun yuan(cents: Long) = "%d.%02d".format(cents / 100, cents % 100)

    private fun broadcast(name: String, cents: Long, reward: Boolean) {
        val text = if (reward) "$name got a ${yuan(cents)} yuan red packet" else "$name withdrew ${yuan(cents)} yuan"
        broadcasts += Broadcast(name, null, cents, text) to reward
    }

    fun broadcasts(rewardsOnly: Boolean) = broadcasts.filter { !rewardsOnly || it.second }.takeLast(20).map { it.first }.reversed()

    fun city(ip: String) = (cities[ip] ?: defaultCity).let { CityInfo(it.province, it.city, ip) }

    /** A WeChat code "openId:nonce" signs in once; a new openId opens an account with the gift. */
    fun login(code: String?): Pair<String, UserInfo> {
        if (code.isNullOrBlank()) throw ApiError(400, "code required")
        if (!usedCodes.add(code)) throw ApiError(4004, "code already used")
        val openId = code.substringBefore(':')
        var gift = 0L
        val user = users.values.firstOrNull { it.openId == openId } ?: User((users.keys.maxOrNull() ?: 0L) + 1, openId).also {
            it.appType = newUserAppType
            it.coin = newUserGift
            gift = newUserGift
            users[it.id] = it
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return token to info(user, user.red).apply { newUserCount = gift.toInt() }
    }

    fun user(token: String?): User {
        val user = tokens[token]?.let { users[it] } ?: throw ApiError(401, "unknown token")
        val today = now().toLocalDate().toString()
        if (user.day != today) {
            user.day = today
            user.adCount = 0
            user.counts.clear()
            user.received.clear()
            user.cash.clear()
            user.offers.clear()
            if (user.signedDays >= signRewards.size && user.lastSignDay != today) user.signedDays = 0
        }
        return user
    }

    fun info(u: User, balance: Long) =
        UserInfo(u.id, u.name, u.avatar, balance, u.coin, 0, u.appType, u.inviteCode, u.forbidden)

    private fun count(u: User, code: String) = u.counts[code] ?: 0

    private fun status(u: User, t: ListedTask) = when {
        t.code in u.received -> 2
        count(u, t.counts) >= t.target -> 1
        else -> 0
    }

    private fun cashValue(i: Int) = cashBase + 5L * i

    /** The slot of the current hour can be claimed, later ones by video; earlier unclaimed ones expired. */
    fun cashItems(u: User): List<AppTaskDto.CashRedItem> {
        val active = cashHours.indexOfLast { it <= now().hour }
        return cashHours.mapIndexed { i, hour ->
            val paid = u.cash[i + 1]
            val status = when {
                paid != null -> 2
                i == active -> 0
                i < active -> 1
                else -> 6
            }
            val coins = if (u.appType == AppType.N) 0 else cashValue(i) * 10
            AppTaskDto.CashRedItem(status, paid?.get(0) ?: cashValue(i), paid?.get(1) ?: coins, "$hour")
        }
    }

    fun tasks(u: User): List<AppTaskDto> {
        val list = dailyTasks.map {
            val done = count(u, it.code)
            AppTaskDto(it.code, it.title, minOf(done, it.target), it.target, if (done >= it.target) 2 else 0, it.reward)
        }.toMutableList()
        val items = cashItems(u)
        list += AppTaskDto(
            "DVT0001", "Hourly cash", u.cash.size, items.size, if (items.none { it.status == 0 || it.status == 6 }) 2 else 0,
            items.sumOf { it.round }, time = clock(), times = cashHours.joinToString(","),
            statuses = items.map { it.status }, cashRedItems = items,
        )
        listedTasks.forEach { list += AppTaskDto(it.code, it.title, minOf(count(u, it.counts), it.target), it.target, status(u, it), it.reward) }
        return list
    }

    fun signInfo(u: User): SignInfo {
        val today = u.lastSignDay == u.day
        val items = signRewards.mapIndexed { i, r ->
            SignInfo.SignItem(i + 1, r, u.signedDays, if (i < u.signedDays) 2 else if (i == u.signedDays && !today) 1 else 0)
        }
        return SignInfo(today, today, minOf(u.adCount, signAds), signAds, if (today) 0 else 1, items)
    }

    /** The task answer: balance is red cents for the app's endpoint, coins for the coin SDK's. */
    fun taskAnswer(u: User, coinSide: Boolean) = mapOf(
        "userInfo" to info(u, if (coinSide) u.coin else u.red),
        "taskData" to mapOf("tasks" to tasks(u)),
        "signInfo" to if (coinSide) null else signInfo(u),
        "extraData" to mapOf("time" to clock(), "times" to cashHours.joinToString(",")),
    )

    private fun sign(u: User, day: Int?): Int {
        if (u.lastSignDay == u.day) throw ApiError(4001, "already signed today")
        val next = u.signedDays + 1
        if (next > signRewards.size || day != null && day != next) throw ApiError(4002, "day ${day ?: next} can't be signed now")
        val reward = signRewards[next - 1]
        u.signedDays = next
        u.lastSignDay = u.day
        u.coin += reward
        return reward
    }

    fun clockIn(u: User, day: Int?): ApiResult {
        day ?: throw ApiError(400, "day required")
        return ApiResult(true, day, sign(u, day))
    }

    fun doClockIn(u: User): ApiResult2 {
        if (u.adCount < signAds) throw ApiError(4003, "watch ${signAds - u.adCount} more videos first")
        sign(u, null)
        return ApiResult2(true, u.adCount)
    }

    fun addExp(u: User): ApiResult2 {
        u.adCount++
        return ApiResult2(true, u.adCount)
    }

    /** claimMaxReward: what the dialog for code offers, from the task and the ad's ecpm. */
    fun offer(u: User, code: String?, ecpm: Long): Map<String, Long> {
        code ?: throw ApiError(400, "taskCode required")
        val daily = dailyTasks.firstOrNull { it.code == code }
        if (daily != null && count(u, code) >= daily.target) throw ApiError(2004, "daily limit reached")
        val listed = listedTasks.firstOrNull { it.code == code }
        if (listed != null && status(u, listed) != 1) throw ApiError(2002, "task $code not completed")
        val base = when {
            code == "DVT0001" -> cashItems(u).firstOrNull { it.status == 0 || it.status == 6 }?.round
                ?: throw ApiError(2003, "no cash red packet to claim")
            else -> listed?.reward ?: daily?.reward ?: claimBase[code] ?: throw ApiError(400, "unknown task $code")
        }
        val red = base + ecpm / 10
        val offer = Offer(red, maxOf(1, red / 3), if (u.appType == AppType.N) 0 else red * 10)
        u.offers[code] = offer
        return mapOf("redAmount" to offer.red, "onlyRedAmount" to offer.onlyRed, "coinAmount" to offer.coin)
    }

    private fun paid(u: User, code: String, red: Long) {
        u.red += red
        u.counts[code] = count(u, code) + 1
        u.claims++
        broadcast(u.name, red, true)
    }

    /** The hourly slot a DVT0001 claim names (round, 1-based), else (none or past the list) the first claimable one. */
    private fun cashSlot(u: User, round: Int?): Int {
        if (round != null && round in 1..cashHours.size) return round
        return cashItems(u).indexOfFirst { it.status == 0 || it.status == 6 }.takeIf { it >= 0 }?.plus(1)
            ?: throw ApiError(2003, "no cash red packet to claim")
    }

    /** POST api/v1/task/reward: pays the red part of the offer once ("amount" present: the only-red part). */
    fun claimRed(u: User, code: String?, onlyRed: Boolean, round: Int?): Map<String, Long> {
        code ?: throw ApiError(400, "taskCode required")
        if (code == "VC0001") {
            val red = claimBase.getValue(code)
            paid(u, code, red)
            return mapOf("redAmount" to red, "coinAmount" to 0L)
        }
        val offer = u.offers[code]?.takeIf { !it.redPaid } ?: throw ApiError(2001, "no reward to claim for $code")
        val slot = if (code == "DVT0001") cashSlot(u, round) else 0
        if (slot > 0 && (cashItems(u)[slot - 1].status == 1 || (u.cash[slot]?.get(0) ?: 0) > 0)) {
            throw ApiError(2003, "red packet $slot can't be claimed")
        }
        if (listedTasks.any { it.code == code }) u.received += code
        val red = if (onlyRed) offer.onlyRed else offer.red
        offer.redPaid = true
        if (slot > 0) u.cash.getOrPut(slot) { LongArray(2) }[0] = red
        paid(u, code, red)
        return mapOf("redAmount" to red, "coinAmount" to 0L)
    }

    /** The coin SDK's claim: DVG0001 pays its coins; other codes the coin part of their offer, once. */
    fun claimCoin(u: User, code: String?, round: Int?): Map<String, Any> {
        if (u.appType == AppType.N) throw ApiError(3001, "coins are not open for this account")
        val coins: Long
        var tips = ""
        val daily = if (code == "DVG0001") dailyTasks.firstOrNull { it.code == code } else null
        if (daily != null) {
            if (count(u, daily.code) >= daily.target) throw ApiError(2004, "daily limit reached")
            coins = daily.reward
            u.counts[daily.code] = count(u, daily.code) + 1
            u.claims++
            if (count(u, daily.code) >= daily.target) tips = "Today's coin videos are done"
        } else {
            val offer = u.offers[code]?.takeIf { !it.coinPaid && it.coin > 0 } ?: throw ApiError(2001, "no coins to claim for $code")
            offer.coinPaid = true
            coins = offer.coin
            if (code == "DVT0001") u.cash.getOrPut(cashSlot(u, round)) { LongArray(2) }[1] = coins
        }
        u.coin += coins
        return mapOf("coinAmount" to coins, "balance" to u.coin, "hasTips" to if (tips.isEmpty()) 0 else 1, "tips" to tips)
    }

    fun withdrawalItems(u: User) = withdrawalOptions.map {
        WithdrawalItem(it.id, it.amount, maxOf(0, it.limit - (u.withdrawn[it.id] ?: 0)), if (it.timeLimited) 1 else 0, if (u.claims >= it.needClaims) 1 else 0)
    }

    /** Pays an option out of red cents, or with coin out of coins (100 coins a cent); answers both balances. */
    fun withdraw(u: User, id: Int?, channel: Int, account: String?, name: String?, coin: Boolean): Map<String, Long> {
        val item = withdrawalItems(u).firstOrNull { it.id == id } ?: throw ApiError(400, "unknown withdrawal option $id")
        if (channel == 1 && (account.isNullOrBlank() || name.isNullOrBlank())) throw ApiError(400, "Alipay account and name required")
        if (!(if (channel == 1) payment.alipay else payment.wechat)) throw ApiError(1004, "This channel is closed")
        if (item.leftCount <= 0) throw ApiError(1002, "No withdrawals left")
        if (!item.isCompleted()) throw ApiError(1003, "Condition not met yet")
        if (if (coin) u.coin < item.amount * 100 else u.red < item.amount) throw ApiError(1001, "Balance too low")
        if (coin) u.coin -= item.amount * 100 else u.red -= item.amount
        u.withdrawn[item.id] = (u.withdrawn[item.id] ?: 0) + 1
        if (channel == 1) {
            u.alipayAccount = account
            u.alipayName = name
        }
        broadcast(u.name, item.amount, false)
        return mapOf("balance" to u.red, "coin" to u.coin)
    }

    fun bindCode(u: User, code: String?) {
        if (code.isNullOrBlank()) throw ApiError(400, "invitationCode required")
        val inviter = users.values.firstOrNull { it.inviteCode.equals(code.trim(), true) } ?: throw ApiError(5001, "unknown invitation code")
        if (inviter === u) throw ApiError(5002, "own code")
        if (u.invitedBy != null) throw ApiError(5003, "already bound")
        u.invitedBy = inviter.id
    }

    private fun friendStatus(u: User, f: User, e: FriendEvent) = when {
        "${f.id}:${e.id}" in u.friendAwards -> 2
        f.claims >= e.needClaims -> 1
        else -> 0
    }

    fun inviteInfo(u: User, baseUrl: String) = InviteInfo(
        u.inviteCode, "${baseUrl}invite?code=${u.inviteCode}", inviteTiers,
        users.values.filter { it.invitedBy == u.id }.map { f ->
            InviteFriend(f.id, f.name, f.avatar, friendEvents.map { InviteReward2(it.id, it.price, friendStatus(u, f, it)) })
        },
    )

    /** Pays an invitation tier once, in coins. */
    fun award(u: User, friendId: Long?, eventId: Int?): Long {
        val friend = users[friendId]?.takeIf { it.invitedBy == u.id } ?: throw ApiError(5004, "not your friend")
        val event = friendEvents.firstOrNull { it.id == eventId } ?: throw ApiError(400, "unknown event $eventId")
        if (friendStatus(u, friend, event) != 1) throw ApiError(5005, "award not claimable")
        u.friendAwards += "${friend.id}:${event.id}"
        u.coin += event.price
        return event.price
    }

    /** Pages of size questions; vpi is the next pageIndex, wrapping to 1 after the last page. */
    fun questionPage(pageIndex: Int, size: Int, baseUrl: String): ListResponse<Map<String, Any>> {
        if (size <= 0) throw ApiError(400, "bad pageSize")
        val pages = maxOf(1, (questions.size + size - 1) / size)
        val page = (maxOf(pageIndex, 1) - 1) % pages + 1
        val list = questions.drop((page - 1) * size).take(size).map {
            val answers = if (it.id % 2 == 0) listOf(it.right, it.wrong) else listOf(it.wrong, it.right)
            mapOf("id" to it.id, "playUrl" to "${baseUrl}media/quiz/${it.id}.mp4", "question" to it.question,
                "answers" to answers, "rightAnswer" to it.right)
        }
        return ListResponse(list, page % pages + 1, questions.size)
    }
}
