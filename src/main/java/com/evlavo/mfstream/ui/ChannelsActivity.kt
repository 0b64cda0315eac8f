/*
 * Lists the user's channels and lets them add, pull, edit and remove them, handing each Api call
 * to Threads.bg along with a success callback and an error callback that shows the message as a
 * toast. The shared items list backs the adapter and is replaced wholesale by load(). A successful
 * pull, edit or remove runs load() again, and so does an add whose status is "added", so the list
 * is re-read after each change. Each row's buttons call back into the activity's pull, editDialog
 * and remove for that row's channel.
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Channel
import com.evlavo.mfstream.net.Threads

/**
 * Channel manager: the list with a pull button plus Edit / Remove, and an
 * "add" field below. The list refreshes when a pull finishes.
 */
class ChannelsActivity : AppCompatActivity() {

    /**
     * The adapter's only data source; load()'s success callback is the only place it is mutated.
     */
    private val items = ArrayList<Channel>()
    private val adapter = ChannelAdapter()
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var addUrl: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels)
        applySystemBarInsets(findViewById(R.id.channelsRoot))

        findViewById<View>(R.id.channelsBack).setOnClickListener { finish() }
        list = findViewById(R.id.channelsList)
        empty = findViewById(R.id.channelsEmpty)
        addUrl = findViewById(R.id.channelsAddUrl)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<Button>(R.id.channelsAddBtn).setOnClickListener { add() }
        load()
    }

    private fun load() {
        Threads.bg({ Api.channels() }, { chs ->
            items.clear(); items.addAll(chs); adapter.notifyDataSetChanged()
            // The empty-state text is shown only when zero channels came back.
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }, { toast(it) })
    }

    private fun add() {
        val url = addUrl.text.toString().trim()
        // Input that is blank after trimming sends no request.
        if (url.isBlank()) return
        // The field is cleared on any successful reply. The list reloads only when the status is
        // exactly "added"; any other status string is shown inside the failure message.
        Threads.bg({ Api.channelAdd(url, "") }, { status ->
            addUrl.setText("")
            if (status == "added") {
                toast(getString(R.string.channels_added))
                load()
            } else toast(getString(R.string.channels_add_failed, status))
        }, { toast(it) })
    }

    /**
     * Runs a data-changing block and discards its result. done defaults to load(), so callers get
     * a refreshed list unless they pass something else. A thrown error skips done and is toasted.
     */
    private fun write(block: () -> Unit, done: () -> Unit = { load() }) {
        Threads.bg({ block() }, { done() }, { toast(it) })
    }

    private fun pull(c: Channel) {
        toast(getString(R.string.channels_pulling, c.name))
        Threads.bg({ Api.channelPull(c.id) }, { summary ->
            val msg = if (summary.isBlank()) getString(R.string.channels_pulled) else summary
            toast(msg); load()
        }, { toast(it) })
    }

    private fun editDialog(c: Channel) {
        // Converts 16dp to pixels, e.g. density 2.0 gives 32 px on the sides and 16 px on top.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0) }
        val name = EditText(this).apply { setText(c.name); hint = getString(R.string.channels_name) }
        val act = EditText(this).apply {
            // Actions are shown comma-separated so they can be edited as one line of text.
            setText(c.actions.joinToString(", ")); hint = getString(R.string.channels_actions_hint)
        }
        col.addView(name); col.addView(act)
        AlertDialog.Builder(this).setTitle(R.string.channels_edit).setView(col)
            .setPositiveButton(R.string.save) { _, _ ->
                write({
                    // Rename and actions run in order inside one block; if the rename throws, the
                    // actions update is not sent.
                    Api.channelRename(c.id, name.text.toString().trim())
                    Api.channelActions(c.id, act.text.toString().trim())
                })
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun remove(c: Channel) = write({ Api.channelRemove(c.id) })

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    private inner class ChannelAdapter : RecyclerView.Adapter<ChannelVH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int): ChannelVH =
            ChannelVH(LayoutInflater.from(p.context).inflate(R.layout.item_channel, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: ChannelVH, i: Int) = h.bind(items[i])
    }

    private inner class ChannelVH(v: View) : RecyclerView.ViewHolder(v) {
        private val avatar: ImageView = v.findViewById(R.id.chAvatar)
        private val name: TextView = v.findViewById(R.id.chName)
        private val sub: TextView = v.findViewById(R.id.chSub)
        private val pull: Button = v.findViewById(R.id.chPull)
        private val edit: Button = v.findViewById(R.id.chEdit)
        private val remove: Button = v.findViewById(R.id.chRemove)

        fun bind(c: Channel) {
            name.text = c.name
            val parts = ArrayList<String>()
            if (c.actions.isNotEmpty()) parts.add(c.actions.joinToString(" · "))
            // Builds the subtitle, e.g. actions [a, b], newCount 3 and total 10 give "a · b", the
            // new-count text and the total text joined by "  ·  "; the new part is omitted when
            // newCount is 0.
            if (c.newCount > 0) parts.add(getString(R.string.channels_new, c.newCount))
            parts.add(getString(R.string.channels_total, c.total))
            sub.text = parts.joinToString("  ·  ")
            // A blank avatar clears the image so a recycled row does not keep the previous
            // channel's picture.
            if (c.avatar.isNotBlank())
                Glide.with(avatar).load(c.avatar).into(avatar)
            else avatar.setImageDrawable(null)
            // Listeners are rebound on every bind so they capture the channel currently shown in
            // this row.
            pull.setOnClickListener { pull(c) }
            edit.setOnClickListener { editDialog(c) }
            remove.setOnClickListener { remove(c) }
        }
    }
}
