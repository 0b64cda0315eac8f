package com.evlavo.mfstream.net

/** Disk and queue state. */
data class AppSettings(
    val diskFree: Double,
    val diskTotal: Double,
    val diskUsed: Double,
    val diskPct: Int,
    val paused: Boolean,
    val minFreeGb: Int,
    val queued: Int,
    val failed: Int,
    val gateOk: Boolean,
    val gateReason: String,
)
