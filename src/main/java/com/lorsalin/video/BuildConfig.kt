/*
 * Fixes the build flavour name as a compile-time constant.
 */
package com.lorsalin.video

object BuildConfig {
    const val FLAVOR = "promotion"
}
