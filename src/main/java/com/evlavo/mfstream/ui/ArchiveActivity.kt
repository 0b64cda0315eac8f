/*
 * Shows a paged grid of archive tiles for the current ArchiveFilter, which the search box, the
 * facet chips and the clear button replace through set or reload. Each reload bumps generation,
 * empties the shared item list and asks Api.browse for page 1, and scrolling near the end asks for
 * the following pages through loadNext and onPage. The facets arrive once in the background; until
 * then the chip menus stay shut. For managers, selection changes in HomeGridAdapter drive the bulk
 * bar, and bulk actions and uploads end by reloading. An edit-slug extra skips all of this: the
 * title is fetched and handed to MediaEditActivity.
 */
package com.evlavo.mfstream.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ArchiveFilter
import com.evlavo.mfstream.net.BrowsePage
import com.evlavo.mfstream.net.Facets
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.Tile
import java.text.DateFormatSymbols

/**
 * The library archive: search, facet filters and sort, paged as the grid scrolls. Managers also
 * get multi-select bulk actions, upload, the tools and the trash.
 */
class ArchiveActivity : AppCompatActivity() {

    /**
     * The current query; every change goes through set or reload, so the grid and the chips always
     * repaint for it.
     */
    private var filter = ArchiveFilter()
    /**
     * Null until Api.browseFacets answers, and it stays null if that call fails, so the chips then
     * never open.
     */
    private var facets: Facets? = null
    /**
     * The same list instance is handed to the adapter on every submit; pages are appended to it
     * and reload clears it in place.
     */
    private val items = mutableListOf<Tile>()
    /**
     * The last page loaded, where 0 means none yet.
     */
    private var page = 0
    /**
     * The page count the server reported. It starts at 1 so that the first loadNext passes its
     * page >= pages guard; after page 3 of 3, further calls stop.
     */
    private var pages = 1
    /**
     * True while a browse request is in flight, so repeated scroll events cannot request the same
     * page twice.
     */
    private var loading = false
    // Bumped on every reload, so a page that arrives for an older filter is dropped.
    private var generation = 0
    private lateinit var grid: RecyclerView
    private lateinit var spinner: ProgressBar
    private lateinit var count: TextView
    private lateinit var empty: TextView
    private lateinit var bulkBar: View
    private lateinit var adapter: HomeGridAdapter

