// Stand-in for the backend's withdrawal option model.
package withdrawal

/** amount in cents; type 1 is a time-limited option, status 1 means its condition is met. */
class WithdrawalItem(
    var id: Int = 0,
    var amount: Long = 0,
    var leftCount: Int = 0,
    var type: Int = 0,
    var status: Int = 0,
) {
    fun isTimeLimited() = type == 1

    fun isCompleted() = status == 1
}
