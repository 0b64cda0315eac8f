/*
 * Builds the fetch screen in code inside a shared tool layout, with three sections: a button that
 * opens the browser, a box whose pasted URLs are queued for download as one batch, and a page
 * crawl whose found videos come back as checkboxes. Every network call goes through Threads.bg,
 * which takes a work lambda, a success lambda and an error lambda. A crawl request returns an id,
 * which is then polled through the main-looper handler until its status is done or error. The poll
 * field holds the current polling runnable, so only the newest chain keeps running.
 */
package com.evlavo.mfstream.ui

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Threads

/**
 * Fetch-from-web: opens the built-in browser, queues pasted URLs for download,
 * and crawls a page for videos, listed as checkboxes to download.
 */
class FetchActivity : AppCompatActivity() {

    /**
     * Runs the polling runnables, and is also where pending polls are cancelled with
     * removeCallbacks.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private lateinit var urls: EditText
    private lateinit var pageUrl: EditText
    private lateinit var depth: EditText
    private lateinit var results: LinearLayout
    /**
     * The runnable of the current scan chain, or null before any scan. Its identity is checked
     * inside run, so a chain stops as soon as a newer one replaces it.
     */
    private var poll: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool)
        applySystemBarInsets(findViewById(R.id.toolRoot))
        findViewById<View>(R.id.toolBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolTitle).text = getString(R.string.manage_fetch)
        body = findViewById(R.id.toolBody)
        status = findViewById(R.id.toolStatus)

        // Built-in browser.
        body.addView(label(getString(R.string.browser_section)))
        body.addView(Button(this).apply {
            text = getString(R.string.browser_open)
            isAllCaps = false
            setOnClickListener { startActivity(BrowserActivity.intent(this@FetchActivity)) }
        })
        body.addView(dim(getString(R.string.browser_hint)))

        // Pasted URLs to download.
        body.addView(label(getString(R.string.fetch_urls_label)))
        urls = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            hint = getString(R.string.fetch_urls_hint)
        }
        body.addView(urls)
        body.addView(Button(this).apply {
            text = getString(R.string.fetch_download)
            isAllCaps = false
            setOnClickListener { downloadPasted() }
        })

        // Crawl a page.
        body.addView(label(getString(R.string.fetch_crawl_label)))
        pageUrl = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = getString(R.string.fetch_page_hint)
            setSingleLine()
        }
        body.addView(pageUrl)
        depth = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("2")
            hint = getString(R.string.fetch_depth_hint)
        }
        body.addView(depth)
        body.addView(Button(this).apply {
            text = getString(R.string.fetch_scan)
            isAllCaps = false
            setOnClickListener { startScan() }
        })

        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(results)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any queued poll. A status reply that arrives later is stopped by the isDestroyed
        // check before it can post again.
        poll?.let { ui.removeCallbacks(it) }
    }

    private fun downloadPasted() {
        val list = urls.text.toString().split(Regex("\\s+"))
            .map { it.trim() }.filter { it.startsWith("http") }
        if (list.isEmpty()) { toast(getString(R.string.fetch_no_urls)); return }
        // On success, n goes into the queued message and the box is cleared. On failure, the error
        // text is shown as a toast.
        Threads.bg(
            { Api.downloadAddMany(list) },
            { n -> toast(getString(R.string.fetch_queued, n)); urls.setText("") },
        ) { toast(it) }
    }

    private fun startScan() {
        val page = pageUrl.text.toString().trim()
        if (!page.startsWith("http")) { toast(getString(R.string.fetch_no_urls)); return }
        // Empty or unparsable input falls back to 2, then the value is clamped to 1..5. For
        // example, "9" becomes 5 and "0" becomes 1.
        val d = (depth.text.toString().toIntOrNull() ?: 2).coerceIn(1, 5)
        // Clears the checkboxes from any earlier scan before the new one starts.
        results.removeAllViews()
        setStatus(getString(R.string.fetch_scanning))
        // An id of 0 or less means the URL was rejected: the status line is hidden and a toast is
        // shown. Any other id starts polling. A failed request leaves its error text in the status
        // line.
        Threads.bg(
            { Api.pagescan(page, d) },
            { id ->
                if (id <= 0) { setStatus(null); toast(getString(R.string.fetch_bad_url)) } else pollScan(id)
            },
        ) { setStatus(it) }
    }

    private fun pollScan(id: Long) {
        // Cancels the pending run of an earlier chain so that two chains never poll at once.
        poll?.let { ui.removeCallbacks(it) }
        val r = object : Runnable {
            override fun run() {
                // A chain that a newer scan replaced, or that outlived the screen, ends here.
                if (isDestroyed || poll !== this) return
                Threads.bg(
                    { Api.pagescanStatus(id) },
                    { st ->
                        setStatus(getString(R.string.fetch_scan_status, st.status, st.videos.size))
                        // Done or error ends the chain and lists whatever videos came back. Any
                        // other status polls again after 2000 ms. A failed status request retries
                        // after 3000 ms.
                        if (st.status == "done" || st.status == "error") showResults(st.videos)
                        else ui.postDelayed(this, 2000)
                    },
                ) { ui.postDelayed(this, 3000) }
            }
        }
        // Set before the first post, so the identity check in run passes for this chain.
        poll = r
        ui.post(r)
    }

    /**
     * Rebuilds the results area with one pre-checked box per URL, plus a button that queues the
     * checked ones.
     */
    fun showResults(videos: List<String>) {
        results.removeAllViews()
        if (videos.isEmpty()) {
            results.addView(dim(getString(R.string.fetch_none_found)))
            return
        }
        val boxes = ArrayList<CheckBox>()
        for (v in videos) {
            val cb = CheckBox(this).apply {
                text = v
                isChecked = true
                setTextColor(getColor(R.color.text))
                textSize = 12f
            }
            boxes.add(cb)
            results.addView(cb)
        }
        results.addView(Button(this).apply {
            text = getString(R.string.fetch_download_selected)
            isAllCaps = false
            setOnClickListener {
                // Each checkbox's text is the URL itself, so the selection is read straight from
                // the boxes.
                val sel = boxes.filter { it.isChecked }.map { it.text.toString() }
                if (sel.isEmpty()) return@setOnClickListener
                // A successful queue clears the list, so the same selection cannot be sent twice
                // from it.
                Threads.bg(
                    { Api.downloadAddMany(sel) },
                    { n -> toast(getString(R.string.fetch_queued, n)); results.removeAllViews() },
                ) { toast(it) }
            }
        })
    }

    /**
     * Bold section heading, with top padding to separate it from the section above.
     */
    private fun label(t: String): TextView = TextView(this).apply {
        text = t; setTextColor(getColor(R.color.text)); textSize = 14f
        setTypeface(typeface, Typeface.BOLD); setPadding(0, 24, 0, 6)
    }

    private fun dim(t: String): TextView = TextView(this).apply {
        text = t; setTextColor(getColor(R.color.text_dim)); textSize = 13f
    }

    fun setStatus(t: String?) {
        // A null or empty value hides the status line instead of leaving a blank row.
        status.text = t ?: ""; status.visibility = if (t.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
