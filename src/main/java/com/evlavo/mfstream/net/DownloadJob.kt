package com.evlavo.mfstream.net

/** Download-queue-job. */
data class DownloadJob(
    val id: Long,
    val status: String,
    val progress: Int,
    val title: String,
    val url: String,
    val channel: String,
    val message: String,
    val mediaId: Long,
)
