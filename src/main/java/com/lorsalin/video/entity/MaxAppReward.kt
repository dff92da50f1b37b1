/*
 * An immutable set of offered amounts; empty() returns one with every amount 0.
 */
package com.lorsalin.video.entity

/**
 * The reward offered for a task: red packet after a video, the smaller red packet without one
 * (both cents), and coins.
 */
class MaxAppReward(
    val redAmount: Long = 0,
    val onlyRedAmount: Long = 0,
    val coinAmount: Long = 0,
) {
    companion object {
        fun empty() = MaxAppReward()
    }
}
