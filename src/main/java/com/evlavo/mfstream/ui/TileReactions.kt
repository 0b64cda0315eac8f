package com.evlavo.mfstream.ui

import android.content.res.ColorStateList
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.media3.exoplayer.offline.Download
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.Tile
import com.evlavo.mfstream.offline.Downloads

/** Wire a tile row's reaction buttons + download button. Manager-only
 *  buttons (feature / rate) stay hidden for non-managers. bindDownload
 *  paints the per-tile store state (⬇ / ⬇ % / ✓ / ⚠). */
fun bindTileReactions(itemView: View, t: Tile) {
    // Every handler below writes straight into t, so the row's Tile stays the state the next bind
    // paints from.
    val love = itemView.findViewById<TextView>(R.id.icoLoved)
    val fav = itemView.findViewById<TextView>(R.id.icoFav)
    val hot = itemView.findViewById<TextView>(R.id.icoHot)
    val dev = itemView.findViewById<TextView>(R.id.icoDevil)
    val dlB = itemView.findViewById<TextView>(R.id.icoDownload)
    // The row shows this tile until it is bound to another; a late answer then restyles nothing.
    itemView.tag = t

    /* Download is not behind the manager gate; the button reflects the
     * per-tile store state on its own. */
    bindDownload(dlB, t)

    // Love / favorite / hot / devil apply to everyone. Un-reacting is allowed.
    // Love tints its glyph; the others show a coloured pill while on.
    fun styleLove() {
        if (itemView.tag !== t) return
        love.text = if (t.loved) "❤" else "♡"; tintOnOff(love, t.loved, LOVE)
    }
    fun styleFav() { if (itemView.tag === t) pillOnOff(fav, t.favorite, FAV) }
    fun styleHot() { if (itemView.tag === t) pillOnOff(hot, t.hot, HOT) }
    fun styleDevil() { if (itemView.tag === t) pillOnOff(dev, t.devil, DEVIL) }

    styleLove()
    love.setOnClickListener {
        // The local flip is painted at once; the server's answer then overwrites it, so a tap that
        // lost a race settles on what the server holds. A failed request takes the flip back.
        t.loved = !t.loved; styleLove()
        Threads.bg({ Api.react(t.id, "love") },
            { r -> t.loved = (r.mine == "love"); styleLove() }, { t.loved = !t.loved; styleLove() })
    }
    styleFav()
    fav.setOnClickListener {
        t.favorite = !t.favorite; styleFav()
        Threads.bg({ Api.favorite(t.id) },
            { v -> t.favorite = (v == true); styleFav() }, { t.favorite = !t.favorite; styleFav() })
    }
    styleHot()
    hot.setOnClickListener {
        t.hot = !t.hot; styleHot()
        Threads.bg({ Api.hot(t.id) },
            { v -> t.hot = (v == true); styleHot() }, { t.hot = !t.hot; styleHot() })
    }
    styleDevil()
    dev.setOnClickListener {
        t.devil = !t.devil; styleDevil()
        Threads.bg({ Api.devil(t.id) },
            { v -> t.devil = (v == true); styleDevil() }, { t.devil = !t.devil; styleDevil() })
    }

    /* Manager-only reactions: featured curation + star rating. */
    val isMgr = Session.isManager

    val ftB = itemView.findViewById<TextView>(R.id.icoFeatured)
    // This is set on every bind, not only for managers, so a view first bound for a manager is
    // hidden again for a non-manager.
    ftB.visibility = if (isMgr) View.VISIBLE else View.GONE
    if (isMgr) {
        fun styleFeat() {
            if (itemView.tag !== t) return
            ftB.text = if (t.featured) "⭐" else "☆"
            tintOnOff(ftB, t.featured, GOLD)
        }
        styleFeat()
        ftB.setOnClickListener {
            t.featured = !t.featured; styleFeat()
            Threads.bg({ Api.feature(t.id) },
                { v -> t.featured = (v == true); styleFeat() }, { t.featured = !t.featured; styleFeat() })
        }
    }

    val rtB = itemView.findViewById<TextView>(R.id.icoRating)
    // This is set on every bind so the rating button never stays visible from an earlier manager
    // binding.
    rtB.visibility = if (isMgr) View.VISIBLE else View.GONE
    if (isMgr) {
        fun styleRate() {
            if (itemView.tag !== t) return
            // Zero means unrated and shows a hollow star; 1 to 10 shows the number.
            rtB.text = if (t.rating > 0) "★ ${t.rating}" else "☆"
            tintOnOff(rtB, t.rating > 0, GOLD)
        }
        styleRate()
        rtB.setOnClickListener { anchor ->
            val menu = PopupMenu(anchor.context, anchor)
            // Item ids double as rating values: 0 is "none" and 1 to 10 are the stars, so itemId
            // goes straight to the rating.
            menu.menu.add(0, 0, 0, anchor.context.getString(R.string.rating_none))
            for (s in 1..10) menu.menu.add(0, s, s, "★ $s")
            menu.setOnMenuItemClickListener { mi ->
                val chosen = mi.itemId
                val before = t.rating
                t.rating = chosen; styleRate()
                Threads.bg({ Api.rate(t.id, chosen) },
                    { r -> t.rating = r; styleRate() }, { t.rating = before; styleRate() })
                // Returning true marks the click as handled.
                true
            }
            menu.show()
        }
    }

    // Film-roll indicator.
    val rollIco = itemView.findViewById<TextView>(R.id.icoRoll)
    rollIco.visibility = if (t.filmRoll) View.VISIBLE else View.GONE
}

