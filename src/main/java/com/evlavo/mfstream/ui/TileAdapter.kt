package com.evlavo.mfstream.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Tile

/**
 * RecyclerView adapter for media tiles (poster + title + meta + resume bar).
 *
 * With the default item_tile layout every tile is sized so the grid shows
 * exactly `columns` per row, and the poster is pinned to a 16:9 height.
 * Padding and height are set in pixels.
 */
class TileAdapter(
    private var items: List<Tile>,
    /** Card layout — item_tile by default. */
    private val itemLayout: Int = R.layout.item_tile,
    private val onClick: (Tile) -> Unit,
) : RecyclerView.Adapter<TileAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val root: View = v.findViewById(R.id.tileRoot)
        val poster: ImageView = v.findViewById(R.id.poster)
        val resume: ProgressBar = v.findViewById(R.id.resume)
        val title: TextView = v.findViewById(R.id.tileTitle)
        val meta: TextView = v.findViewById(R.id.tileMeta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        // Only the default layout is resized; any other card layout keeps its own XML sizes.
        if (itemLayout == R.layout.item_tile) {
            val dm = parent.context.resources.displayMetrics
            val dpWidth = dm.widthPixels / dm.density
            val cols = TileSizing.columns(dpWidth, Session.tileSize)
            val side = (TILE_ROOT_PADDING_DP * dm.density).toInt()
            // Integer division can leave up to cols-1 px unused at the row end.
            val cellW = dm.widthPixels / cols                 // cell width in px
            // Example: 1080 px at density 2.75 with 3 columns gives cellW = 360, side = 16 and
            // posterH = 328*9/16 = 184.
            val posterH = (cellW - 2 * side) * 9 / 16         // 16:9 poster height, exact px
            // Width on the root, so every row holds exactly `cols` cells.
            v.findViewById<View>(R.id.tileRoot).let {
                it.updateLayoutParams { width = cellW }
            }
            (v.findViewById<View>(R.id.poster).parent as View).let {
                it.updateLayoutParams { height = posterH }
            }
        }
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val t = items[pos]
        holder.title.text = t.title
        holder.meta.text = Format.tileMeta(t.category, t.duration)
        Images.load(holder.poster, t.poster, R.drawable.poster_placeholder)

        // 0 (unstarted) and 100 (finished) hide the bar; only partial progress shows it.
        if (t.watchPercent in 1..99) {
            holder.resume.progress = t.watchPercent
            holder.resume.visibility = View.VISIBLE
        } else {
            // Set explicitly because recycled holders keep the previous tile's visibility.
            holder.resume.visibility = View.GONE
        }
        bindTileCard(holder.itemView, t)
        bindTileReactions(holder.itemView, t)
        holder.root.setOnClickListener { onClick(t) }
    }

    override fun getItemCount() = items.size

    fun submit(newItems: List<Tile>) {
        items = newItems
        // Redraws the whole list; no item diffing is done.
        notifyDataSetChanged()
    }

    private companion object {
        /** Horizontal space between tiles, per side. */
        const val TILE_ROOT_PADDING_DP = 6f
        /** Target tile width in dp. */
        const val TILE_TARGET_DP = 168f
    }
}
