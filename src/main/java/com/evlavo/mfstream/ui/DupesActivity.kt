/*
 * Shows the server's duplicate queue as a column of cards built in code and lets the user act on
 * each entry. load shows a loading status, fetches the list in the background, then rebuilds the
 * body: either an empty message, or a clear-all button followed by one card per item. The add and
 * delete actions remove only their own card on success, while clear-all reloads the whole list.
 * Action failures are shown as toasts, but a failed load goes into the status line.
 */
package com.evlavo.mfstream.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.DupeItem
import com.evlavo.mfstream.net.Threads

/**
 * Duplicate queue — lists the duplicate items reported by the server.
 * Lets you add each one anyway, delete it, or clear all.
 */
class DupesActivity : AppCompatActivity() {

    private lateinit var body: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool)
        applySystemBarInsets(findViewById(R.id.toolRoot))
        findViewById<View>(R.id.toolBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolTitle).text = getString(R.string.manage_dupes)
        body = findViewById(R.id.toolBody)
        status = findViewById(R.id.toolStatus)
        load()
    }

    private fun load() {
        setStatus(getString(R.string.loading))
        Threads.bg({ Api.dupes() }, { list ->
            body.removeAllViews()
            setStatus(null)
            if (list.isEmpty()) {
                body.addView(dim(getString(R.string.dupes_empty)))
            } else {
                val clear = Button(this).apply {
                    text = getString(R.string.dupes_clear)
                    isAllCaps = false
                    setOnClickListener { clearAll() }
                }
                body.addView(clear)
                // The clear button stays the first child, and the cards follow in list order.
                list.forEach { body.addView(dupeRow(it)) }
            }
        }, { setStatus(it) })
    }

    /**
     * Both button listeners capture the returned card, so a successful action removes exactly this
     * card from body.
     */
    private fun dupeRow(d: DupeItem): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These values are raw pixels, because setPadding takes pixels rather than dp.
            setPadding(0, 12, 0, 12)
        }
        card.addView(TextView(this).apply {
            text = d.name
            setTextColor(getColor(R.color.text))
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
        })
        // A blank matchTitle counts as no match, so the hint falls back to the no-match text.
        val hint = if (d.matchTitle.isNotBlank()) {
            getString(R.string.dupes_matches, d.matchTitle)
        } else {
            getString(R.string.dupes_nomatch)
        }
        card.addView(dim(hint))

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(Button(this).apply {
            text = getString(R.string.dupes_add)
            isAllCaps = false
            setOnClickListener { addAnyway(d, card) }
        })
        row.addView(Button(this).apply {
            text = getString(R.string.dupes_delete)
            isAllCaps = false
            setOnClickListener { deleteOne(d, card) }
        })
        card.addView(row)
        return card
    }

    private fun addAnyway(d: DupeItem, row: View) {
        // The item's name is the only value sent to the server, for both add and delete.
        Threads.bg({ Api.dupeAdd(d.name) }, {
            toast(getString(R.string.dupes_added))
            body.removeView(row)
        }, { toast(it) })
    }

    private fun deleteOne(d: DupeItem, row: View) {
        Threads.bg({ Api.dupeDelete(d.name) }, { body.removeView(row) }, { toast(it) })
    }

    private fun clearAll() {
        Threads.bg({ Api.dupesClear() }, {
            // The result of the clear call is formatted into the message. The list is then fetched
            // again to show what remains.
            toast(getString(R.string.dupes_cleared, it))
            load()
        }, { toast(it) })
    }

    private fun dim(t: String) = TextView(this).apply {
        text = t
        setTextColor(getColor(R.color.text_dim))
        textSize = 13f
    }

    private fun setStatus(t: String?) {
        status.text = t ?: ""
        // Null and empty text both hide the status line, so setStatus(null) and setStatus("")
        // behave the same.
        status.visibility = if (t.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
