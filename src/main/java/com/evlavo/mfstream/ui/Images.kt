package com.evlavo.mfstream.ui

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide

/**
 * Shared Glide helpers for posters and avatars.
 */
object Images {
    /** Loads [url] center-cropped with a placeholder, or shows only the
     *  placeholder when [url] is null or blank. */
    fun load(view: ImageView, url: String?, placeholderRes: Int) {
        // Blank urls skip Glide, so only the placeholder resource is set, once a load still
        // pending for a recycled view is cleared.
        if (url.isNullOrBlank()) {
            Glide.with(view).clear(view)
            view.setImageResource(placeholderRes)
            return
        }
        Glide.with(view)
            .load(url)
            .placeholder(placeholderRes)
            .centerCrop()
            .into(view)
    }

    /** Shows [url] circle-cropped, or hides the view when there's no
     *  photo. The hide is set explicitly so a recycled view doesn't keep
     *  showing a previous photo. */
    fun avatar(view: ImageView, url: String?) {
        if (url.isNullOrBlank()) {
            view.visibility = View.GONE
            return
        }
        // Set back to visible because a recycled view may have been hidden by an earlier blank
        // url.
        view.visibility = View.VISIBLE
        Glide.with(view)
            .load(url)
            .circleCrop()
            .into(view)
    }
}
