package com.evlavo.mfstream.net

// Result of a page scan: a status, a message and the video entries it reports.
data class PageScan(
    val status: String,
    val message: String,
    val videos: List<String>,
)
