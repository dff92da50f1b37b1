/*
 * Declares an empty subclass of RewardAdHandler that adds no members.
 */
package com.lorsalin.video.dialog

import com.lorsalin.video.common.RewardAdHandler

class RewardDialogScope : RewardAdHandler()
