package com.evlavo.mfstream.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Person

/**
 * Adapter for person rows: photo or role glyph, name, and a meta line with
 * origin and video count. A positive [fixedWidthPx] pins each item's width.
 */
class PersonAdapter(
    private var items: List<Person>,
    private val kind: String,
    private val fixedWidthPx: Int = 0,
    private val onClick: (Person) -> Unit,
) : RecyclerView.Adapter<PersonAdapter.VH>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_person, parent, false)
        // Only a positive width overrides the layout; the default 0 keeps the width from the XML.
        if (fixedWidthPx > 0) v.findViewById<View>(R.id.personRoot).updateLayoutParams { width = fixedWidthPx }
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = items[position]
        val ctx = holder.itemView.context
        holder.name.text = p.name

        // The meta line joins origin and video count; either may be absent.
        val bits = ArrayList<String>()
        if (p.origin.isNotBlank()) bits.add(p.origin)
        // A zero or negative count is left out of the meta line.
        if (p.videoCount > 0) {
            // The count picks the plural form and also fills the format argument.
            bits.add(ctx.resources.getQuantityString(R.plurals.person_videos, p.videoCount, p.videoCount))
        }
        // With both parts, the line is origin, then " · ", then the count text. With only one part
        // there is no separator, and with neither the line is empty.
        holder.meta.text = bits.joinToString(" · ")

        // The visibility is set on every bind so a recycled row never keeps another person's star.
        holder.star.visibility = if (p.superstar) View.VISIBLE else View.GONE

        // Without a photo the role glyph stands in: 🎬 for producers, 🎭 otherwise.
        if (p.photo.isNotBlank()) {
            holder.glyph.visibility = View.GONE
            Images.load(holder.photo, p.photo, R.drawable.poster_placeholder)
        } else {
            // Clear the recycled view's image so no stale photo remains.
            holder.photo.setImageDrawable(null)
            holder.glyph.text = if (kind == "producer") "🎬" else "🎭"
            holder.glyph.visibility = View.VISIBLE
        }

        // The click lambda captures this row's person, so a recycled holder reports the current
        // item.
        holder.root.setOnClickListener { onClick(p) }
    }

    /**
     * This swaps the list reference rather than copying it, and redraws every row.
     */
    fun submit(newItems: List<Person>) { items = newItems; notifyDataSetChanged() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val root: View = v.findViewById(R.id.personRoot)
        val photo: ImageView = v.findViewById(R.id.personPhoto)
        val glyph: TextView = v.findViewById(R.id.personGlyph)
        val star: TextView = v.findViewById(R.id.personStar)
        val name: TextView = v.findViewById(R.id.personName)
        val meta: TextView = v.findViewById(R.id.personMeta)
    }
}
