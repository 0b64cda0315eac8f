package com.evlavo.mfstream.net

/**
 * Filter & sort state for the Archive view. Empty strings mean "no filter".
 * [isDefault] ignores [sort] and [channelLabel].
 */
data class ArchiveFilter(
    val q: String = "",                 // free-text search
    val sort: String = "newest",
    val action: String = "",
    val origin: String = "",
    val channel: String = "",
    val channelLabel: String = "",      // display label for the selected channel
    val year: Int = 0,                  // 0 = any
    val month: Int = 0                  // 0 = any
) {
    /**
     * Whitespace-only fields count as unset here, since isBlank is used; year and month must both
     * be 0 to qualify.
     */
    val isDefault: Boolean
        get() = q.isBlank() && action.isBlank() && origin.isBlank() &&
            channel.isBlank() && year == 0 && month == 0
}
