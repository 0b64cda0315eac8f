/*
 * Builds the admin menu at runtime: each call to row appends one full-width button to the
 * manageButtons container, and each button starts its own screen. The back control only finishes
 * this activity, and nothing here holds state between taps.
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.evlavo.mfstream.R

/**
 * Manage — the server-admin tools: buttons onto the Import, Downloads,
 * Fetch, Dupes, Thumbs and Scan screens.
 */
class ManageActivity : AppCompatActivity() {

    /**
     * Lets callers build the launch intent without naming this class.
     */
    companion object {
        fun intent(ctx: Context): Intent = Intent(ctx, ManageActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage)
        applySystemBarInsets(findViewById<View>(R.id.manageRoot))
        findViewById<View>(R.id.manageBack).setOnClickListener { finish() }

        // Each row call appends to the end of box, so the order of the calls below is the order of
        // the buttons on screen.
        val box = findViewById<LinearLayout>(R.id.manageButtons)
        row(box, R.string.manage_import) { startActivity(Intent(this, ImportActivity::class.java)) }
        row(box, R.string.manage_downloads) { startActivity(Intent(this, ServerDownloadsActivity::class.java)) }
        row(box, R.string.manage_fetch) { startActivity(Intent(this, FetchActivity::class.java)) }
        row(box, R.string.manage_dupes) { startActivity(Intent(this, DupesActivity::class.java)) }
        row(box, R.string.manage_thumbs) { startActivity(Intent(this, ThumbnailsActivity::class.java)) }
        row(box, R.string.manage_scan) { startActivity(Intent(this, ScanActivity::class.java)) }
    }

    /**
     * Builds one button with its label from a string resource and adds it to box. isAllCaps is
     * turned off so the label keeps the letter case of the resource.
     */
    private fun row(box: LinearLayout, labelRes: Int, onClick: () -> Unit) {
        val btn = Button(this).apply {
            text = getString(labelRes)
            textSize = 16f
            isAllCaps = false
            setOnClickListener { onClick() }
        }
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (10 * resources.displayMetrics.density).toInt() }
        box.addView(btn, lp)
    }
}
