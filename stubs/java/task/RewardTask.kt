// Stand-in for the coin SDK's reward task: the report of a watched rewarded video sent with a coin claim.
package task

class RewardTask {
    class RewardTaskState {
        var taskCode: String = ""
        var rewardType: Int = 0
        var baseAmount: Long = 0
        var round: Int = 0
        var tid: String? = null
        var scene: Int = 0
        var token: String? = null
        var transId: String? = null
        var clientExt: String? = null
        var adId: String? = null
        var adType: String? = null
        var platformType: Int = 0
        var startTime: Long = 0
        var endTime: Long = 0
        var duration: Long = 0
    }
}
