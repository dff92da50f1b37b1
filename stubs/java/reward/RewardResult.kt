// Stand-in for the coin SDK's coin reward result.
package reward

class RewardResult(var coinAmount: Long = 0, var balance: Long = 0)