    /**
     * Registered as a field because AndroidX requires result launchers before the activity starts;
     * a cancelled pick yields a null uri and does nothing.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::upload) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive)
        applySystemBarInsets(findViewById(R.id.archiveRoot))
        findViewById<View>(R.id.archiveBack).setOnClickListener { finish() }

        // The edit entry only loads the title and hands over to the media editor.
        intent.getStringExtra(E_EDIT)?.let { slug ->
            Threads.bg({ Api.title(slug) }, { startActivity(MediaEditActivity.intent(this, it)); finish() },
                { toast(it); finish() })
            // A non-local return out of onCreate (let is inline). The views and the adapter are
            // never set up, so the activity only waits for the title fetch and finishes either
            // way.
            return
        }
        // A channel extra pre-sets the filter and the screen title; the clear button later drops
        // it too, since it sets a fresh ArchiveFilter.
        intent.getStringExtra(E_CHANNEL)?.let { key ->
            val name = intent.getStringExtra(E_CHANNEL_NAME).orEmpty()
            filter = filter.copy(channel = key, channelLabel = name)
            title = name
        }

        grid = findViewById(R.id.archiveGrid)
        spinner = findViewById(R.id.archiveSpinner)
        count = findViewById(R.id.archiveCount)
        empty = findViewById(R.id.archiveEmpty)
        bulkBar = findViewById(R.id.bulkBar)
        val mgr = Session.isManager
        // Only managers get a long-click handler; any selection change repaints the bulk bar.
        adapter = HomeGridAdapter(null, items, 0, {}, {}, { t, _ -> openDetail(t) },
            onTileLongClick = if (mgr) { _, _ -> } else null, onSelectChanged = { paintBulk() })
        grid.adapter = adapter
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return
                // Example: with 3 spans and 30 items, loadNext is called once position 24 is
                // visible; loadNext drops the call while a page is loading or when the last page
                // is in.
                val lm = rv.layoutManager as? GridLayoutManager ?: return
                // As on the home feed: the next page loads within two rows of the end.
                if (lm.findLastVisibleItemPosition() >= items.size - lm.spanCount * 2) loadNext()
            }
        })
        // Needs grid to be set, and the scroll listener's cast relies on the GridLayoutManager
        // installed here.
        applyLayout()

        // Both Search and Done apply the trimmed text as q and reload; returning true consumes the
        // action.
        findViewById<EditText>(R.id.archiveSearch).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                filter = filter.copy(q = v.text.toString().trim()); reload(); true
            } else false
        }
        findViewById<View>(R.id.archiveLayoutToggle).setOnClickListener {
            // The choice is stored through Session before the layout manager is rebuilt from it.
            Session.setArchiveList(this, !Session.archiveList); applyLayout()
        }
        // The picked menu index maps back into TileSizing.SIZES, which lists the sizes in the same
        // order as the labels.
        findViewById<View>(R.id.archiveSizeToggle).setOnClickListener { anchor ->
            menu(anchor, TileSizing.SIZES.map { getString(TileSizing.labelRes(it)) }) { i ->
                Session.setTileSize(this, TileSizing.SIZES[i]); applyLayout()
            }
        }
        wireChips()

        // Non-managers keep the listeners below, but the views are GONE, so they cannot be
        // clicked.
        for (id in listOf(R.id.filterUpload, R.id.filterTools, R.id.filterTrash))
            findViewById<View>(id).visibility = if (mgr) View.VISIBLE else View.GONE
        findViewById<View>(R.id.filterUpload).setOnClickListener { pick.launch("*/*") }
        findViewById<View>(R.id.filterTools).setOnClickListener { startActivity(ManageActivity.intent(this)) }
        findViewById<View>(R.id.filterTrash).setOnClickListener { startActivity(Intent(this, TrashActivity::class.java)) }
        findViewById<View>(R.id.bulkClear).setOnClickListener { adapter.exitSelection() }
        findViewById<View>(R.id.bulkActions).setOnClickListener { bulkMenu(it) }

