package com.evlavo.mfstream.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.BuildConfig
import com.evlavo.mfstream.R
import com.evlavo.mfstream.UpdateChecker
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ArchiveFilter
import com.evlavo.mfstream.net.BrowsePage
import com.evlavo.mfstream.net.Home
import com.evlavo.mfstream.net.JsonCache
import com.evlavo.mfstream.net.MenuItem
import com.evlavo.mfstream.net.PlaybackQueue
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.Tile
import com.evlavo.mfstream.offline.Downloads

/**
 * The home screen.
 *
 * In flat mode it shows the "latest" feed (every tile as its own card, newest first), paged in
 * as the grid scrolls. Otherwise it loads the home rails, drawn as rails or, on phones, as a
 * cover grid of the newest items.
 *
 * Tapping a cover in the grid starts playback directly from that tile.
 */
class BrowseActivity : AppCompatActivity() {

    // true for the flat latest feed; false for the home rails layout.
    private val flat = BuildConfig.FLAT_NEWEST
    // The cover grid (null in rails mode). Kept so more pages can be appended in place and so
    // dlObserver can refresh the download badges.
    private var grid: RecyclerView? = null
    private var gridAdapter: HomeGridAdapter? = null
    private val homeItems = mutableListOf<Tile>()
    // latest mode: browse sorted by date added
    private val latestFilter = ArchiveFilter(sort = "added")
    private var homePage = 0
    private var homePages = 1
    private var homeLoading = false
    // non-flat mode on phones: show the cover grid instead of rails
    private var phoneFeed = false
    private fun useGrid() = flat || phoneFeed
    private lateinit var spinner: ProgressBar
    private lateinit var errorBox: View
    private lateinit var avatar: TextView            // initial-letter fallback
    private lateinit var avatarImg: ImageView        // the user's avatar image
    private lateinit var navRow: RecyclerView
    private lateinit var navAdapter: NavAdapter
    private var rails: RecyclerView? = null
    private var railAdapter: RailAdapter? = null

