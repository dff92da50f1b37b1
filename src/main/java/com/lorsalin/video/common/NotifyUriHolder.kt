/*
 * Parses a fixed string into a Uri once and returns that single instance.
 */
package com.lorsalin.video.common

import androidx.core.net.toUri

class NotifyUriHolder {
    companion object {
        private val uri = "com.short.video.sdd.daily.notify".toUri()
        fun getUri() = uri
    }
}
