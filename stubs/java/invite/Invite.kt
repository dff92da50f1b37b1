// Stand-ins for the backend's invitation models: an invited friend and the tiers their progress unlocks.
package invite

class InviteFriend(
    var invitationId: Long? = null,
    var nickname: String? = null,
    var avatar: String? = null,
    var rewards: List<InviteReward2>? = null,
)

/** status: 0 not reached, 1 can claim, 2 claimed; price in coins. */
class InviteReward2(var eventId: Int = 0, var price: Long = 0, var status: Int = 0)