private const val GREY    = 0xFFA0A0AD.toInt()
private const val GOLD    = 0xFFF5B301.toInt()   // gold — stars, active states

private const val HOT   = 0xFFEA580C.toInt()
private const val DEVIL = 0xFFDC2626.toInt()
private const val LOVE  = 0xFFE0245E.toInt()
private const val FAV   = 0xFF3B82F6.toInt()

private const val DL_ACTIVE = 0xFF3B82F6.toInt()   // progress
private const val DL_DONE   = 0xFF22C55E.toInt()
private const val DL_FAIL   = 0xFFDC2626.toInt()

/** ON = onColor at full opacity, OFF = grey at 70% alpha so the icon steps
 *  back without turning invisible. Clears any background. */
private fun tintOnOff(tv: TextView, on: Boolean, onColor: Int) {
    tv.setTextColor(if (on) onColor else GREY)
    tv.alpha = if (on) 1f else 0.7f
    // The background is cleared so a pill from earlier styling of this view never lingers under a
    // tinted glyph.
    tv.background = null
}

private fun pillOnOff(tv: TextView, on: Boolean, pillColor: Int) {
    if (on) {
        tv.setBackgroundResource(R.drawable.reaction_pill)
        tv.backgroundTintList = ColorStateList.valueOf(pillColor)
        tv.alpha = 1f
    } else {
        tv.background = null
        tv.backgroundTintList = null
        // Off pills dim further than off tints (0.45 vs 0.7) because their background is removed
        // as well.
        tv.alpha = 0.45f
    }
}

/** Paint the per-tile download button based on the store state. The button
 *  tap triggers enqueue (if idle), remove (if active or done), or retry (if failed). */
private fun bindDownload(tv: TextView, t: Tile) {
    val ctx = tv.context
    // Tiles that can't be stored lose the button and keep no listener.
    if (!Downloads.isDownloadable(t.hls)) { tv.visibility = View.GONE; return }
    tv.visibility = View.VISIBLE
    // A null snapshot means nothing is stored or queued for this stream.
    val dl = Downloads.snapshot(ctx, t.hls)
    when {
        dl == null -> {
            tv.text = "⬇"
            tv.setTextColor(GREY)
            tv.alpha = 0.7f
            tv.background = null
            tv.setOnClickListener { Downloads.enqueue(ctx, t) }
        }
        dl.state == Download.STATE_COMPLETED -> {
            tv.text = "✓"
            tv.setTextColor(DL_DONE)
            tv.alpha = 1f
            tv.background = null
            tv.setOnClickListener { Downloads.remove(ctx, t.hls) }
        }
        dl.state == Download.STATE_FAILED -> {
            tv.text = "⚠"
            tv.setTextColor(DL_FAIL)
            tv.alpha = 1f
            tv.background = null
            tv.setOnClickListener { Downloads.enqueue(ctx, t) }    // retry
        }
        else -> {
            val pct = Downloads.percentInt(dl)
            // Zero percent shows an ellipsis rather than "0%", for example while the download is
            // still queued.
            tv.text = if (pct > 0) "⬇ $pct%" else "⬇ …"
            tv.setTextColor(DL_ACTIVE)
            tv.alpha = 1f
            tv.background = null
            tv.setOnClickListener { Downloads.remove(ctx, t.hls) }
        }
    }
}
