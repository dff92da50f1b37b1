/*
 * Singleton keys for FlowBus: each object names one event, and any value travels beside it in
 * post.
 */
package com.lorsalin.video.flowbus

object AdInitCompletedEvent

/** Posted when the account's app type (normal or with coins) is known or changes. */
object AppTypeChangedEvent

/** Value: the AppReward just credited. */
object GotRedAndCoinEvent

/** Value: the AppReward to show once the reward dialog is gone. */
object RewardSuccessDialogShowEvent

/** Value: the sign red dot count. */
object SignRedDotShowEvent

/** Value: the tab name to switch to (the video tab when absent). */
object SwitchTabEvent

/** Value: the task red dot count. */
object TaskRedDotShowEvent
