package com.evlavo.mfstream.ui

import com.evlavo.kanal3.Title

/** Text formats shared by the cards, the detail page and the downloads screen. */
object Format {
    /** "1:48:02" or "7:17", fractional seconds truncated: the rule of Title.durationLabel. */
    fun duration(seconds: Double): String = Title("", "", "", seconds, "", "").durationLabel()

    /** Category and duration, whichever are set, joined by " · ". */
    fun tileMeta(category: String, duration: Double): String =
        listOfNotNull(category.ifBlank { null }, if (duration > 0) duration(duration) else null).joinToString(" · ")

    /** A readable size in decimal units: "1.5 GB", "240 MB", "12 KB". */
    fun size(bytes: Long): String = when {
        bytes >= 1_000_000_000 -> "%.1f GB".format(bytes / 1e9)
        bytes >= 1_000_000 -> "%.0f MB".format(bytes / 1e6)
        else -> "%d KB".format(bytes / 1000)
    }
}
