/*
 * Lists the results of a server scan and lets the user act on each entry. onCreate builds the
 * screen and calls load, which shows a loading status and passes Api.scan to Threads.bg. On
 * success render rebuilds the whole body from the ScanReport. On error the message goes to the
 * status line. Each row's button runs its own Api call the same way, then calls load again, so the
 * list always reflects a fresh scan rather than being patched locally.
 */
package com.evlavo.mfstream.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ScanReport
import com.evlavo.mfstream.net.Threads

class ScanActivity : AppCompatActivity() {

    private lateinit var body: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_tool)
        applySystemBarInsets(findViewById(R.id.toolRoot))
        findViewById<View>(R.id.toolBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolTitle).text = getString(R.string.manage_scan)
        body = findViewById(R.id.toolBody)
        status = findViewById(R.id.toolStatus)
        load()
    }

    /**
     * Also called after every successful row action to refresh the whole screen.
     */
    private fun load() {
        setStatus(getString(R.string.loading))
        // The second lambda receives the report; the third receives an error message shown in
        // place of the loading text.
        Threads.bg({ Api.scan() }, { r -> render(r) }, { e -> setStatus(e) })
    }

    private fun render(r: ScanReport) {
        // Clearing first keeps repeated loads from stacking duplicate sections.
        body.removeAllViews()
        setStatus(getString(R.string.scan_summary, r.okCount, r.missing.size,
            r.orphans.size, r.softdel.size))

        section(getString(R.string.scan_missing), r.missing.size)
        // Missing entries get two buttons, mark and purge, both keyed by item id.
        r.missing.forEach { item ->
            body.addView(row(item.title, item.path,
                getString(R.string.scan_mark_missing), {
                    Threads.bg({ Api.scanMarkMissing(item.id) },
                        { toast(getString(R.string.done)); load() }, { e -> toast(e) })
                },
                getString(R.string.scan_purge_row), {
                    Threads.bg({ Api.scanPurgeRow(item.id) },
                        { toast(getString(R.string.done)); load() }, { e -> toast(e) })
                }))
        }

        section(getString(R.string.scan_orphans), r.orphans.size)
        // Orphans are keyed by path rather than id and get a single button.
        r.orphans.forEach { item ->
            body.addView(row(item.path, sizeStr(item.size),
                getString(R.string.scan_remove_file), {
                    Threads.bg({ Api.scanRemoveOrphan(item.path) },
                        { toast(getString(R.string.done)); load() }, { e -> toast(e) })
                },
                null, null))
        }

        section(getString(R.string.scan_softdel), r.softdel.size)
        // Soft-deleted entries get a single button, keyed by id.
        r.softdel.forEach { item ->
            body.addView(row(item.title, sizeStr(item.size),
                getString(R.string.scan_free_disk), {
                    Threads.bg({ Api.scanFreeSoftdel(item.id) },
                        { toast(getString(R.string.done)); load() }, { e -> toast(e) })
                },
                null, null))
        }
    }

    /**
     * The header shows the entry count, so an empty section still appears with (0).
     */
    private fun section(title: String, n: Int) {
        body.addView(TextView(this).apply {
            text = "$title ($n)"; setTextColor(getColor(R.color.text)); textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 22, 0, 6)
        })
    }

    /**
     * The second button is optional and is added only when both a2 and on2 are non-null.
     */
    private fun row(
        main: String, sub: String,
        a1: String, on1: () -> Unit,
        a2: String?, on2: (() -> Unit)?,
    ): View {
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 8, 0, 8)
        }
        wrap.addView(TextView(this).apply { text = main; setTextColor(getColor(R.color.text)); textSize = 13f; maxLines = 2 })
        // A blank subtitle is left out rather than shown as an empty line.
        if (sub.isNotBlank()) wrap.addView(TextView(this).apply {
            text = sub; setTextColor(getColor(R.color.text_dim)); textSize = 12f })
        val btns = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        btns.addView(Button(this).apply { text = a1; isAllCaps = false; setOnClickListener { on1() } })
        if (a2 != null && on2 != null)
            btns.addView(Button(this).apply { text = a2; isAllCaps = false; setOnClickListener { on2() } })
        wrap.addView(btns)
        return wrap
    }

    // Decimal (SI) units
    private fun sizeStr(b: Long): String = when {
        // For example, 1_500_000_000 gives "1.5 GB" and 12_345_678 gives "12 MB".
        b >= 1_000_000_000 -> "%.1f GB".format(b / 1e9)
        b >= 1_000_000 -> "%.0f MB".format(b / 1e6)
        else -> "%d KB".format(b / 1000)
    }

    /**
     * Null or empty text hides the status line entirely.
     */
    private fun setStatus(t: String?) { status.text = t ?: ""; status.visibility = if (t.isNullOrEmpty()) View.GONE else View.VISIBLE }
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
