package com.lorsalin.video

/**
 * Posted on the FlowBus once the main screen's permission flow is done and the SDKs have started.
 */
object AppReadyEvent
