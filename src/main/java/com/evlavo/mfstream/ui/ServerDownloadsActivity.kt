/*
 * Shows the server's download jobs, lets the user queue a URL and clears removable jobs. Each
 * refresh calls Api.serverDownloads through Threads.bg. On success, bind replaces the shared items
 * list, which the adapter reads by position, and scheduleIfActive then decides whether to post
 * tick for another load. onStart begins the cycle and onStop removes any pending tick. Adding and
 * clearing each trigger a fresh load once the server answers.
 */
package com.evlavo.mfstream.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.DownloadJob
import com.evlavo.mfstream.net.Threads

/**
 * The managed-server download queue. Queue a URL and watch the server fetch it.
 */
class ServerDownloadsActivity : AppCompatActivity() {

    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var url: EditText
    private lateinit var clearBtn: Button

    /**
     * The single backing list for JobAdapter and JobVH; it changes only in bind, which notifies
     * the adapter right after.
     */
    private val items = ArrayList<DownloadJob>()
    private val adapter = JobAdapter()

    private val poll = Handler(Looper.getMainLooper())
    /**
     * Posting and removing this one instance on poll lets scheduleIfActive and onStop cancel a
     * pending refresh.
     */
    private val tick = object : Runnable {
        override fun run() {
            load()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_downloads)

        applySystemBarInsets(findViewById(R.id.srvdlRoot))

        findViewById<View>(R.id.srvdlBack).setOnClickListener { finish() }

        list = findViewById(R.id.srvdlList)
        empty = findViewById(R.id.srvdlEmpty)
        url = findViewById(R.id.srvdlUrl)
        clearBtn = findViewById(R.id.srvdlClear)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<Button>(R.id.srvdlAdd).setOnClickListener { add() }
        clearBtn.setOnClickListener { clear() }
    }

    override fun onStart() {
        super.onStart()
        // Fetches at once on every start, which also restarts polling that onStop halted.
        load()
    }

    override fun onStop() {
        super.onStop()
        // Removing tick stops a queued refresh from firing while the screen is hidden.
        poll.removeCallbacks(tick)
    }

    private fun load() {
        // On failure the list is left unchanged and scheduleIfActive works from the previous
        // items, so a live job keeps being retried.
        Threads.bg({ Api.serverDownloads() }, { bind(it) }, { scheduleIfActive() })
    }

    private fun bind(jobs: List<DownloadJob>) {
        items.clear()
        items += jobs
        adapter.notifyDataSetChanged()
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE

        // Clearing is offered only for queued or error jobs. For example, jobs [downloading, done]
        // count 0 and hide the button.
        val removable = items.count { it.status == "queued" || it.status == "error" }
        clearBtn.visibility = if (removable > 0) View.VISIBLE else View.GONE

        scheduleIfActive()
    }

    // Only poll while something is actually in flight.
    private fun scheduleIfActive() {
        // Removing first keeps at most one tick pending when loads from add, clear and polling
        // overlap.
        poll.removeCallbacks(tick)
        if (items.isEmpty()) return
        val live = items.any {
            it.status == "queued" || it.status == "downloading" || it.status == "importing"
        }
        // Polls every 2.5 s. A list holding only done or error jobs stops polling until the next
        // onStart, add or clear. An answer that arrives after onStop schedules nothing; onStart
        // polls again.
        if (live && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) poll.postDelayed(tick, 2500)
    }

    private fun add() {
        val u = url.text.toString().trim()
        // Blank or whitespace-only input sends no request.
        if (u.isBlank()) return
        // n is treated as a count. Any positive value reports queued, and zero or less reports a
        // bad URL; the field is emptied in both cases.
        Threads.bg({ Api.downloadAdd(u) }, { n ->
            url.setText("")
            toast(if (n > 0) getString(R.string.download_queued) else getString(R.string.download_bad_url))
            load()
        }, { toast(it) })
    }

    private fun clear() {
        // Stays disabled until either callback runs, so a second clear request can't be sent
        // meanwhile.
        clearBtn.isEnabled = false
        Threads.bg({ Api.clearDownloadQueue() }, { n ->
            clearBtn.isEnabled = true
            // n fills the format argument of the cleared message.
            toast(getString(R.string.settings_cleared, n))
            load()
        }, {
            clearBtn.isEnabled = true
            toast(it)
        })
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * A status outside the five known values is shown as the raw server string.
     */
    private fun statusLabel(s: String): String = when (s) {
        "queued" -> getString(R.string.dl_queued)
        "downloading" -> getString(R.string.dl_downloading)
        "importing" -> getString(R.string.dl_importing)
        "done" -> getString(R.string.dl_done)
        "error" -> getString(R.string.dl_error)
        else -> s
    }

    private inner class JobAdapter : RecyclerView.Adapter<JobVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            JobVH(LayoutInflater.from(parent.context).inflate(R.layout.item_dljob, parent, false))

        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: JobVH, position: Int) = h.bind(items[position])
    }

    private inner class JobVH(v: View) : RecyclerView.ViewHolder(v) {
        private val title: TextView = v.findViewById(R.id.dljTitle)
        private val status: TextView = v.findViewById(R.id.dljStatus)
        private val bar: ProgressBar = v.findViewById(R.id.dljBar)
        private val msg: TextView = v.findViewById(R.id.dljMsg)

        fun bind(j: DownloadJob) {
            // Falls back to the channel and then to the URL when the earlier value is blank.
            title.text = j.title.ifBlank { j.channel.ifBlank { j.url } }

            // Only these two states get a percentage and a visible bar. For example, progress 40
            // appends " 40%" to the label.
            val active = j.status == "downloading" || j.status == "importing"
            status.text = statusLabel(j.status) +
                if (active) " ${j.progress}%" else ""

            bar.visibility = if (active) View.VISIBLE else View.GONE
            // Set even while hidden, so a reused holder always carries the current job's value.
            bar.progress = j.progress

            val showMsg = j.status == "error" && j.message.isNotBlank()
            msg.visibility = if (showMsg) View.VISIBLE else View.GONE
            if (showMsg) msg.text = j.message
        }
    }
}
