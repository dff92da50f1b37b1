// Stand-ins for the backend's data models (Gson reads the server's JSON into them; field names are the JSON names).
package model

import com.lorsalin.coin.sdk.entity.AppType

class UserInfo(
    var id: Long = 0,
    var name: String? = null,
    var avatar: String? = null,
    /** Red packets in cents; in the coin SDK's task answer, the coin balance. */
    var balance: Long = 0,
    var coin: Long = 0,
    /** The new-user gift (coins), only on the first sign-in. */
    var newUserCount: Int = 0,
    var appType: AppType? = null,
    var inviteCode: String? = null,
    /** Set when the account may not watch rewarded videos; the message to show. */
    var forbidden: String? = null,
)

class SignInfo(
    var signed: Boolean = false,
    var hidden: Boolean = false,
    /** Rewarded videos watched today toward the automatic sign-in. */
    var progress: Int = 0,
    var total: Int = 0,
    var redDotCount: Int = 0,
    var items: List<SignItem>? = null,
) {
    fun isCompleted() = progress >= total

    /** status: 0 locked, 1 can sign now, 2 signed. */
    class SignItem(
        var day: Int = 0,
        var reward: Int = 0,
        var signedDays: Int = 0,
        var status: Int = 0,
    ) {
        fun isAvailable() = status == 1
    }
}

class ApiResult(var success: Boolean = false, var day: Int = 0, var reward: Int = 0) {
    fun isSuccess() = success
}

class ApiResult2(var success: Boolean = false, var progress: Int = 0) {
    fun isSuccess() = success
}

/** A broadcast line for the carousel and the barrage; amount in cents. */
class Broadcast(
    var nickname: String? = null,
    var avatarUrl: String? = null,
    var amount: Long = 0,
    var content: String? = null,
)

/** One page; vpi is the pageIndex to ask for next. */
class ListResponse<T>(var list: List<T>? = null, var vpi: Int = 1, var total: Int = 0)

class InviteInfo(
    var inviteCode: String? = null,
    var shareUrl: String? = null,
    var rewards: List<Reward>? = null,
    var friends: List<invite.InviteFriend>? = null,
) {
    /** Invite count friends, earn amount (coins). */
    class Reward(var count: Int = 0, var amount: Long = 0)
}
