package com.evlavo.mfstream.ui

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Tile

// Shared tile badge overlays: render a tile's info (access level, lengths,
// quality, origin, actors, actions, watched) as small overlay labels on its card.

// Tag palette.
private const val SURF = 0xFF222230.toInt()
private const val SCRIM = 0xB8000000.toInt()
private const val GREY = 0xFFA0A0AD.toInt()
private const val PUBLIC = 0xFF4EC27C.toInt()   // green

/**
 * Any other kind, including blank, shows the video glyph.
 */
fun kindGlyph(kind: String): String = when (kind) {
    "audio" -> "🎵"; "image" -> "🖼"; "document" -> "📄"; else -> "🎥"
}

/**
 * Unknown tiers fall back to the scrim colour.
 */
private fun resColour(tier: String): Int = when (tier) {
    "1K" -> 0xFF0891B2.toInt(); "2K" -> 0xFFEA580C.toInt(); "4K" -> 0xFFDC2626.toInt()
    "8K" -> 0xFFC026D3.toInt(); "12K" -> 0xFF7C3AED.toInt(); else -> SCRIM
}

/** Bind the badge overlays onto a tile card. No-op for views lacking the overlay
 *  ids. */
fun bindTileCard(itemView: View, t: Tile) {
    // Only tileAccess is checked. Once it exists, the other overlay ids are taken as present.
    val access = itemView.findViewById<TextView?>(R.id.tileAccess) ?: return
    val sub = itemView.findViewById<TextView>(R.id.tileSub)
    val tags = itemView.findViewById<TextView>(R.id.tileTags)
    val kind = itemView.findViewById<TextView>(R.id.tileKind)
    val res = itemView.findViewById<TextView>(R.id.tileRes)
    val watched = itemView.findViewById<TextView>(R.id.tileWatched)

    // Access — private (padlock), public (globe) or a group, always visible.
    when (t.accessLevel) {
        "public" -> { access.text = "🌐 " + itemView.context.getString(R.string.access_public); access.setTextColor(PUBLIC) }
        "private", "" -> { access.text = "🔒 " + itemView.context.getString(R.string.access_private); access.setTextColor(GREY) }
        else -> { access.text = "👥 ${t.accessLevel}"; access.setTextColor(GREY) }
    }
    access.backgroundTintList = ColorStateList.valueOf(SURF)
    access.visibility = View.VISIBLE

    // Sub line — length · dimensions · size.
    val subParts = buildList {
        if (t.durationLabel.isNotBlank()) add(t.durationLabel)
        // Dimensions are shown only when both are known (positive).
        if (t.width > 0 && t.height > 0) add("${t.width}×${t.height}")
        if (t.sizeLabel.isNotBlank()) add(t.sizeLabel)
    }
    // Every overlay sets its visibility on both paths, because recycled cards keep the last tile's
    // state.
    if (subParts.isEmpty()) sub.visibility = View.GONE
    else { sub.text = subParts.joinToString(" · "); sub.visibility = View.VISIBLE }

    // Tags — actions + origin + actors (not the file-kind glyph, which has its
    // own badge).
    val tagParts = buildList {
        // At most 3 actions and 3 actors, so up to 7 tags.
        for (c in t.actions.take(3)) add("🏷 $c")
        // A blank flag falls back to the globe glyph.
        if (t.origin.isNotBlank()) add("${t.originFlag.ifBlank { "🌍" }} ${t.origin}")
        for (a in t.actors.take(3)) add("👤 $a")
    }
    if (tagParts.isEmpty()) tags.visibility = View.GONE
    else { tags.text = tagParts.joinToString(" · "); tags.visibility = View.VISIBLE }

    // Kind — icon-only.
    kind.text = kindGlyph(t.kind)
    kind.backgroundTintList = ColorStateList.valueOf(SURF)

    // Resolution — colour-coded; hidden if unknown.
    if (t.res.isBlank()) { res.visibility = View.GONE }
    else { res.text = t.res; res.backgroundTintList = ColorStateList.valueOf(resColour(t.res)); res.visibility = View.VISIBLE }

    // Watched — overlay + icon.
    if (!t.watched) { watched.visibility = View.GONE }
    else {
        watched.text = "✓ " + itemView.context.getString(R.string.watched)
        watched.backgroundTintList = ColorStateList.valueOf(SCRIM)
        watched.visibility = View.VISIBLE
    }
}
