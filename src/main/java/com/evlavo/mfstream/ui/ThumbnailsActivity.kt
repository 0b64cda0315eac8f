package com.evlavo.mfstream.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Threads

/**
 * Thumbnail tools — regenerate posters for videos already imported.
 *
 * Two flows:
 *  1. "Regenerate all" — regenerates posters in bulk.
 *  2. "Match from YouTube" — replaces posters of imported YouTube videos with
 *     their YouTube thumbnails.
 * Once a run is started (or already running), the screen polls the progress
 * endpoint until it finishes.
 */
class ThumbnailsActivity : AppCompatActivity() {

    private val ui = Handler(Looper.getMainLooper())
    private var poll: Runnable? = null

    private lateinit var bulk: Button
    private lateinit var youtube: Button
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool)
        applySystemBarInsets(findViewById(R.id.toolRoot))
        findViewById<View>(R.id.toolBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolTitle).text = getString(R.string.manage_thumbs)
        status = findViewById(R.id.toolStatus)

        val body = findViewById<LinearLayout>(R.id.toolBody)
        bulk = Button(this).apply {
            text = getString(R.string.thumb_bulk); isAllCaps = false
            setOnClickListener { start(all = true) }
        }
        youtube = Button(this).apply {
            text = getString(R.string.thumb_youtube); isAllCaps = false
            setOnClickListener { start(all = false) }
        }
        body.addView(bulk); body.addView(youtube)

        refresh()
    }

    /**
     * Cancels the queued tick so polling stops once the screen is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); poll?.let(ui::removeCallbacks) }

    /** Start the chosen run; poll progress while it runs. */
    private fun start(all: Boolean) {
        setEnabled(false)
        // A result of 0 means there was nothing to regenerate, so the buttons come back at once.
        // Any other code means a run is going, and they stay disabled until a poll reports it
        // stopped.
        Threads.bg({ if (all) Api.thumbBulk() else Api.thumbYoutube() }, { code ->
            if (code == 0) { toast(getString(R.string.thumb_none)); setEnabled(true) }
            else startPolling()   // started or already running → watch it
        }, { m -> toast(m); setEnabled(true) })
    }

    /** One-shot status check so re-opening the screen shows an in-flight run. */
    private fun refresh() {
        // A failed check is ignored and leaves the screen idle.
        Threads.bg({ Api.thumbProgress() }, { p -> if (p.running) startPolling() }, { })
    }

    private fun startPolling() {
        // Drops any earlier tick first, so start() and refresh() together never run two polling
        // loops.
        poll?.let(ui::removeCallbacks)
        val tick = object : Runnable {
            override fun run() {
                // A loop that a newer one replaced, or that outlived the screen, ends here.
                if (isDestroyed || poll !== this) return
                // A failed check retries after 2500 ms. A successful one only re-posts itself
                // while the run is still going.
                Threads.bg({ Api.thumbProgress() }, { p ->
                    setEnabled(!p.running)
                    // Status shows during a run, or after one that had work. Otherwise null hides
                    // it.
                    setStatus(if (p.running || p.total > 0)
                        getString(R.string.thumb_progress, p.done, p.total) +
                            (if (p.current.isNotBlank()) " · ${p.current}" else "") +
                            (if (p.err.isNotBlank()) " · ${p.err}" else "")
                    else null)
                    // Once the run stops the loop ends. The done toast appears only if the run had
                    // items.
                    if (p.running) ui.postDelayed(this, 1500)
                    else if (p.total > 0) toast(getString(R.string.thumb_done))
                }, { ui.postDelayed(this, 2500) })
            }
        }
        poll = tick
        ui.post(tick)
    }

    private fun setEnabled(on: Boolean) { bulk.isEnabled = on; youtube.isEnabled = on }
    private fun setStatus(t: String?) {
        status.text = t ?: ""
        status.visibility = if (t.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