    // Repaint the cover grid / rails when a download starts or finishes so the download badges
    // update.
    private val dlObserver: () -> Unit = {
        grid?.adapter?.notifyDataSetChanged()
        rails?.adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The phone cover grid is used only outside flat mode, on non-TV devices whose smallest
        // width is under 600 dp.
        phoneFeed = !flat && !isTelevision(this) && resources.configuration.smallestScreenWidthDp < 600
        setContentView(if (useGrid()) R.layout.activity_browse_grid else R.layout.activity_browse)
        applySystemBarInsets(findViewById(android.R.id.content))

        spinner = findViewById(R.id.browseSpinner)
        errorBox = findViewById(R.id.browseError)
        avatar = findViewById(R.id.avatar)
        avatarImg = findViewById(R.id.avatarImg)
        findViewById<Button>(R.id.browseRetry).setOnClickListener { load() }

        setupAvatar()
        Images.avatar(avatarImg, Session.avatarUrl)

        navRow = findViewById(R.id.navRow)
        navRow.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        navAdapter = NavAdapter(emptyList(), "home") { onNavClick(it) }
        navRow.adapter = navAdapter
        if (useGrid()) {
            // cover grid; in flat mode the next page loads when the end comes near
            grid = findViewById<RecyclerView>(R.id.homeGrid).also {
                if (flat) it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                        // Only downward scrolls can bring the end nearer. Scrolling up never
                        // triggers a page load.
                        if (dy <= 0) return
                        // The layout manager is set only when the first page arrives, so scrolls
                        // before that do nothing.
                        val lm = rv.layoutManager as? GridLayoutManager ?: return
                        // Load the next page once the last visible cover is within two rows of the
                        // end. With 3 columns and 30 items loaded, that is at position 24 or
                        // later.
                        if (lm.findLastVisibleItemPosition() >= homeItems.size - lm.spanCount * 2) loadHomeNext()
                    }
                })
            }
        } else {
            rails = findViewById(R.id.railsList)
            rails!!.layoutManager = LinearLayoutManager(this)
            railAdapter = RailAdapter(emptyList()) { openDetail(it) }
            rails!!.adapter = railAdapter
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        UpdateChecker.check(this)
    }

    // D-pad UP in rails mode: once the rails list is scrolled to the top, move the focus up to the
    // nav row, or to the avatar when the nav row is hidden or empty.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            rails?.let { list ->
                if (!avatar.hasFocus()) {
                    // step the focus up from the first rail to the nav row…
                    if (!navRow.hasFocus() && !list.canScrollVertically(-1)) {
                        // Focus goes to the nav row only when it is shown and holds entries,
                        // otherwise to the avatar.
                        if (navRow.visibility == View.VISIBLE && navRow.childCount > 0) navRow.requestFocus()
                        else avatar.requestFocus()   // …or to the avatar when there is no nav row
                        // Consume the key so the default focus search does not also move the
                        // focus.
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The observer is registered only while visible. Each onStart add is paired with the onStop
     * remove.
     */
    override fun onStart() { super.onStart(); Downloads.addObserver(dlObserver) }
    override fun onStop() { super.onStop(); Downloads.removeObserver(dlObserver) }

    private fun load() {
        spinner.visibility = View.VISIBLE; errorBox.visibility = View.GONE
        if (flat) {
            // Reset the paging state so a retry or the "home" nav entry starts again from page 1.
            homePage = 0; homePages = 1; homeLoading = false
            Threads.bg({
                // refresh the manager flag and avatar first; a failure here is ignored
                runCatching { Api.config().also { Session.isManager = it.isManager; Session.avatarUrl = it.avatarUrl } }
                Api.browse(latestFilter, page = 1)
            }, { page -> Images.avatar(avatarImg, Session.avatarUrl); onHomePage(page, first = true) }, { msg -> onLoadError(msg) })
        } else {
            Threads.bg({
                // same config refresh as the flat-feed branch above
                runCatching { Api.config().also { Session.isManager = it.isManager; Session.avatarUrl = it.avatarUrl } }
                Api.home()
            }, { home -> Images.avatar(avatarImg, Session.avatarUrl); render(home) }, { msg -> onLoadError(msg) })
        }
        // The menu is fetched on every load, independently of the feed. Its failure only hides the
        // nav row.
        loadMenu()   // top-nav menu
    }

    private fun loadHomeNext() {
        // Scroll callbacks fire repeatedly. homeLoading keeps only one page request in flight, and
        // homePage >= homePages stops requests after the last page.
        if (homeLoading || homePage >= homePages) return
        homeLoading = true
        val next = homePage + 1
        // An answer for a list that a reload has since replaced is dropped.
        Threads.bg({ Api.browse(latestFilter, page = next) }, { page -> if (next == homePage + 1) onHomePage(page, first = false) },
            { homeLoading = false })
    }

    private fun onHomePage(res: BrowsePage, first: Boolean) {
        spinner.visibility = View.GONE; errorBox.visibility = View.GONE
        // The page counters come from the response, not from the requested number.
        homePage = res.page; homePages = res.pages
        if (first) {
            // The first page replaces the list and rebuilds the adapter and layout manager,
            // because the column count depends on the current tile size.
            homeItems.clear(); homeItems += res.items
            val spans = spanCount()
            // latest mode: tapping a tile plays from it directly.
            val adapter = HomeGridAdapter(null, homeItems, 0, {}, {}, { _, pos -> playFrom(homeItems, pos) })
            val lm = GridLayoutManager(this, spans)
            lm.spanSizeLookup = adapter.spanSizeLookup(spans)
            grid!!.layoutManager = lm
            grid!!.adapter = adapter
            gridAdapter = adapter
        } else {
            homeItems += res.items
            // Later pages are appended to homeItems and resubmitted to the existing adapter.
            gridAdapter?.submit(null, homeItems)
        }
        homeLoading = false
    }

    private fun loadMenu() {
        Threads.bg({ Api.menu() },
            { items ->
                val top = items.filter { it.main }   // only main-menu entries go up top
                // The row is hidden when there are no main entries.
                navRow.visibility = if (top.isEmpty()) View.GONE else View.VISIBLE
                navAdapter.submit(top)
            },
            { navRow.visibility = View.GONE })
    }

    private fun render(home: Home) {
        spinner.visibility = View.GONE; errorBox.visibility = View.GONE
        if (useGrid()) renderGrid(home) else renderRails(home)
    }

    // The "newest" rail's items, or all rails' items when there is no such rail.
    private fun newestOf(home: Home): List<Tile> =
        home.rails.firstOrNull { it.key == "newest" }?.items ?: home.rails.flatMap { it.items }

    private fun renderGrid(home: Home) {
        val items = newestOf(home)
        val spans = spanCount()
        // cover height: half the screen height
        val coverHeight = resources.displayMetrics.heightPixels / 2
        // the play action starts from the first item; tapping a tile plays from that tile
        val adapter = HomeGridAdapter(null, items, coverHeight,
            { if (items.isNotEmpty()) playFrom(items, 0) }, {}, { _, pos -> playFrom(items, pos) })
        val lm = GridLayoutManager(this, spans)
        lm.spanSizeLookup = adapter.spanSizeLookup(spans)
        grid!!.layoutManager = lm
        grid!!.adapter = adapter
        gridAdapter = adapter
    }

    private fun renderRails(home: Home) {
        railAdapter!!.submit(home.rails)
    }

    /** An expired session surfaces as an auth error — sign out immediately instead of showing an
     *  error box with a retry button that cannot succeed. */
    private fun onLoadError(msg: String) {
        // Case-insensitive substring match on the message. Any error text containing one of these
        // words signs the user out.
        if (msg.contains("expired", ignoreCase = true) || msg.contains("logget", ignoreCase = true) ||
            msg.contains("login", ignoreCase = true)) logout()
        else { spinner.visibility = View.GONE; errorBox.visibility = View.VISIBLE
               findViewById<TextView>(R.id.browseErrorText).text = getString(R.string.catalog_error) }
    }

    private fun setupAvatar() {
        avatar.text = initial(Session.name)
        avatar.setOnClickListener { anchor ->
            val pm = PopupMenu(this, anchor)
            // A disabled header line shows the name, skipped when the name is blank.
            if (Session.name.isNotBlank()) pm.menu.add(Session.name).isEnabled = false
            val managerItem = if (Session.isManager) pm.menu.add(getString(R.string.manage_tools)) else null
            val browserItem = pm.menu.add(getString(R.string.menu_browser))
            val downloadsItem = pm.menu.add(getString(R.string.downloads))   // this device's saved movies
            val serverDownloadsItem =
                if (Session.isManager) pm.menu.add(getString(R.string.download_from_link)) else null   // managers only
            val sizeSub = pm.menu.addSubMenu(getString(R.string.thumbnail_size))
            // Each size entry is paired with its size. All entries share id 0, so a click is
            // matched by identity instead of by id.
            val sizeItems = TileSizing.SIZES.map { s ->
                sizeSub.add(0, 0, 0, getString(TileSizing.labelRes(s))).apply {
                    isCheckable = true; isChecked = Session.tileSize == s
                } to s
            }
            // Exclusive checking makes the size entries behave as a single choice.
            sizeSub.setGroupCheckable(0, true, true)
            val logoutItem = pm.menu.add(getString(R.string.log_out))
            pm.setOnMenuItemClickListener { item ->
                sizeItems.firstOrNull { it.first === item }?.let { (_, s) ->
                    Session.setTileSize(this, s); recreate(); return@setOnMenuItemClickListener true
                }
                // managerItem and serverDownloadsItem are null for non-managers, and a clicked
                // item is never null, so those branches cannot match.
                when (item) {
                    managerItem -> startActivity(ManageActivity.intent(this))
                    browserItem -> startActivity(BrowserActivity.intent(this))
                    downloadsItem -> startActivity(Intent(this, DownloadsActivity::class.java))
                    serverDownloadsItem -> startActivity(Intent(this, ServerDownloadsActivity::class.java))
                    logoutItem -> logout()
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            pm.show()
        }
    }

    /**
     * For example, "  émile" gives "É". A blank name, or one with no letter or digit, gives "?".
     */
    private fun initial(name: String): String =
        name.trim().firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase() ?: "?"

    private fun logout() {
        Session.clear(this)
        JsonCache.clear()     // and the cached JSON, so the next account never sees it
        // Session and cache are cleared before the login screen opens. finish() keeps Back from
        // returning to this account's home.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    // A top-nav entry: known action types open their native screen; anything else opens the
    // entry's page in the in-app browser.
    private fun onNavClick(item: MenuItem) {
        // The "channels" key is checked before actionType, so it wins whatever its action type is.
        if (item.key == "channels") {
            startActivity(ChannelsBrowseActivity.intent(this))
            return
        }
        when (item.actionType) {
            "favorites" -> startActivity(CollectionActivity.intent(this, "favorites", item.label))
            "actors" -> startActivity(PeopleActivity.intent(this, "actor", item.view ?: "", item.label))
            "devils" -> startActivity(CollectionActivity.intent(this, "devils", item.label))
            "producers" -> startActivity(PeopleActivity.intent(this, "producer", "", item.label))
            "update" -> UpdateChecker.forceCheck(this)
            "archive" -> startActivity(Intent(this, ArchiveActivity::class.java))
            "home" -> load()
            "rolls" -> startActivity(RollsActivity.intent(this, item.label))
            "tools" -> startActivity(ManageActivity.intent(this))
            "browser" -> startActivity(BrowserActivity.intent(this))
            "settings" -> startActivity(Intent(this, SettingsActivity::class.java))
            else -> startActivity(BrowserActivity.intent(this, webUrl(item.href)))
        }
    }

    // Absolute site URL for a menu href, with the session token appended as ?t= when signed in.
    private fun webUrl(href: String): String {
        // trimEnd plus the added slash give exactly one slash, so "movies" and "/movies" both end
        // in "/movies".
        val base = "https://media.example".trimEnd('/') + (if (href.startsWith("/")) href else "/$href")
        val token = Session.token ?: return base
        // The token joins with "&" when the href already has a query, e.g. "/a?x=1" becomes
        // "/a?x=1&t=…".
        return "$base${if (base.contains("?")) "&" else "?"}t=$token"
    }

    /**
     * Width in dp, e.g. 1080 px at density 2.75 is about 393 dp.
     */
    private fun spanCount(): Int = TileSizing.columns(                   // grid columns
        resources.displayMetrics.widthPixels / resources.displayMetrics.density, Session.tileSize)

    /** Hand the list to the player queue and start at [index], resuming where that tile left off. */
    private fun playFrom(list: List<Tile>, index: Int) {
        PlaybackQueue.set(list, index)
        // resumeSec is seconds, so 90 becomes 90000 ms. A missing tile or missing value starts at
        // 0.
        val resumeMs = (list.getOrNull(index)?.resumeSec?.toLong() ?: 0L) * 1000L
        startActivity(PlayerActivity.intent(this, resumeMs))
    }

    private fun openDetail(tile: Tile) {
        startActivity(Intent(this, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_SLUG, tile.slug))
    }
}
