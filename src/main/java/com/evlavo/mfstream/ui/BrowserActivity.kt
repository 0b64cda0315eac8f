package com.evlavo.mfstream.ui

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.BrowserSync
import com.evlavo.mfstream.net.Threads

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * A minimal in-app browser with tabs, bookmarks, history, server-side downloads and sync.
 */
class BrowserActivity : AppCompatActivity() {

    private lateinit var pointer: RemotePointer

    private lateinit var web: WebView
    private lateinit var addr: EditText
    private lateinit var star: Button
    private lateinit var progress: ProgressBar
    private lateinit var startList: LinearLayout
    private lateinit var start: View
    private val ui = Handler(Looper.getMainLooper())

    private lateinit var dlBar: ProgressBar
    private lateinit var dlText: TextView
    private var dlPoll: Runnable? = null

    private var currentUrl: String = BLANK
    private var currentTitle: String = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        applySystemBarInsets(findViewById(R.id.browserRoot))

        web = findViewById(R.id.browserWeb)
        addr = findViewById(R.id.browserAddr)
        star = findViewById(R.id.browserStar)
        progress = findViewById(R.id.browserProgress)
        dlBar = findViewById(R.id.browserDlBar)
        dlText = findViewById(R.id.browserDlText)
        start = findViewById(R.id.browserStart)
        startList = findViewById(R.id.browserStartList)

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.builtInZoomControls = true
        s.displayZoomControls = false
        s.mediaPlaybackRequiresUserGesture = true

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
                // Every link is loaded into this same view, whatever its scheme.
                v.loadUrl(url); return true
            }
            // The title of the page before is dropped, so only the new page's own title is kept.
            override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) { currentTitle = ""; showUrl(url) }
            override fun onPageFinished(v: WebView, url: String) = showUrl(url, finished = true)
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, p: Int) {
                // The bar shows only while a load is partway through. At 0 and 100 it is hidden.
                progress.visibility = if (p in 1..99) View.VISIBLE else View.GONE
                progress.progress = p
            }
            override fun onReceivedTitle(v: WebView, title: String?) { currentTitle = title ?: "" }
        }

        // Long-press a link to copy its URL rather than open it.
        web.setOnLongClickListener {
            val hit = web.hitTestResult
            val linkUrl = when (hit.type) {
                WebView.HitTestResult.SRC_ANCHOR_TYPE,
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> hit.extra
                else -> null
            }
            // Returning false lets the WebView's default long-press handling run on anything that
            // is not a link.
            if (!linkUrl.isNullOrBlank()) {
                copyToClipboard(linkUrl)
                true
            } else false
        }

        findViewById<ImageButton>(R.id.browserClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.browserGo).setOnClickListener { go() }
        findViewById<Button>(R.id.browserBack).setOnClickListener { if (web.canGoBack()) web.goBack() }
        findViewById<Button>(R.id.browserForward).setOnClickListener { if (web.canGoForward()) web.goForward() }
        findViewById<Button>(R.id.browserReload).setOnClickListener { web.reload() }
        findViewById<Button>(R.id.browserHome).setOnClickListener { web.loadUrl(BLANK) }
        star.setOnClickListener { toggleBookmark() }
        findViewById<Button>(R.id.browserDownload).setOnClickListener { download() }
        findViewById<Button>(R.id.browserBookmarks).setOnClickListener { showBookmarks() }
        findViewById<Button>(R.id.browserTabs).setOnClickListener { showTabs() }
        findViewById<Button>(R.id.browserHistory).setOnClickListener { showHistory() }
        findViewById<Button>(R.id.browserSync).setOnClickListener { showSync() }
        // Tap the download indicator to open the server's download list.
        val openDownloads = View.OnClickListener {
            startActivity(Intent(this, ServerDownloadsActivity::class.java))
        }
        dlBar.setOnClickListener(openDownloads)
        dlText.setOnClickListener(openDownloads)

        addr.setOnEditorActionListener { _, _, _ -> go(); true }

        // The D-pad drives an on-screen pointer over the page.
        val pointerView = findViewById<PointerView>(R.id.browserPointer)
        pointer = RemotePointer(web, pointerView)
        // Moving the pointer off the top of the page focuses the address bar.
        pointer.onLeaveTop = { addr.requestFocus() }

        if (isTelevision(this)) {
            web.isFocusableInTouchMode = true
            // Show the pointer only while the page has focus.
            web.setOnFocusChangeListener { _, has -> if (has) pointer.show() else pointer.hide() }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
        restoreTabs()
        // A link handed in opens in a new tab; otherwise the remembered active tab is loaded.
        val handed = intent?.getStringExtra("url")?.takeIf { it.isNotBlank() }
        handed?.let { openTab(it) }
        val url = handed
            ?: if (tabs.isNotEmpty()) tabs[active].url else run { openTab(BLANK); BLANK }
        web.loadUrl(url)
        // On a TV with a real page the content takes focus; otherwise the address bar does.
        if (isTelevision(this) && !isBlank(url)) web.requestFocus() else addr.requestFocus()
        refreshStar()
        // With a saved token, sync on open.
        if (BrowserSync.token(this) != null) syncNow(quiet = true)
        updateStart()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A key event can arrive before onCreate has assigned the pointer. Until then, keys go
        // through normal handling.
        if (::pointer.isInitialized && pointer.onKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    private fun showUrl(url: String, finished: Boolean = false) {
        currentUrl = url
        addr.setText(if (isBlank(url)) "" else url)
        updateStart()
        refreshStar()
        // Keep the open tab pointed at what is actually loaded, and persist it so a restart
        // comes back to the same pages.
        val tab = tabs.getOrNull(active) ?: return
        // onPageStarted and onPageFinished both report the same URL. The page is recorded once,
        // when it has finished and its title is known; that also records a link handed in or a
        // restored tab, which the tab already holds.
        if (!finished) return
        tab.url = url
        tab.title = currentTitle.ifBlank { hostOf(url) }
        persistTabs()
        pushHistory(url, tab.title)
    }

    private fun isBlank(u: String) = u.isBlank() || u == BLANK

    override fun onDestroy() {
        // Pending poll and sync callbacks are removed so they do not touch views after the
        // activity is gone.
        dlPoll?.let { ui.removeCallbacks(it) }
        syncQueued?.let { ui.removeCallbacks(it) }
        pointer.hide()
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    /**
     * Queue the current page on the server for download.
     */
    private fun download() {
        if (isBlank(currentUrl)) { toast(getString(R.string.browser_nothing)); return }
        Threads.bg({ Api.downloadAdd(currentUrl) }, { queued ->
            toast(getString(R.string.fetch_queued, queued))
            pollDownloads()
        }, { toast(getString(R.string.browser_download_failed)) })
    }

    /**
     * Poll the server and show download progress: the lowest percentage among the active jobs and
     * how many there are. Refreshes every 1.5 seconds and hides once nothing is active.
     */
    private fun pollDownloads() {
        // Cancel any running poll first, so that queuing several downloads still leaves only one
        // polling loop.
        dlPoll?.let { ui.removeCallbacks(it) }
        val tick = object : Runnable {
            override fun run() {
                // A loop that a newer poll replaced, or that outlived the screen, ends here.
                if (isDestroyed || dlPoll !== this) return
                Threads.bg({ Api.serverDownloads() }, { jobs ->
                    val active = jobs.filter {
                        it.status == "queued" || it.status == "downloading" || it.status == "importing"
                    }
                    // Nothing is posted again on this branch, so polling stops once no job is
                    // queued, downloading or importing.
                    if (active.isEmpty()) {
                        dlBar.visibility = View.GONE; dlText.visibility = View.GONE
                        // Toast when a finished job is on the list.
                        if (jobs.any { it.status == "done" }) toast(getString(R.string.browser_downloaded))
                    } else {
                        // Here active is never empty, so minOf cannot throw. Jobs at 40% and 90%
                        // show 40% with a count of 2.
                        val pct = active.minOf { it.progress }  // the slowest job
                        dlBar.visibility = View.VISIBLE; dlBar.progress = pct
                        dlText.visibility = View.VISIBLE
                        dlText.text = getString(R.string.browser_downloading, active.size, pct)
                        ui.postDelayed(this, 1500)
                    }
                }, {
                    // On error, try again after a longer pause.
                    ui.postDelayed(this, 3000)
                })
            }
        }
        dlPoll = tick
        ui.post(tick)
    }

    private fun go() {
        val target = normalize(addr.text.toString())
        if (target.isNotEmpty()) { web.loadUrl(target); if (isTelevision(this)) web.requestFocus() }
    }

    private fun normalize(input: String): String {
        val q = input.trim()
        if (q.isEmpty()) return ""
        if (Regex("^[a-z][a-z0-9+.-]*://", RegexOption.IGNORE_CASE).containsMatchIn(q)) return q
        if (!q.contains(' ') && Regex("^[^\\s/]+\\.[^\\s/]{2,}").containsMatchIn(q)) return "https://$q"
        // Anything else becomes a search. "cat videos" becomes q=cat%20videos.
        return "https://www.google.com/search?q=" + Uri.encode(q)
    }

    // ── Bookmarks ────────────────────────────────────────────────────────────

    private fun copyToClipboard(url: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("link", url))
        toast(getString(R.string.browser_link_copied))
    }

    private fun bookmarks(): JSONArray = BrowserSync.bookmarks(this)

    private fun saveBookmarks(arr: JSONArray) {
        BrowserSync.saveBookmarks(this, arr)
        // Queue a sync so the change reaches the other devices.
        scheduleSync()
    }

    private fun indexOf(arr: JSONArray, url: String): Int {
        for (i in 0 until arr.length())
            if (arr.optJSONObject(i)?.optString("url") == url) return i
        return -1
    }

    private fun refreshStar() {
        val saved = indexOf(bookmarks(), currentUrl) >= 0
        star.text = if (saved) "★" else "☆"
    }

    private fun toggleBookmark() {
        if (isBlank(currentUrl)) return
        val arr = bookmarks()
        val i = indexOf(arr, currentUrl)
        if (i >= 0) {
            arr.remove(i); saveBookmarks(arr); tombstone(currentUrl)
            toast(getString(R.string.browser_bookmark_removed))
        } else {
            val title = currentTitle.ifBlank { hostOf(currentUrl) }
            // JSONArray cannot insert at the front. A new array is built with the new bookmark
            // first, then the old ones are copied after it.
            val fresh = JSONArray()
                .put(JSONObject().put("url", currentUrl).put("title", title)
                    .put("updated", System.currentTimeMillis()))
            for (k in 0 until arr.length()) fresh.put(arr.getJSONObject(k))
            saveBookmarks(fresh)
            // Saving a site again has to clear any earlier deletion of it, or sync would delete it.
            untombstone(currentUrl)
            toast(getString(R.string.browser_bookmarked))
        }
        refreshStar()
    }

    /**
     * Remember that a bookmark was deleted, so the next sync removes it from the other devices too.
     */
    private fun tombstone(url: String) {
        // Any earlier tombstone for this URL is dropped before the new one is added. Each URL
        // therefore appears at most once, with the latest time.
        val live = JSONArray()
        val arr = BrowserSync.tombstones(this)
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optString("url") != url) live.put(e)
        }
        live.put(JSONObject().put("url", url).put("updated", System.currentTimeMillis()))
        BrowserSync.saveTombstones(this, live)
    }

    private fun untombstone(url: String) {
        val live = JSONArray()
        val arr = BrowserSync.tombstones(this)
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optString("url") != url) live.put(e)
        }
        BrowserSync.saveTombstones(this, live)
    }

    private fun showBookmarks() {
        val arr = bookmarks()
        if (arr.length() == 0) { toast(getString(R.string.browser_no_bookmarks)); return }
        val titles = ArrayList<String>()
        val urls = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val u = o.optString("url")
            titles.add(o.optString("title").ifBlank { hostOf(u) })
            urls.add(u)
        }
        val list = ListView(this).apply {
            adapter = ArrayAdapter(this@BrowserActivity, android.R.layout.simple_list_item_1, titles)
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.browser_bookmarks_title)
            .setView(list)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        list.setOnItemClickListener { _, _, pos, _ -> navigate(urls[pos]); dlg.dismiss() }
        list.setOnItemLongClickListener { _, _, pos, _ ->
            val a = bookmarks(); val i = indexOf(a, urls[pos])
            if (i >= 0) { a.remove(i); saveBookmarks(a); tombstone(urls[pos]) }; toast(getString(R.string.browser_bookmark_removed))
            refreshStar(); dlg.dismiss(); true
        }
        dlg.show()
    }

    // ── History & sync ───────────────────────────────────────────────────────

    /** The open tabs, in order. */
    private val tabs = ArrayList<Tab>()
    private var active = 0

    /** True while applying a tab set that came from another device, so it is not sent straight back. */
    private var adoptingTabs = false

    private fun restoreTabs() {
        val arr = BrowserSync.tabs(this)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url")
            if (url.isBlank()) continue
            tabs.add(Tab(url, o.optString("title").ifBlank { hostOf(url) }))
        }
        // The upper bound is clamped to at least 0 because an empty tab list would make the range
        // 0..-1, and coerceIn throws on an empty range. With 3 tabs and a stored index of 7, the
        // active index becomes 2.
        active = BrowserSync.tabsActive(this).coerceIn(0, (tabs.size - 1).coerceAtLeast(0))
    }

    private fun persistTabs(stamp: Boolean = true, updated: Long = 0L) {
        val arr = JSONArray()
        for (t in tabs) arr.put(JSONObject().put("url", t.url).put("title", t.title))
        // An adopted tab set is saved with stamp false and the sender's time, and no sync is
        // scheduled for it. Because of this, a set received from another device is not sent
        // straight back as a new change.
        BrowserSync.saveTabs(this, arr, active, stamp && !adoptingTabs, updated)
        if (stamp && !adoptingTabs) scheduleSync()
    }

    private fun openTab(url: String) {
        tabs.add(Tab(url, hostOf(url)))
        active = tabs.size - 1
        persistTabs()
    }

    private fun switchTab(i: Int) {
        // An out-of-range index or the tab already showing does nothing, so no save or reload
        // happens.
        if (i !in tabs.indices || i == active) return
        active = i
        persistTabs()
        web.loadUrl(tabs[i].url)
        if (isTelevision(this)) web.requestFocus()
    }

    private fun closeTab(i: Int) {
        if (i !in tabs.indices) return
        tabs.removeAt(i)
        // The list is never left empty. Closing the last tab replaces it with a blank one.
        if (tabs.isEmpty()) {
            tabs.add(Tab(BLANK, ""))
            active = 0
            persistTabs()
            web.loadUrl(BLANK)
            return
        }
        // Keep pointing at the same tab, or at the one that slid into its place, or the one behind.
        val wasActive = i == active
        // Example with tabs [A,B,C] and active 2. Closing 0 gives active 1, still C. Closing 2
        // leaves two tabs, so active drops to 1, which is B. With active 1, closing 1 keeps index
        // 1, which is now C.
        active = when {
            active > i -> active - 1
            active >= tabs.size -> tabs.size - 1
            else -> active
        }
        persistTabs()
        if (wasActive) web.loadUrl(tabs[active].url)
    }

    private fun navigate(url: String) {
        // With no tab open, give the page one.
        if (tabs.isEmpty()) openTab(url)
        web.loadUrl(url)
        if (isTelevision(this)) web.requestFocus()
    }

    private fun showTabs() {
        val titles = ArrayList<String>()
        tabs.forEachIndexed { i, t ->
            val mark = if (i == active) "▸ " else "  "
            titles.add(mark + t.title.ifBlank { hostOf(t.url) })
        }
        val list = ListView(this).apply {
            adapter = ArrayAdapter(this@BrowserActivity, android.R.layout.simple_list_item_1, titles)
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.browser_tabs_title)
            .setView(list)
            .setPositiveButton(R.string.browser_new_tab) {
                _, _ -> openTab(BLANK); web.loadUrl(BLANK); addr.setText(""); addr.requestFocus()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        list.setOnItemClickListener { _, _, pos, _ -> switchTab(pos); dlg.dismiss() }
        list.setOnItemLongClickListener { _, _, pos, _ -> closeTab(pos)
            toast(getString(R.string.browser_tab_closed)); dlg.dismiss(); true }
        dlg.show()
    }

    /** With no open page the fresh-tab page is the list itself, not a blank web surface. */
    private fun updateStart() {
        val fresh = isBlank(currentUrl)
        if (fresh) renderStart()
        start.visibility = if (fresh) View.VISIBLE else View.GONE
        // The page is made invisible, not gone, while the start page shows.
        web.visibility = if (fresh) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Bookmarks and recent pages, on screen without opening a menu.
     */
    private fun renderStart() {
        startList.removeAllViews()
        startList.addView(startHead(R.string.browser_bookmarks))
        var rows = 0
        val bm = bookmarks()
        for (i in 0 until bm.length()) {
            val o = bm.optJSONObject(i) ?: continue
            val u = o.optString("url")
            if (u.isBlank()) continue
            val t = o.optString("title").ifBlank { hostOf(u) }
            startList.addView(startRow(t, u)); rows++
        }
        if (rows == 0) startList.addView(startNote(R.string.browser_no_bookmarks))

        startList.addView(startHead(R.string.browser_history))
        val seen = HashSet<String>()
        val hist = BrowserSync.history(this)
        for (i in 0 until hist.length()) {
            // Repeated URLs are skipped through seen.add, so the list shows up to 30 different
            // pages, newest first.
            if (seen.size >= 30) break    // at most 30 distinct pages
            val o = hist.optJSONObject(i) ?: continue
            val u = o.optString("url")
            if (isBlank(u) || !seen.add(u)) continue
            val t = o.optString("title").ifBlank { hostOf(u) }
            startList.addView(startRow(t, u))
        }
        if (seen.isEmpty()) startList.addView(startNote(R.string.browser_history_empty))
    }

    /**
     * Example: 16 at density 2.0 is 32 pixels. The fraction is truncated.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun startHead(res: Int): TextView = TextView(this).apply {
        setText(res); setTextColor(getColor(R.color.text)); textSize = 16f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(dp(4), dp(16), dp(4), dp(6))
    }

    private fun startNote(res: Int): TextView = TextView(this).apply {
        setText(res); setTextColor(getColor(R.color.text_dim)); textSize = 13f
        setPadding(dp(4), dp(2), dp(4), dp(8))
    }

    private fun startRow(title: String, url: String): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(8), dp(8), dp(8))
        isClickable = true; isFocusable = true
        // Focus and press highlight, so the D-pad shows where it is.
        val attrs = obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        background = attrs.getDrawable(0)
        // The TypedArray must be recycled once the drawable has been read from it.
        attrs.recycle()
        addView(TextView(context).apply {
            setText(title); setTextColor(getColor(R.color.text)); textSize = 14f
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        addView(TextView(context).apply {
            setText(url); setTextColor(getColor(R.color.text_dim)); textSize = 12f
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        setOnClickListener { navigate(url) }
    }

    /**
     * Record a page as visited so the start page can offer it back. A repeat of the newest entry is
     * skipped, and at most 500 entries are kept.
     */
    private fun pushHistory(url: String, title: String) {
        if (isBlank(url)) return
        val arr = BrowserSync.history(this)
        // Reloading or revisiting the newest page adds nothing. Visiting A, then B, then A again
        // still adds a third entry.
        if (arr.length() > 0 && arr.optJSONObject(0)?.optString("url") == url) return
        val fresh = JSONArray()
            .put(JSONObject().put("url", url).put("title", title.ifBlank { hostOf(url) })
                .put("visited", System.currentTimeMillis()))
        // Keep 499 older entries plus the new one, for at most 500 in total.
        for (i in 0 until minOf(arr.length(), BrowserSync.HISTORY_KEEP - 1)) fresh.put(arr.getJSONObject(i))
        BrowserSync.saveHistory(this, fresh)
        scheduleSync()
    }

    private fun showHistory() {
        val arr = BrowserSync.history(this)
        if (arr.length() == 0) { toast(getString(R.string.browser_history_empty)); return }
        val titles = ArrayList<String>()
        val urls = ArrayList<String>()
        val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val u = o.optString("url")
            val t = o.optString("title").ifBlank { hostOf(u) }
            // An entry with no "visited" time reads as 0, so it shows the epoch date.
            val visited = fmt.format(Date(o.optLong("visited")))
            titles.add("$t\n$visited · $u")
            urls.add(u)
        }
        val list = ListView(this).apply {
            adapter = ArrayAdapter(this@BrowserActivity, android.R.layout.simple_list_item_1, titles)
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.browser_history_title)
            .setView(list)
            .setNeutralButton(R.string.browser_history_clear) { _, _ -> clearHistory() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        list.setOnItemClickListener { _, _, pos, _ -> navigate(urls[pos]); dlg.dismiss() }
        dlg.show()
    }

    private fun clearHistory() {
        BrowserSync.saveHistory(this, JSONArray())
        toast(getString(R.string.browser_history_cleared))
        // Without a token, only the local history is cleared.
        val token = BrowserSync.token(this) ?: return
        // Tell the server to clear its copy as well.
        val body = JSONObject().put("app", BrowserSync.app).put("device", BrowserSync.deviceId(this))
            .put("clear_history", true)
        Threads.bg({ BrowserSync.sync(body, token) }, {}, {})
    }

    /** The pending debounced sync, if any. */
    private var syncQueued: Runnable? = null

    private fun scheduleSync() {
        if (BrowserSync.token(this) == null) return
        if (syncing) syncAgain = true
        // This is a debounce. Each call restarts the 1.5-second timer, so three quick edits lead
        // to a single sync 1.5 seconds after the last one.
        syncQueued?.let { ui.removeCallbacks(it) }
        val r = Runnable { syncQueued = null; syncNow(quiet = true) }
        syncQueued = r
        ui.postDelayed(r, 1500)
    }

    private var syncing = false
    /** Set when a local change is made while a sync is in flight; that sync's answer lacks it. */
    private var syncAgain = false

    /**
     * Sync to the server and adopt the merged result.
     */
    private fun syncNow(quiet: Boolean) {
        val token = BrowserSync.token(this) ?: return
        // One sync at a time.
        if (syncing) return
        syncing = true
        val bm = bookmarks()
        val clean = JSONArray()
        for (i in 0 until bm.length()) {
            val o = bm.optJSONObject(i) ?: continue
            val u = o.optString("url")
            if (u.isBlank()) continue
            clean.put(JSONObject().put("url", u)
                .put("title", o.optString("title").ifBlank { hostOf(u) })
                .put("order", i).put("updated", o.optLong("updated").takeIf { it > 0 } ?: System.currentTimeMillis()))
        }
        val openTabs = JSONArray()
        // Blank tabs are left out of what is sent.
        for (t in tabs) if (!isBlank(t.url))
            openTabs.put(JSONObject().put("url", t.url).put("title", t.title))
        val body = JSONObject()
            .put("app", BrowserSync.app)
            .put("device", BrowserSync.deviceId(this))
            .put("bookmarks", clean)
            .put("tombstones", BrowserSync.tombstones(this))
            .put("history", BrowserSync.history(this))
            .put("tabs", openTabs)
            .put("tabs_active", active.coerceAtLeast(0))
            .put("tabs_updated", BrowserSync.tabsUpdated(this))
            .put("since", BrowserSync.lastMs(this))

        Threads.bg({ BrowserSync.sync(body, token) }, { merged ->
            syncing = false
            // Adopting this answer would undo a change made meanwhile, so the change is sent first.
            if (syncAgain) { syncAgain = false; syncNow(quiet); return@bg }
            adopt(merged)
            if (!quiet) toast(getString(R.string.browser_sync_ok))
        }, { msg ->
            syncing = false
            // "expired": the token is no longer valid, so drop it.
            if (msg == "expired") BrowserSync.clearToken(this)
            if (!quiet) toast(getString(R.string.browser_sync_failed))
        })
    }

    /** Store what came back and refresh the star, so the screen matches the server. */
    private fun adopt(merged: JSONObject) {
        // Use the server's time when it sends one, otherwise the local clock. This value is saved
        // and sent back as "since" on the next sync.
        val now = merged.optLong("now", System.currentTimeMillis())
        merged.optJSONArray("bookmarks")?.let { arr ->
            val clean = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val u = o.optString("url")
                if (u.isBlank()) continue
                clean.put(JSONObject().put("url", u)
                    .put("title", o.optString("title").ifBlank { hostOf(u) })
                    .put("updated", o.optLong("updated", now)))
            }
            BrowserSync.saveBookmarks(this, clean)
        }
        merged.optJSONArray("history")?.let { BrowserSync.saveHistory(this, it) }
        // The merge applied our tombstones, so the list of deletes to propagate is now empty.
        BrowserSync.saveTombstones(this, JSONArray())
        BrowserSync.saveLastMs(this, now)
        refreshStar()
        // Redraw the start page only while it is showing, so merged bookmarks and history appear
        // at once.
        if (isBlank(currentUrl)) renderStart()

        // Take the returned tab set only when it is newer than ours and did not come from this device.
        val theirs = merged.optLong("tabs_updated", 0L)
        // Both checks are needed. A set that is older than ours, or one this device sent itself,
        // is ignored.
        if (theirs > BrowserSync.tabsUpdated(this) &&
            merged.optString("tabs_device") != BrowserSync.deviceId(this)) {
            val incoming = ArrayList<Tab>()
            merged.optJSONArray("tabs")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val u = o.optString("url")
                    if (u.isBlank()) continue
                    incoming.add(Tab(u, o.optString("title").ifBlank { hostOf(u) }))
                }
            }
            // Only the URLs and their order are compared. A list that differs only in titles is
            // not adopted.
            if (incoming.map { it.url } != tabs.map { it.url }) {
                adoptingTabs = true
                // Keep the page we are on rather than snapping to the other device's active tab.
                val currently = tabs.getOrNull(active)?.url
                tabs.clear(); tabs.addAll(incoming)
                if (tabs.isEmpty()) tabs.add(Tab(BLANK, ""))
                // Prefer the incoming tab that shows the same URL as the current one. Only if
                // there is none, use the sender's active index, clamped to the list. The list is
                // never empty here, so the range is valid.
                active = tabs.indexOfFirst { it.url == currently }.let {
                    if (it >= 0) it else merged.optInt("tabs_active", 0).coerceIn(0, tabs.size - 1)
                }
                persistTabs(stamp = false, updated = theirs)
                adoptingTabs = false
                // Reload only when the chosen tab differs from the page now showing, so adopting a
                // set does not interrupt the current page.
                if (tabs[active].url != currently) web.loadUrl(tabs[active].url)
            }
        }
    }

    /** Sign in to sync, or show the signed-in state with sync and sign-out actions. */
    private fun showSync() {
        val existing = BrowserSync.token(this)
        val pad = 48
        if (existing != null) {
            // Already signed in: offer to sync now or sign out.
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0)
            }
            box.addView(TextView(this).apply {
                text = getString(R.string.browser_sync_signed_in, BrowserSync.name(this@BrowserActivity))
            })
            AlertDialog.Builder(this)
                .setTitle(R.string.browser_sync_title).setView(box)
                .setPositiveButton(R.string.browser_sync_ok) { _, _ -> syncNow(quiet = false) }
                .setNegativeButton(R.string.browser_sync_out) { _, _ -> BrowserSync.clearToken(this) }
                .show()
            return
        }
        val user = EditText(this).apply { hint = getString(R.string.browser_sync_username); setSingleLine() }
        val pass = EditText(this).apply {
            hint = getString(R.string.browser_sync_password)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0)
            addView(TextView(this@BrowserActivity).apply { setText(R.string.browser_sync_note) })
            addView(user); addView(pass)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.browser_sync_title).setView(box)
            .setPositiveButton(R.string.browser_sync_in) { _, _ ->
                val u = user.text.toString().trim(); val p = pass.text.toString()
                // The dialog still closes when either field is empty, and nothing else happens.
                if (u.isEmpty() || p.isEmpty()) return@setPositiveButton
                // Signing in is network work, so it runs in the background.
                Threads.bg({ BrowserSync.login(u, p) }, { (token, name) ->
                    BrowserSync.saveToken(this@BrowserActivity, token, name)
                    // The sync is not quiet, so the user sees whether the first sync after signing
                    // in worked.
                    syncNow(quiet = false)   // sync and adopt straight away
                }, { toast(getString(R.string.browser_sync_failed)) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun hostOf(url: String) = try { Uri.parse(url).host?.removePrefix("www.") ?: url } catch (e: Exception) { url }
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    companion object {
        private const val BLANK = "about:blank"
        fun intent(ctx: Context): Intent = Intent(ctx, BrowserActivity::class.java)
        fun intent(ctx: Context, url: String): Intent = intent(ctx).putExtra("url", url)

        /** One open tab. */
        private data class Tab(var url: String, var title: String)
    }
}
