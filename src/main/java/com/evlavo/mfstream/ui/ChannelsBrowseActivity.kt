/*
 * Shows a grid of channel cards fetched in the background, and tapping a card opens that channel's
 * archive. onCreate wires the views, sizes the grid columns from screen width and the session tile
 * size, then calls load. load refills the items list that the inner adapter reads from, and shows
 * either the count or an empty or error label. The manage button is shown only when
 * Session.isManager is true.
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ChannelCard
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads

class ChannelsBrowseActivity : AppCompatActivity() {

    private lateinit var grid: RecyclerView
    private lateinit var spinner: ProgressBar
    private lateinit var empty: TextView
    private lateinit var count: TextView

    /**
     * The adapter reads from this list. load replaces its contents in place, so the same adapter
     * instance stays attached to the grid.
     */
    private val items = ArrayList<ChannelCard>()
    private val adapter = ChannelCardAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels_browse)
        applySystemBarInsets(findViewById(R.id.chansRoot))

        findViewById<View>(R.id.chansBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.chansTitle).text = getString(R.string.channels)

        grid = findViewById(R.id.chansGrid)
        spinner = findViewById(R.id.chansSpinner)
        empty = findViewById(R.id.chansEmpty)
        count = findViewById(R.id.chansCount)
        findViewById<Button>(R.id.chansManage).apply {
            visibility = if (Session.isManager) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(Intent(this@ChannelsBrowseActivity, ChannelsActivity::class.java)) }
        }

        // The span count is computed once here from the current screen width.
        grid.layoutManager = GridLayoutManager(this, spanCount())
        grid.adapter = adapter
        load()
    }

    /**
     * Converts the width in pixels to dp and passes it with the tile size to TileSizing.columns.
     * For example, 1080 px at density 2.75 gives about 392.7 dp. The result is clamped to at least
     * 1, because GridLayoutManager rejects a span count below 1.
     */
    private fun spanCount(): Int {
        val dp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        return TileSizing.columns(dp, Session.tileSize).coerceAtLeast(1)
    }

    private fun load() {
        spinner.visibility = View.VISIBLE
        empty.visibility = View.GONE
        // Threads.bg gets the directory fetch as its work, then a success callback with the
        // channel list, then a failure callback with a message. Both callbacks hide the spinner.
        Threads.bg({ Api.channelsDirectory() }, { chans ->
            spinner.visibility = View.GONE
            items.clear(); items.addAll(chans)
            // The whole list was replaced, so the adapter is told that all of its data changed,
            // not just certain positions.
            adapter.notifyDataSetChanged()
            // An empty list leaves the count blank instead of showing "0". With 12 channels it
            // shows "12".
            count.text = if (items.isEmpty()) "" else items.size.toString()
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }, { msg ->
            spinner.visibility = View.GONE
            // On failure the empty label shows the error message, replacing its normal text.
            empty.text = msg
            empty.visibility = View.VISIBLE
        })
    }

    private fun open(c: ChannelCard) {
        startActivity(ArchiveActivity.channelIntent(this, c.key, c.name))
    }

    private inner class ChannelCardAdapter : RecyclerView.Adapter<ChannelCardVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ChannelCardVH(LayoutInflater.from(parent.context).inflate(R.layout.item_channel_card, parent, false))
        override fun onBindViewHolder(h: ChannelCardVH, position: Int) = h.bind(items[position])
        override fun getItemCount() = items.size
    }

    private inner class ChannelCardVH(v: View) : RecyclerView.ViewHolder(v) {
        private val root: View = v.findViewById(R.id.chanRoot)
        private val poster: ImageView = v.findViewById(R.id.chanPoster)
        private val avatar: ImageView = v.findViewById(R.id.chanAvatar)
        private val name: TextView = v.findViewById(R.id.chanName)
        private val meta: TextView = v.findViewById(R.id.chanMeta)
        private val badge: TextView = v.findViewById(R.id.chanCount)

        /**
         * Every field is set on every bind, because holders are recycled and would otherwise keep
         * the previous card's text, image or listener.
         */
        fun bind(c: ChannelCard) {
            name.text = c.name
            badge.text = c.count.toString()
            // The latest line is formatted through channel_latest only when it is non-blank;
            // otherwise it is cleared.
            meta.text = if (c.latest.isNotBlank()) getString(R.string.channel_latest, c.latest) else ""
            Images.load(poster, c.poster, R.drawable.poster_placeholder)
            // The avatar is hidden when blank. When present it is loaded with Glide and cropped to
            // a circle.
            if (c.avatar.isNotBlank()) {
                avatar.visibility = View.VISIBLE
                Glide.with(avatar).load(c.avatar).circleCrop().into(avatar)
            } else avatar.visibility = View.GONE
            root.setOnClickListener { open(c) }
        }
    }

    /**
     * Builds a plain launch intent; this screen reads no extras.
     */
    companion object { fun intent(ctx: Context) = Intent(ctx, ChannelsBrowseActivity::class.java) }
}
