/*
 * Holds one catalog entry and formats its duration, taken as seconds, as a clock-style label.
 */
package com.evlavo.kanal3

data class Title(
    val slug: String,
    val title: String,
    val category: String,
    val duration: Double,
    val poster: String,
    val hls: String,
) {
    /** Human-friendly duration, e.g. "1:48:02" or "7:17". */
    fun durationLabel(): String {
        // Fractions are truncated, so 6482.9 gives 1:48:02.
        val total = duration.toInt()
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) {
            "%d:%02d:%02d".format(h, m, s)
        } else {
            "%d:%02d".format(m, s)
        }
    }
}
