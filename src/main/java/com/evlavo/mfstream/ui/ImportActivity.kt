/*
 * Lists the server's import folder and runs one import batch at a time. loadFolder fetches the
 * folder state and rebuilds the body. runImport asks the server for a new batch and hands its id
 * to startPolling. Each poll redraws the batch's files until the batch stops running, and then
 * loadFolder rebuilds the folder view. The batch id and the current poll runnable are the state
 * these steps share, and onDestroy cancels whichever poll is pending.
 */
package com.evlavo.mfstream.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ImportFile
import com.evlavo.mfstream.net.ImportState
import com.evlavo.mfstream.net.Threads

/**
 * Import from the server's import folder: lists the files found there, starts an import
 * (optionally as a slideshow) and polls its progress, every 1500ms while running and
 * 2500ms after a failed poll.
 */
class ImportActivity : AppCompatActivity() {

    /**
     * Main-thread handler that every poll runnable is posted to, so startPolling and onDestroy can
     * remove a pending one.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private lateinit var importBtn: Button
    private lateinit var slideshow: CheckBox
    /**
     * Id of the batch being polled, empty until importList reports a running batch or importStart
     * returns one.
     */
    private var batch = ""
    private var poll: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool)

        findViewById<View>(R.id.toolRoot).applySystemBarInsets()
        findViewById<View>(R.id.toolBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolTitle).text = getString(R.string.manage_import)
        body = findViewById(R.id.toolBody)
        status = findViewById(R.id.toolStatus)

        // The checkbox and button are built once and added again on every render.
        // body.removeAllViews runs first because a view that still has a parent can't be added a
        // second time.
        slideshow = CheckBox(this).apply { text = getString(R.string.import_slideshow) }
        importBtn = Button(this).apply {
            text = getString(R.string.import_run)
            isAllCaps = false
            setOnClickListener { runImport() }
        }

        loadFolder()
    }

    override fun onDestroy() {
        super.onDestroy()
        poll?.let { ui.removeCallbacks(it) }
    }

    private fun loadFolder() {
        setStatus(getString(R.string.loading))
        Threads.bg({ Api.importList() }, { st: ImportState ->
            body.removeAllViews()
            body.addView(TextView(this).apply {
                text = getString(R.string.import_folder_count, st.files.size, st.dir)
                setTextColor(getColor(R.color.text)); textSize = 15f
            })
            if (st.dupes > 0) {
                body.addView(Button(this).apply {
                    text = getString(R.string.import_review_dupes, st.dupes)
                    isAllCaps = false
                    setOnClickListener { startActivity(Intent(this@ImportActivity, DupesActivity::class.java)) }
                })
            }
            body.addView(slideshow)
            // An empty folder leaves the button disabled, so no import can start with no files.
            importBtn.isEnabled = st.files.isNotEmpty()
            body.addView(importBtn)
            for (f in st.files) body.addView(fileRow(f))
            setStatus(null)
            // Resume polling a batch that is already running.
            if (st.batch.isNotEmpty()) { batch = st.batch; startPolling() }
        }, { setStatus(it) })
    }

    private fun fileRow(f: ImportFile): TextView = TextView(this).apply {
        // Kind is shown only when it isn't blank, video or image, and a non-blank message replaces
        // it. A file with kind audio and no message gives "• a.mp3  — audio", and the same file
        // with message skipped gives "• a.mp3  — skipped".
        val kindTag = if (f.kind.isBlank() || f.kind == "video" || f.kind == "image") "" else "  — ${f.kind}"
        val msgTag = if (f.message.isNotBlank()) "  — ${f.message}" else kindTag
        text = "• ${f.name}$msgTag"
        setTextColor(getColor(R.color.text_dim)); textSize = 13f
    }

    private fun runImport() {
        // Disabled until the start call answers, so a second tap can't start another batch. An
        // empty id or an error enables it again.
        importBtn.isEnabled = false
        Threads.bg({ Api.importStart(slideshow.isChecked) }, { b ->
            if (b.isEmpty()) { toast(getString(R.string.import_none)); importBtn.isEnabled = true }
            else { batch = b; startPolling() }
        }, { toast(it); importBtn.isEnabled = true })
    }

    /** Poll the batch status every 1500ms while running, 2500ms after an error, until it stops running. */
    private fun startPolling() {
        poll?.let { ui.removeCallbacks(it) }
        val r = object : Runnable {
            override fun run() {
                // The runnable reposts itself, and poll keeps a handle to it so onDestroy can
                // cancel whichever post is pending. A run posted later by an answer still on its
                // way at onDestroy, or one of a replaced loop, ends here.
                if (isDestroyed || poll !== this) return
                // A failed status call retries after 2500ms with no limit, until the activity is
                // destroyed or a new loop replaces this one.
                Threads.bg({ Api.importStatus(batch) }, { s ->
                    val c = s.counts
                    // Counts missing from the map are 0, and processed is done plus duplicate plus
                    // failed. With done 3, duplicate 1, failed 0 and total 10, the status shows 4
                    // of 10.
                    val done = c["done"] ?: 0; val dup = c["duplicate"] ?: 0
                    val failed = c["failed"] ?: 0; val total = c["total"] ?: 0
                    setStatus(getString(R.string.import_progress,
                        done + dup + failed, total, done, dup, failed))
                    // While polling, only the button and the batch's files are shown. The header,
                    // duplicates button and checkbox return when loadFolder runs.
                    body.removeAllViews()
                    body.addView(importBtn)
                    importBtn.isEnabled = !s.running
                    for (f in s.files) body.addView(fileRow(f))
                    if (s.running) ui.postDelayed(this, 1500L)
                    else { toast(getString(R.string.import_done)); loadFolder() }
                }, { ui.postDelayed(this, 2500L) })
            }
        }
        // poll is set before the first post, otherwise the identity check in run would end the
        // loop at once.
        poll = r
        ui.post(r)
    }

    private fun setStatus(t: String?) {
        status.text = t ?: ""
        status.visibility = if (t.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
