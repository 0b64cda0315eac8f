package com.evlavo.mfstream.net

/** Один тумб ролик-формата: URL картинки + подпись времени. */
data class RollShot(val url: String, val time: String)
