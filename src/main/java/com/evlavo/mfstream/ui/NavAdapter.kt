/*
 * Shows a list of MenuItem rows, each with a label and an optional glyph. The row whose key equals
 * activeKey is marked selected, and taps are passed to onClick. activeKey is fixed when the
 * adapter is built, while submit replaces the list.
 */
package com.evlavo.mfstream.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.MenuItem

/**
 * Menu rows; the row whose key matches [activeKey] is shown selected.
 * Clicks report the tapped MenuItem to [onClick].
 */
class NavAdapter(
    private var items: List<MenuItem>,
    private val activeKey: String,
    private val onClick: (MenuItem) -> Unit,
) : RecyclerView.Adapter<NavAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val glyph: TextView = v.findViewById(R.id.navGlyph)
        val label: TextView = v.findViewById(R.id.navLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_nav, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.label.text = item.label
        holder.glyph.text = item.glyph
        // A blank glyph is removed from the layout rather than left as empty space. Both branches
        // are set because recycled holders keep the previous row's visibility.
        holder.glyph.visibility = if (item.glyph.isBlank()) View.GONE else View.VISIBLE
        // Set on every bind so a recycled view does not carry over the selected state of the row
        // it showed before.
        holder.itemView.isSelected = item.key == activeKey
        holder.itemView.setOnClickListener { onClick(item) }
    }

    fun submit(newItems: List<MenuItem>) {
        items = newItems
        // Rebinds every row with no diffing, which is simple but redraws the whole list on each
        // submit.
        notifyDataSetChanged()
    }
}
