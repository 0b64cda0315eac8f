package com.evlavo.mfstream.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Rail
import com.evlavo.mfstream.net.Tile

/**
 * A vertical list of titled horizontal rows. Each row hosts a TileAdapter, so off-screen tiles are
 * recycled within a row, and tile views are shared between rows through a common pool.
 */
class RailAdapter(
    private var rails: List<Rail>,
    private val onTileClick: (Tile) -> Unit,
) : RecyclerView.Adapter<RailAdapter.VH>() {

    // Shared across every inner row so tile views recycle across the whole scroll.
    private val pool = RecyclerView.RecycledViewPool()

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.railTitle)
        val list: RecyclerView = v.findViewById(R.id.railList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rail, parent, false)
        return VH(v).apply {
            list.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            // Every row shares one pool, which is attached once when the row is created and before
            // any adapter is set.
            list.setRecycledViewPool(pool)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val rail = rails[position]
        holder.title.text = rail.title
        // Each bind gives the row a new TileAdapter, while its layout manager and pool stay the
        // same.
        holder.list.adapter = TileAdapter(rail.items, onClick = onTileClick)
    }

    override fun getItemCount() = rails.size

    fun submit(newRails: List<Rail>) {
        rails = newRails
        // This rebinds every row, so every row gets a new TileAdapter even when its rail is
        // unchanged.
        @Suppress("NotifyDataSetChanged") notifyDataSetChanged()
    }
}
