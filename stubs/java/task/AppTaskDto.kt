// Stand-in for the coin SDK's task object as the backend sends it (AppTask.from maps it).
package task

class AppTaskDto(
    var taskCode: String = "",
    var title: String? = null,
    var progress: Int = 0,
    var target: Int = 0,
    /** 0 doing, 1 can receive, 2 received. */
    var status: Int = 0,
    var reward: Long = 0,
    var hideFlag: Int = 0,
    var time: Long = 0,
    var times: String? = null,
    var statuses: List<Int>? = null,
    var cashRedItems: List<CashRedItem>? = null,
) {
    /**
     * One hourly cash red packet: status 0 claim now, 1 expired, 2 claimed, 6 not started (claim by
     * video); round the red cents (its value, then what was paid), amount the coins (offered, then
     * paid), progress the slot's hour ("8").
     */
    class CashRedItem(
        var status: Int = 0,
        var round: Long = 0,
        var amount: Long = 0,
        var progress: String? = null,
    )
}
