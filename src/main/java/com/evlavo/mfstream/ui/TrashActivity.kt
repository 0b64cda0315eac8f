/*
 * Shows the server's trash list and lets the user restore or permanently delete single entries, or
 * empty the whole trash. Each action runs an Api call through Threads.bg with a success callback
 * and an error callback. The success callbacks edit the shared items list and then notify the
 * adapter, which reads that list directly for its count and bindings. Only onCreate fetches the
 * list (through reload); later actions patch it locally instead of fetching again, and errors only
 * show a toast.
 */
package com.evlavo.mfstream.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.TrashItem

/** Recently deleted ("Trash") — removed items that can be restored or deleted forever. */
class TrashActivity : AppCompatActivity() {

    /**
     * Backing list that Adapter reads directly; every change here must be followed by an adapter
     * notification, or the RecyclerView goes out of sync.
     */
    private val items = mutableListOf<TrashItem>()
    private val adapter = Adapter()
    private lateinit var list: RecyclerView
    private lateinit var spinner: ProgressBar
    private lateinit var emptyMsg: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trash)
        applySystemBarInsets(findViewById(R.id.trashRoot))

        findViewById<View>(R.id.trashBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.trashEmpty).setOnClickListener { emptyTrash() }

        list = findViewById(R.id.trashList)
        spinner = findViewById(R.id.trashSpinner)
        emptyMsg = findViewById(R.id.trashEmptyMsg)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        reload()
    }

    private fun reload() {
        // The spinner shows and the empty message hides until the fetch settles; on error the
        // empty message stays hidden.
        spinner.visibility = View.VISIBLE
        emptyMsg.visibility = View.GONE
        Threads.bg({ Api.trash() }, { res ->
            items.clear(); items += res
            adapter.notifyDataSetChanged()
            spinner.visibility = View.GONE
            emptyMsg.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }, { msg -> spinner.visibility = View.GONE; toast(msg) })
    }

    private fun restore(item: TrashItem) {
        Threads.bg({ Api.trashRestore(item.id) }, {
            toast(getString(R.string.trash_restored)); removeRow(item)
        }, { msg -> toast(msg) })
    }

    private fun purge(item: TrashItem) {
        Threads.bg({ Api.trashPurge(item.id) }, {
            toast(getString(R.string.trash_deleted_forever)); removeRow(item)
        }, { msg -> toast(msg) })
    }

    private fun emptyTrash() {
        // When nothing is listed, no request is sent.
        if (items.isEmpty()) return
        Threads.bg({ Api.trashEmpty() }, { count ->
            toast(getString(R.string.trash_emptied, count))
            // The list is cleared locally rather than fetched again; count is used only in the
            // message.
            items.clear(); adapter.notifyDataSetChanged(); emptyMsg.visibility = View.VISIBLE
        }, { msg -> toast(msg) })
    }

    private fun removeRow(item: TrashItem) {
        // Looks the row up by id rather than by its bound position, because earlier removals shift
        // positions; pos is -1 if the row is already gone, for example after emptying, and then
        // only the empty message is updated.
        val pos = items.indexOfFirst { it.id == item.id }
        if (pos >= 0) { items.removeAt(pos); adapter.notifyItemRemoved(pos) }
        emptyMsg.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_trash, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, position: Int) {
            val item = items[position]
            h.title.text = item.title
            // Sets an empty string instead of skipping the assignment, so a recycled row does not
            // keep the previous item's date.
            h.date.text = if (item.deletedAt.isNotBlank()) getString(R.string.trash_deleted_at, item.deletedAt) else ""
            Images.load(h.poster, item.poster, R.drawable.poster_placeholder)
            // Each listener captures this item and is replaced on every bind.
            h.restore.setOnClickListener { restore(item) }
            h.delete.setOnClickListener { purge(item) }
        }
    }

    private class VH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.trashPoster)
        val title: TextView = v.findViewById(R.id.trashItemTitle)
        val date: TextView = v.findViewById(R.id.trashItemDate)
        val restore: Button = v.findViewById(R.id.trashRestore)
        val delete: Button = v.findViewById(R.id.trashDelete)
    }
}
