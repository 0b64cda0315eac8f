package com.evlavo.mfstream.ui

import com.evlavo.mfstream.R

/** User-picked tile density, mapped to a column count per screen width. */
object TileSizing {
    /** Ordered from smallest to biggest. */
    val SIZES = listOf("small", "medium", "large", "huge", "poster", "full")

    /**
     * Unknown sizes fall back to this in both labelRes and columns.
     */
    const val DEFAULT = "medium"

    fun labelRes(size: String): Int = when (size) {
        "small"  -> R.string.ts_small
        "medium" -> R.string.ts_medium
        "large"  -> R.string.ts_large
        "huge"   -> R.string.ts_huge
        "poster" -> R.string.ts_poster
        "full"   -> R.string.ts_full
        else     -> R.string.ts_medium
    }

    /** Pick a span count tuned to the given screen width + size. Width is in dp. */
    fun columns(widthDp: Float, size: String): Int = when (size) {
        "small"  -> (widthDp / 120).toInt().coerceIn(4, 9)
        "medium" -> (widthDp / 168).toInt().coerceIn(3, 7)
        "large"  -> (widthDp / 230).toInt().coerceIn(2, 5)
        "huge"   -> (widthDp / 320).toInt().coerceIn(1, 4)
        "poster" -> (widthDp / 460).toInt().coerceIn(1, 3)
        "full"   -> 1
        else     -> (widthDp / 168).toInt().coerceIn(3, 7)
    }
}