        // Runs in parallel with the first reload; paintChips runs again on arrival, so the sort
        // chip swaps its raw key for the facet label.
        Threads.bg({ Api.browseFacets() }, { facets = it; paintChips() }, {})
        reload()
    }

    // ── Filters ───────────────────────────────────────────────────────────

    private fun wireChips() {
        // Sort has no "all" entry, so menu index i is f.sorts[i]; the other chips put "all" at
        // index 0, so facet item k sits at menu index k + 1.
        chip(R.id.filterSort) { f -> menu(this, f.sorts.map { s -> s.label }) { i -> set(filter.copy(sort = f.sorts[i].key)) } }
        chip(R.id.filterOrigin) { f ->
            menu(this, listOf(getString(R.string.archive_all_origins)) + f.origins) { i ->
                set(filter.copy(origin = if (i == 0) "" else f.origins[i - 1]))
            }
        }
        // Clearing the year clears the month as well, since the month chip only applies alongside
        // a year.
        chip(R.id.filterYear) { f ->
            menu(this, listOf(getString(R.string.archive_all_years)) + f.years.map { y -> y.toString() }) { i ->
                set(if (i == 0) filter.copy(year = 0, month = 0) else filter.copy(year = f.years[i - 1]))
            }
        }
        // Index i is the month number itself: 0 means all, 1 is January, 12 is December.
        chip(R.id.filterMonth) { _ ->
            menu(this, listOf(getString(R.string.archive_all_months)) + monthNames()) { i -> set(filter.copy(month = i)) }
        }
        chip(R.id.filterAction) { f ->
            menu(this, listOf(getString(R.string.archive_all_actions)) + f.actions) { i ->
                set(filter.copy(action = if (i == 0) "" else f.actions[i - 1]))
            }
        }
        // For the "all" entry, getOrNull(-1) is null, which clears both the key and the label.
        chip(R.id.filterChannel) { f ->
            menu(this, listOf(getString(R.string.archive_all_channels)) + f.channels.map { c -> "${c.label} (${c.count})" }) { i ->
                val c = f.channels.getOrNull(i - 1)
                set(filter.copy(channel = c?.key ?: "", channelLabel = c?.label ?: ""))
            }
        }
        // The search text is emptied too, because the fresh ArchiveFilter drops q.
        findViewById<View>(R.id.filterClear).setOnClickListener {
            findViewById<EditText>(R.id.archiveSearch).setText("")
            set(ArchiveFilter())
        }
    }

    /** A chip opens its menu once the facets are known. */
    private fun chip(id: Int, open: View.(Facets) -> Unit) {
        // The View receiver lets each menu anchor to the clicked chip through menu(this, ...).
        findViewById<View>(id).setOnClickListener { v -> facets?.let { v.open(it) } }
    }

    private fun set(f: ArchiveFilter) { filter = f; reload() }

    /**
     * DateFormatSymbols.months has 13 entries, the last one empty; filtering leaves the 12 names,
     * with January at index 0.
     */
    private fun monthNames() = DateFormatSymbols.getInstance().months.filter { it.isNotBlank() }

    private fun paintChips() {
        // A blank value shows the "all" string; otherwise it shows "prefix: value".
        fun label(id: Int, prefix: Int, value: String, all: Int) {
            findViewById<Button>(id).text = if (value.isBlank()) getString(all) else "${getString(prefix)}: $value"
        }
        // Falls back to the raw key until the facets arrive, or when no facet sort has that key.
        val sortLabel = facets?.sorts?.firstOrNull { it.key == filter.sort }?.label ?: filter.sort
        findViewById<Button>(R.id.filterSort).text = "${getString(R.string.archive_sort)}: $sortLabel"
        label(R.id.filterOrigin, R.string.archive_origin, filter.origin, R.string.archive_all_origins)
        label(R.id.filterYear, R.string.archive_year, if (filter.year > 0) "${filter.year}" else "", R.string.archive_all_years)
        // Month 0 gives getOrNull(-1), null, so the "all" label; month 3 gives index 2, March.
        label(R.id.filterMonth, R.string.archive_month, monthNames().getOrNull(filter.month - 1) ?: "", R.string.archive_all_months)
        // The month filters only together with a year (Api.browse).
        findViewById<View>(R.id.filterMonth).visibility = if (filter.year > 0) View.VISIBLE else View.GONE
        label(R.id.filterAction, R.string.archive_action, filter.action, R.string.archive_all_actions)
        // Prefers the label from the facets or the intent, and shows the raw key only if the label
        // is blank.
        label(R.id.filterChannel, R.string.archive_channel, filter.channelLabel.ifBlank { filter.channel }, R.string.archive_all_channels)
        // Shown only while filter.isDefault is false.
        findViewById<View>(R.id.filterClear).visibility = if (filter.isDefault) View.GONE else View.VISIBLE
    }

    private fun menu(anchor: View, labels: List<String>, onPick: (Int) -> Unit) {
        val pm = PopupMenu(this, anchor)
        // Item ids are the list indices, so onPick receives the position in labels.
        labels.forEachIndexed { i, l -> pm.menu.add(0, i, i, l) }
        pm.setOnMenuItemClickListener { onPick(it.itemId); true }
        pm.show()
    }

    // ── Paging ────────────────────────────────────────────────────────────

    private fun reload() {
        // Stale responses compare their captured generation against this one. loading is reset so
        // an old in-flight request cannot block the new first page.
        generation++
        page = 0; pages = 1; loading = false
        items.clear()
        // Submitting the emptied list removes the old tiles at once, before page 1 arrives.
        adapter.submit(null, items)
        paintChips()
        loadNext()
    }

    private fun loadNext() {
        // A request is already running, or every reported page is loaded.
        if (loading || page >= pages) return
        loading = true
        spinner.visibility = View.VISIBLE
        // Captured so that both callbacks can tell whether a reload happened meanwhile.
        val gen = generation
        val next = page + 1
        // A stale failure is ignored as well: reload has already reset loading and started its own
        // request.
        Threads.bg({ Api.browse(filter, next) }, { if (gen == generation) onPage(it) }, { msg ->
            if (gen == generation) { loading = false; spinner.visibility = View.GONE; toast(msg) }
        })
    }

    private fun onPage(res: BrowsePage) {
        // The server's numbers replace the local ones, so the page count can change between pages.
        page = res.page; pages = res.pages
        items += res.items
        adapter.submit(null, items)
        // The total comes from the server, not from items.size, which only counts the loaded
        // pages.
        count.text = getString(R.string.archive_count, res.total)
        // The empty notice shows only when no tiles are loaded after a page arrives.
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        spinner.visibility = View.GONE
        loading = false
    }

    private fun applyLayout() {
        val dm = resources.displayMetrics
        // List mode uses one column; otherwise TileSizing.columns gets the width in dp, for
        // example 1080 px at density 2.625 is about 411 dp.
        val spans = if (Session.archiveList) 1 else TileSizing.columns(dm.widthPixels / dm.density, Session.tileSize)
        // A new manager is set each time, so the span count always follows the current settings.
        grid.layoutManager = GridLayoutManager(this, spans)
    }

    // ── Manager tools ─────────────────────────────────────────────────────

    private fun paintBulk() {
        // The bar shows only in selection mode, and the count is refreshed on every selection
        // change.
        bulkBar.visibility = if (adapter.selectionMode) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.bulkCount).text = getString(R.string.bulk_selected, adapter.selected.size)
    }

    private fun bulkMenu(anchor: View) {
        // op → (label, the form field that carries a typed value, if the op needs one)
        val ops = listOf(
            Triple("filmroll", R.string.bulk_film_roll, null),
            Triple("trash", R.string.bulk_trash, null),
            Triple("set_origin", R.string.bulk_set_origin, "origin"),
            Triple("set_director", R.string.bulk_set_director, "director"),
            Triple("set_released", R.string.bulk_set_released, "released"),
            Triple("add_actors", R.string.bulk_add_actors, "actors"),
            Triple("add_actions", R.string.bulk_add_actions, "actions"),
            Triple("grab_recorded", R.string.bulk_grab_recorded, null),
        )
        // Menu index i selects ops[i]; ops without a field run at once with an empty field map.
        menu(anchor, ops.map { getString(it.second) }) { i ->
            val (op, label, field) = ops[i]
            if (field == null) { runBulk(op, emptyMap()); return@menu }
            val input = EditText(this)
            AlertDialog.Builder(this).setTitle(label).setMessage(R.string.bulk_enter_value).setView(input)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val v = input.text.toString().trim()
                    // A value that is empty after trimming sends nothing, and the dialog just
                    // closes.
                    if (v.isNotEmpty()) runBulk(op, mapOf(field to v))
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    private fun runBulk(op: String, fields: Map<String, String>) {
        // Copies the selection before the background call; an empty selection sends nothing.
        val ids = adapter.selected.toList()
        if (ids.isEmpty()) return
        // On success the count the server returns is shown, the selection ends and the grid
        // reloads. On failure the message is toasted and the selection stays.
        Threads.bg({ Api.mediaBulk(ids, op, fields) }, { n ->
            toast(getString(R.string.bulk_done, n))
            adapter.exitSelection()
            reload()
        }, ::toast)
    }

    private fun upload(uri: Uri) {
        // Takes the display name from the provider, falling back to the last path segment and then
        // to "upload".
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "upload"
        // Falls back to a generic binary type when the provider reports none.
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        toast(getString(R.string.uploading))
        Threads.bg({
            // use closes the stream once Api.mediaUpload returns.
            contentResolver.openInputStream(uri)!!.use { Api.mediaUpload(name, mime, it) }
        }, { status ->
            toast(getString(if (status == "duplicate") R.string.upload_dup else R.string.upload_done))
            reload()
        }, { toast(getString(R.string.upload_failed)) })
    }

    private fun openDetail(t: Tile) =
        startActivity(Intent(this, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_SLUG, t.slug))

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * The extra keys are private; callers build their intents through channelIntent and
     * editIntent.
     */
    companion object {
        private const val E_CHANNEL = "channel"
        private const val E_CHANNEL_NAME = "channel_name"
        private const val E_EDIT = "edit_slug"

        fun channelIntent(ctx: Context, key: String, name: String): Intent =
            Intent(ctx, ArchiveActivity::class.java).putExtra(E_CHANNEL, key).putExtra(E_CHANNEL_NAME, name)

        // This intent never shows the archive: onCreate forwards to the media editor and finishes.
        fun editIntent(ctx: Context, slug: String): Intent =
            Intent(ctx, ArchiveActivity::class.java).putExtra(E_EDIT, slug)
    }
}
