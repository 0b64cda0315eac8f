package com.evlavo.mfstream.ui

import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Pushes this view's own padding past the system bars so its content isn't drawn behind the
 * status bar / navigation bar. The padding present when this is called is kept as the base and
 * only augmented by the insets, so repeated inset passes never stack. [top] and [bottom] choose
 * whether those edges are inset; left and right always are.
 */
fun View.applySystemBarInsets(top: Boolean = true, bottom: Boolean = true) {
    // The padding is captured once, before any inset pass, so each pass adds insets to this base
    // instead of to padding it already added.
    val basePadLeft = paddingLeft
    val basePadTop = paddingTop
    val basePadRight = paddingRight
    val basePadBottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val s = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            basePadLeft + s.left,
            basePadTop + if (top) s.top else 0,
            basePadRight + s.right,
            basePadBottom + if (bottom) s.bottom else 0,
        )
        // The insets are returned unconsumed, so they are passed on unchanged.
        insets
    }
    // Asks for an inset pass so the listener also runs when the view is already attached.
    ViewCompat.requestApplyInsets(this)
}

/** The same, called as a plain function on [view]. */
fun applySystemBarInsets(view: View) = view.applySystemBarInsets()
