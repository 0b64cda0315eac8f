package com.evlavo.mfstream.net

/** Состояние лайков/планов/комментов одного ролика. */
data class ShotState(val counts: Map<String, Int>, val mine: List<String>, val comments: List<Comment>)
