package com.evlavo.mfstream.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * Android TV detection: true in television UI mode, with a leanback or television
 * system feature, or when the device has no touchscreen.
 */
fun Context.isTelevision(): Boolean {
    // A missing service gives null here, so detection falls through to the feature checks.
    val uiMode = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    val pm = packageManager
    // Any device without a touchscreen is treated as a television.
    return pm.hasSystemFeature("android.software.leanback") ||
        pm.hasSystemFeature("android.software.leanback_only") ||
        pm.hasSystemFeature("android.hardware.type.television") ||
        !pm.hasSystemFeature("android.hardware.touchscreen")
}

/** The same, called as a plain function on [ctx]. */
@JvmName("isTelevisionOf")
fun isTelevision(ctx: Context) = ctx.isTelevision()
