/*
 * Shows a grid of people fetched from the API, either producers or actors depending on the kind
 * extra. The companion's intent builder packs the kind, view and title extras. onCreate reads them
 * back, builds the grid and adapter over the items list, then calls load. load refills items and
 * updates the spinner, count and empty label, and tapping a tile opens PersonActivity with the
 * same kind.
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Person
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads

// People: collection grid. kind = actor|producer, view = the API view to pull for actors.
class PeopleActivity : AppCompatActivity() {
    private lateinit var grid: RecyclerView
    private lateinit var spinner: ProgressBar
    private lateinit var empty: TextView
    private lateinit var count: TextView
    private var adapter: PersonAdapter? = null
    /**
     * The adapter gets this same list when it is built and on each submit, so load refills it in
     * place.
     */
    private val items = ArrayList<Person>()
    private var kind = "actor"
    private var view = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_people)
        applySystemBarInsets(findViewById(R.id.peopleRoot))
        findViewById<View>(R.id.peopleBack).setOnClickListener { finish() }
        // A missing or blank kind falls back to actor, and any value other than producer takes the
        // actor path in both the title and load.
        kind = intent.getStringExtra(E_KIND)?.takeIf { it.isNotBlank() } ?: "actor"
        view = intent.getStringExtra(E_VIEW) ?: ""
        findViewById<TextView>(R.id.peopleTitle).text =
            intent.getStringExtra(E_TITLE)?.takeIf { it.isNotBlank() }
                ?: getString(if (kind == "producer") R.string.producers else R.string.actors)
        grid = findViewById(R.id.peopleGrid)
        spinner = findViewById(R.id.peopleSpinner)
        empty = findViewById(R.id.peopleEmpty)
        count = findViewById(R.id.peopleCount)
        adapter = PersonAdapter(items, kind) { open(it) }
        grid.layoutManager = GridLayoutManager(this, spanCount())
        grid.adapter = adapter
        load()
    }

    /**
     * Converts width to dp (1080 px at density 2.625 is about 411 dp) and never returns fewer than
     * 2 columns.
     */
    private fun spanCount(): Int {
        val dp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        return TileSizing.columns(dp, Session.tileSize).coerceAtLeast(2)
    }

    private fun load() {
        spinner.visibility = View.VISIBLE
        empty.visibility = View.GONE
        Threads.bg({
            if (kind == "producer") Api.producers() else Api.actors(view)
        }, { people ->
            spinner.visibility = View.GONE
            items.clear()
            items.addAll(people)
            adapter?.submit(items)
            // An empty result leaves the count blank and shows the empty label instead.
            count.text = if (items.isEmpty()) "" else items.size.toString()
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }, { msg ->
            spinner.visibility = View.GONE
            // On failure the empty label shows the error message passed to the third callback.
            empty.text = msg
            empty.visibility = View.VISIBLE
        })
    }

    private fun open(p: Person) {
        startActivity(PersonActivity.intent(this, kind, p.slug, p.name))
    }

    companion object {
        private const val E_KIND = "kind"
        private const val E_VIEW = "view"
        private const val E_TITLE = "title"

        /**
         * The view value is used only when kind is not producer, and a blank title makes onCreate
         * pick a string resource by kind.
         */
        fun intent(ctx: Context, kind: String, view: String, title: String) =
            Intent(ctx, PeopleActivity::class.java)
                .putExtra(E_KIND, kind).putExtra(E_VIEW, view).putExtra(E_TITLE, title)
    }
}
