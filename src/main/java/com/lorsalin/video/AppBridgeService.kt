/*
 * Declares the ARouter provider type that appBridgeManager in Base.kt casts its lookup to.
 */
package com.lorsalin.video

import com.alibaba.android.arouter.facade.template.IProvider

interface AppBridgeService : IProvider
