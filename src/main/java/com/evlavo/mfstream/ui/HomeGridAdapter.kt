package com.evlavo.mfstream.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Tile

/**
 * Browse grid: a poster tile with a progress bar once watching has
 * started, a meta line (category · duration), the title, an optional
 * channel / date line, and the extra card parts bound by [bindTileCard]
 * and [bindTileReactions].
 *
 * Spans two view types in one grid: [TYPE_HERO] (a single full-width
 * billboard, position 0) and [TYPE_TILE]. [spanSizeLookup] gives the hero
 * a whole row. Both use XML layouts (item_hero / item_grid_tile).
 */
class HomeGridAdapter(
    private var hero: Tile?,
    private var tiles: List<Tile>,
    /** Hero banner height in px, computed by the host screen. */
    private val heroHeightPx: Int,
    private val onHeroPlay: () -> Unit,
    private val onHeroInfo: () -> Unit,
    private val onTileClick: (Tile, Int) -> Unit,
    /** Long-press on a tile; when set, long-press also enters selection mode. */
    private val onTileLongClick: ((Tile, Int) -> Unit)? = null,
    /** Fired after any selection change so the host can refresh UI/toolbar. */
    private val onSelectChanged: (() -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // --- Multi-select ---
    // Long-press a tile to enter selection mode; subsequent taps toggle
    // tiles in and out of the selected set.
    var selectionMode = false
        private set
    /**
     * Holds tile ids, not adapter positions, so a selection is unaffected by the hero shifting
     * positions; insertion order is kept.
     */
    val selected = LinkedHashSet<Long>()

    fun enterSelection(seed: Tile) {
        selectionMode = true
        selected.add(seed.id)
        // Full rebind because every tile's check mark and click behaviour depend on selectionMode.
        notifyDataSetChanged()
        onSelectChanged?.invoke()
    }

    fun exitSelection() {
        selectionMode = false
        selected.clear()
        notifyDataSetChanged()
        onSelectChanged?.invoke()
    }

    private fun toggle(t: Tile) {
        // add() returns false when the id is already present, so a second tap on the same tile
        // removes it.
        if (!selected.add(t.id)) selected.remove(t.id)
        notifyDataSetChanged()
        onSelectChanged?.invoke()
    }

    private val hasHero get() = hero != null
    private val headerCount get() = if (hasHero) 1 else 0

    /**
     * Reads hasHero on every call, so the lookup follows submit() without being recreated.
     */
    fun spanSizeLookup(spanCount: Int) = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int =
            if (hasHero && position == 0) spanCount else 1
    }

    override fun getItemViewType(position: Int): Int =
        if (hasHero && position == 0) TYPE_HERO else TYPE_TILE

    override fun getItemCount(): Int = tiles.size + headerCount

    /**
     * Adapter positions are shifted by the hero. With a hero, position 1 maps to tiles[0]; without
     * one, position 0 does.
     */
    private fun tileAt(position: Int): Tile = tiles[position - headerCount]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HERO) {
            HeroVH(inflater.inflate(R.layout.item_hero, parent, false))
        } else {
            TileVH(inflater.inflate(R.layout.item_grid_tile, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeroVH) {
            // If the hero has been removed, nothing is bound.
            val h = hero ?: return
            // Replaces the XML height with the host-supplied value on every bind.
            holder.root.layoutParams = holder.root.layoutParams.apply { height = heroHeightPx }
            holder.title.text = h.title
            holder.tagline.text = Format.tileMeta(h.category, h.duration)
            Images.load(holder.backdrop, h.poster, R.drawable.poster_placeholder)
            holder.play.setOnClickListener { onHeroPlay() }
            holder.info.setOnClickListener { onHeroInfo() }
        } else if (holder is TileVH) {
            val t = tileAt(position)
            holder.title.text = t.title
            holder.meta.text = Format.tileMeta(t.category, t.duration)
            // Channel / date line, hidden when both are empty; `addedAt`
            // falls back to `releasedAt`. Null for layouts without the line.
            holder.channel?.let { view ->
                val parts = buildList {
                    if (t.channel.isNotBlank()) add("📺 ${t.channel}")
                    // A blank addedAt, not only an empty one, falls back to releasedAt.
                    val addedOrReleased = t.addedAt.ifBlank { t.releasedAt }
                    if (addedOrReleased.isNotBlank()) add("📅 $addedOrReleased")
                }
                if (parts.isEmpty()) {
                    view.visibility = View.GONE
                } else {
                    view.text = parts.joinToString(" · ")
                    view.visibility = View.VISIBLE
                }
            }
            Images.load(holder.poster, t.poster, R.drawable.poster_placeholder)
            // Resume bar only between 1% and 99% watched.
            if (t.watchPercent in 1..99) {
                holder.resume.progress = t.watchPercent
                holder.resume.visibility = View.VISIBLE
            } else {
                holder.resume.visibility = View.GONE
            }
            bindTileCard(holder.itemView, t)
            bindTileReactions(holder.itemView, t)
            // Check mark shown only for selected tiles in selection mode.
            holder.check?.visibility =
                if (selectionMode && t.id in selected) View.VISIBLE else View.GONE
            holder.root.setOnClickListener {
                // The index is into tiles, not the adapter. For example, adapter position 3 with a
                // hero reports 2.
                if (selectionMode) toggle(t) else onTileClick(t, position - headerCount)
            }
            holder.root.setOnLongClickListener {
                // Without a long-click callback the press isn't consumed, and long-press never
                // enters selection mode.
                if (onTileLongClick != null) {
                    // Once in selection mode, a long-press toggles the tile just like a tap.
                    if (!selectionMode) enterSelection(t) else toggle(t)
                    // Runs after the selection change, so the callback already sees the updated
                    // set.
                    onTileLongClick.invoke(t, position - headerCount)
                    true
                } else false
            }
        }
    }

    /** Swap hero + rows together with a single notify, so the span
     *  lookup never sees a mismatched hero and row list. */
    fun submit(newHero: Tile?, newTiles: List<Tile>) {
        hero = newHero
        tiles = newTiles
        notifyDataSetChanged()
    }

    class HeroVH(v: View) : RecyclerView.ViewHolder(v) {
        val root: View = v.findViewById(R.id.heroRoot)
        val backdrop: ImageView = v.findViewById(R.id.heroBackdrop)
        val title: TextView = v.findViewById(R.id.heroTitle)
        val tagline: TextView = v.findViewById(R.id.heroTagline)
        val play: Button = v.findViewById(R.id.heroPlay)
        val info: Button = v.findViewById(R.id.heroInfo)
    }

    class TileVH(v: View) : RecyclerView.ViewHolder(v) {
        val root: View = v.findViewById(R.id.tileRoot)
        val poster: ImageView = v.findViewById(R.id.poster)
        val resume: ProgressBar = v.findViewById(R.id.resume)
        val title: TextView = v.findViewById(R.id.tileTitle)
        val meta: TextView = v.findViewById(R.id.tileMeta)
        // Channel / date line; absent in some layouts.
        val channel: TextView? = v.findViewById(R.id.tileChannel)
        // Multi-select check mark; absent in some layouts.
        val check: TextView? = v.findViewById(R.id.tileCheck)
    }

    companion object {
        private const val TYPE_HERO = 0
        private const val TYPE_TILE = 1
    }
}
