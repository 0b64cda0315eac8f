package com.evlavo.mfstream.net

/** Видео в «ролике»: id, slug, заголовок и набор тумб-кадров. */
data class RollVideo(val id: Long, val slug: String, val title: String, val shots: List<RollShot>)
