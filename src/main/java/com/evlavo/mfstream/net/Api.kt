package com.evlavo.mfstream.net

import com.evlavo.mfstream.MfLocale
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** MF stream API client. */
object Api {

    /**
     * Paths are appended straight onto this base, so every path must begin with "/".
     */
    private val base: String
        get() = "https://media.example"

    private fun open(path: String, method: String): HttpURLConnection {
        ConnLog.mark(path)
        val c = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            // Tell the server which language the UI is in.
            setRequestProperty("X-MediaForce-Lang", MfLocale.apiCode())
            // Session token, when logged in.
            Session.token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        // open() only configures the connection. The request goes out when responseCode or
        // outputStream is first used, so callers can still set doOutput, headers or timeouts on
        // the returned connection until then.
        return c
    }

    private fun body(c: HttpURLConnection): String {
        // Error responses are read from the error stream when there is one.
        val code = c.responseCode
        // For a 2xx status the body comes from inputStream, otherwise from errorStream. An error
        // status with no body reads as empty text, so it stays an HTTP answer (ApiException) and
        // is not retried or served from cache like a dropped connection.
        val stream = if (code in 200..299) c.inputStream else (c.errorStream ?: return "")
        return stream.bufferedReader().use { it.readText() }
    }

    /** Thrown when the server answers 401. */
    class AuthException(message: String) : ApiException(message)

    /**
     * AuthException extends this class, so a catch for AuthException must come before one for
     * ApiException.
     */
    open class ApiException(message: String) : Exception(message)

    // ---------------------------- low-level ----------------------------

    /**
     * GET with retry + cache.
     *
     * Connection-layer failures (IOException: resets, timeouts) retry quietly.
     * Non-2xx responses do not retry, and 401 fails with AuthException.
     *
     * The response text is cached under the path on success, so a later
     * transport failure still returns the last-known content.
     */
    private fun getJson(path: String): JSONObject {
        try {
            // Only IOException reaches withRetry's catch and the outer catch here. ApiException
            // and AuthException extend Exception, not IOException, so HTTP-level failures are
            // neither retried nor served from cache.
            return withRetry {
                val c = open(path, "GET")
                try {
                    val code = c.responseCode
                    val text = body(c)
                    // The body is parsed before the status is checked. A 401 whose body is not
                    // JSON therefore surfaces as a plain ApiException rather than AuthException.
                    val j = runCatching { JSONObject(text) }.getOrElse {
                        throw ApiException("Bad response ($code)")
                    }
                    if (code == 401) throw AuthException(j.optString("error", "Session expired"))
                    if (code !in 200..299 || !j.optBoolean("ok", false)) {
                        throw ApiException(j.optString("error", "Request failed ($code)"))
                    }
                    // The cache is written only after the status and "ok" checks pass. It is keyed
                    // by the full path including the query string, so each browse page and filter
                    // combination gets its own entry.
                    JsonCache.put(path, text)
                    j
                } finally {
                    c.disconnect()
                }
            }
        } catch (e: IOException) {
            // Transport failed after retries — serve the cached copy if we have one.
            val cached = JsonCache.get(path) ?: throw e
            // If the cached text does not parse, the original transport error is rethrown, not the
            // parse error.
            return runCatching { JSONObject(cached) }.getOrElse { throw e }
        }
    }

    /** Retry connection failures a couple of times (0.8s, 2s). HTTP errors don't retry. */
    private fun <T> withRetry(block: () -> T): T {
        // Two waits allow at most three attempts: fail, wait 0.8 s, fail, wait 2 s, fail. The
        // third IOException is then rethrown after about 2.8 s of waiting in all.
        val waits = longArrayOf(800L, 2_000L)
        var i = 0
        while (true) {
            try {
                return block()
            } catch (e: IOException) {
                // Once i reaches the number of waits, the last failure propagates unchanged.
                if (i >= waits.size) throw e
                // An interrupt ends the retries: the flag is kept and the last failure is rethrown.
                try { Thread.sleep(waits[i]) } catch (ignored: InterruptedException) { Thread.currentThread().interrupt(); throw e }
                i++
            }
        }
    }

    /**
     * Unlike getJson, this has no retry and no cache, and the "ok" flag is not checked. A 401 is
     * not singled out: any non-2xx status becomes a plain ApiException.
     */
    private fun postJson(path: String, form: Map<String, String>): JSONObject {
        val c = open(path, "POST")
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        // Only values are URL-encoded; keys are written as given. Every key, including those
        // passed through mediaSave and mediaBulk, must already be form-safe.
        val encoded = form.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return try {
            // Kotlin's toByteArray() defaults to UTF-8, matching the charset declared in Content-Type.
            c.outputStream.use { it.write(encoded.toByteArray()) }
            val code = c.responseCode
            val text = body(c)
            val j = runCatching { JSONObject(text) }.getOrElse {
                throw ApiException("Bad response ($code)")
            }
            if (code !in 200..299) throw ApiException(j.optString("error", "Request failed ($code)"))
            j
        } finally {
            c.disconnect()
        }
    }

    // ---------------------------- parsing ----------------------------

    private fun tile(o: JSONObject) = Tile(
        slug = o.optString("slug"),
        id = o.optLong("id"),
        title = o.optString("title"),
        category = o.optString("category"),
        duration = o.optDouble("duration", 0.0),
        poster = o.optString("poster"),
        hls = o.optString("hls"),
        rating = o.optInt("rating"),
        featured = o.optBoolean("featured"),
        watchPercent = o.optInt("watch_percent"),
        channel = o.optString("channel"),
        channelKey = o.optString("channel_key"),
        releasedAt = o.optString("released_at"),
        resumeSec = o.optInt("resume_sec"),
        loved = o.optBoolean("loved"),
        favorite = o.optBoolean("favorite"),
        hot = o.optBoolean("hot"),
        devil = o.optBoolean("devil"),
        filmRoll = o.optBoolean("film_roll"),
        kind = o.optString("kind", "video"),
        accessLevel = o.optString("access_level", "private"),
        width = o.optInt("width"),
        height = o.optInt("height"),
        res = o.optString("res"),
        sizeLabel = o.optString("size_label"),
        durationLabel = o.optString("duration_label"),
        watched = o.optBoolean("watched"),
        addedAt = o.optString("added_at"),
        origin = o.optString("origin"),
        originFlag = o.optString("origin_flag"),
        actions = strings(o.optJSONArray("actions")),
        actors = strings(o.optJSONArray("actors")),
        uploader = o.optString("uploader"),
    )

    private fun tiles(a: JSONArray?): List<Tile> {
        if (a == null) return emptyList()
        // getJSONObject throws JSONException for a non-object element, which fails the whole list
        // rather than skipping that element.
        return (0 until a.length()).map { tile(a.getJSONObject(it)) }
    }

    private fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        // Blank entries are dropped, so result positions do not line up with the JSON array's
        // indices.
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
    }

    private fun comments(a: JSONArray?): List<Comment> {
        if (a == null) return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Comment(o.optLong("id"), o.optString("author"), o.optString("body"), o.optString("created_at"))
        }
    }

    // ---------------------------- public API ----------------------------

    /** POST /api/login. Returns (token, displayName); throws ApiException on bad creds. */
    fun login(username: String, password: String): Pair<String, String> {
        val j = postJson("/api/login", mapOf("username" to username, "password" to password))
        // postJson does not check "ok", so login checks it itself. getString throws JSONException
        // when "token" is missing even if "ok" is true.
        if (!j.optBoolean("ok", false)) throw ApiException(j.optString("error", "Login failed"))
        return j.getString("token") to j.optString("name")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Branding + frontpage mode + current user, from /api/v1/config. */
    fun config(): AppConfig {
        val j = getJson("/api/v1/config")
        // "brand" is required: getJSONObject throws JSONException when it is missing, and nothing
        // here catches it. The user object is optional; without it the name and avatar are blank
        // and isManager is false.
        val b = j.getJSONObject("brand")
        return AppConfig(
            brand = Brand(b.optString("name"), b.optString("domain"), b.optString("accent"), b.optString("logo"), b.optString("icon")),
            frontpageMode = j.optString("frontpage_mode"),
            userName = j.optJSONObject("user")?.optString("name") ?: "",
            isManager = j.optJSONObject("user")?.optBoolean("is_manager") ?: false,
            avatarUrl = j.optJSONObject("user")?.optString("avatar_url") ?: "",
        )
    }

    /** Hero + the rails for the frontpage. */
    fun home(): Home {
        val j = getJson("/api/v1/home")
        // Hero and tagline come from the same object. With no "hero", hero is null and the tagline
        // is blank.
        val hero = j.optJSONObject("hero")?.let(::tile)
        val tagline = j.optJSONObject("hero")?.optString("tagline") ?: ""
        val rails = mutableListOf<Rail>()
        j.optJSONArray("rails")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                // A rail with no "items" array is kept with an empty list rather than dropped.
                rails.add(Rail(r.optString("key"), r.optString("title"), tiles(r.optJSONArray("items"))))
            }
        }
        return Home(hero, tagline, rails)
    }

    /** Sidebar entries with their actions; any failure yields an empty menu. */
    fun menu(): List<MenuItem> = runCatching {
        val j = getJson("/api/v1/menu")
        // runCatching is inline, so this early return exits menu() itself. Everything thrown
        // inside the block, including AuthException, ends up as an empty menu.
        val arr = j.optJSONArray("items") ?: return emptyList()
        (0 until arr.length())
            .map { i ->
                val o = arr.getJSONObject(i)
                // A missing action object gives a blank type and a null view rather than
                // failing the row.
                val action = o.optJSONObject("action")
                MenuItem(
                    key = o.optString("key"),
                    label = o.optString("label"),
                    glyph = o.optString("glyph"),
                    href = o.optString("href"),
                    main = o.optBoolean("main", false),
                    // Missing action degrades to an empty type instead of dropping the row.
                    actionType = action?.optString("type") ?: "",
                    view = action?.optString("view")?.takeIf { it.isNotBlank() },
                )
            }
    }.getOrElse { emptyList() }

    private fun personOf(o: JSONObject) = Person(
        slug = o.optString("slug"),
        name = o.optString("name"),
        origin = o.optString("origin"),
        photo = o.optString("photo"),
        videoCount = o.optInt("video_count"),
        imageCount = o.optInt("image_count"),
        superstar = o.optBoolean("superstar"),
        isFav = o.optBoolean("is_fav"),
        hasLoved = o.optBoolean("has_loved"),
        hasFeatured = o.optBoolean("has_featured"),
    )

    private fun peopleOf(a: JSONArray?): List<Person> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { personOf(a.getJSONObject(it)) }
    }

    /** View-specific listing; a blank view sends no view parameter. */
    fun actors(view: String): List<Person> {
        val q = if (view.isNotBlank()) "?view=${enc(view)}" else ""
        return peopleOf(getJson("/api/v1/actors$q").optJSONArray("people"))
    }

    fun producers(): List<Person> = peopleOf(getJson("/api/v1/producers").optJSONArray("people"))

    /** Person page for the given kind and slug. */
    fun person(kind: String, slug: String): PersonPage {
        // Only slug is encoded. kind is inserted into the path as given, so it must already be a
        // path-safe segment.
        val j = getJson("/api/v1/$kind/${enc(slug)}")
        val p = j.getJSONObject("person")
        val person = PersonDetail(
            slug = p.optString("slug"), name = p.optString("name"),
            origin = p.optString("origin"), bio = p.optString("bio"),
            photo = p.optString("photo"), isFav = p.optBoolean("is_fav"),
            isDevil = p.optBoolean("is_devil"), kind = p.optString("kind", kind),
        )
        return PersonPage(person, tiles(j.optJSONArray("videos")))
    }

    /** GET /api/v1/<which> → people + videos. */
    fun marked(which: String): MarkedCollection {
        // which is used verbatim as the path segment.
        val j = getJson("/api/v1/$which")
        return MarkedCollection(peopleOf(j.optJSONArray("people")), tiles(j.optJSONArray("videos")))
    }

    /** Film roll — videos with their shots. */
    fun rolls(): List<RollVideo> {
        val arr = getJson("/api/v1/rolls").optJSONArray("rolls") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val shots = o.optJSONArray("shots")?.let { s ->
                (0 until s.length()).map { j ->
                    val so = s.getJSONObject(j)
                    RollShot(so.optString("url"), so.optString("time"))
                }
            } ?: emptyList()
            RollVideo(o.optLong("id"), o.optString("slug"), o.optString("title"), shots)
        }
    }

    /**
     * kind must be path-safe here too; the slug travels in the form body instead.
     */
    fun personFavorite(kind: String, slug: String): Boolean =
        postJson("/api/v1/$kind/favorite", mapOf("slug" to slug))
            .optBoolean("favorite")

    fun actorDevil(slug: String): Boolean =
        postJson("/api/v1/actor/devil", mapOf("slug" to slug)).optBoolean("devil")

    /**
     * Library archive — the sortable grid. [filter] carries q/action/origin/
     * channel/year/month/sort; blanks/zeros mean "no filter".
     */
    fun browse(filter: ArchiveFilter, page: Int): BrowsePage {
        // sort is always sent, even when blank, while every other filter is added only when set.
        // For example, year 0 with month 3 sends neither year nor month, and a positive year with
        // month 0 sends the year alone.
        val sb = StringBuilder("/api/v1/browse?page=$page&sort=${enc(filter.sort)}")
        if (filter.q.isNotBlank()) sb.append("&q=").append(enc(filter.q))
        if (filter.action.isNotBlank()) sb.append("&action=").append(enc(filter.action))
        if (filter.origin.isNotBlank()) sb.append("&origin=").append(enc(filter.origin))
        if (filter.channel.isNotBlank()) sb.append("&channel=").append(enc(filter.channel))
        if (filter.year > 0) sb.append("&year=").append(filter.year)
        // month is sent only together with a year.
        if (filter.year > 0 && filter.month > 0) sb.append("&month=").append(filter.month)
        val j = getJson(sb.toString())
        // When the server omits them, page echoes the requested page, pages is 1 and total is 0.
        return BrowsePage(
            items = tiles(j.optJSONArray("items")),
            page = j.optInt("page", page),
            pages = j.optInt("pages", 1),
            total = j.optInt("total", 0),
        )
    }

    /** Filter menus — sorts + actions/origins/years/channels. */
    fun browseFacets(): Facets {
        val j = getJson("/api/v1/browse/facets")
        val sorts = mutableListOf<SortOption>()
        j.optJSONArray("sorts")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i); sorts.add(SortOption(o.optString("key"), o.optString("label")))
            }
        }
        val years = mutableListOf<Int>()
        // Years are read through optString and toIntOrNull. Numeric and quoted entries are both
        // accepted, and anything non-numeric is dropped.
        j.optJSONArray("years")?.let { a -> for (i in 0 until a.length()) a.optString(i).toIntOrNull()?.let(years::add) }
        val channels = mutableListOf<ChannelOption>()
        j.optJSONArray("channels")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                channels.add(ChannelOption(o.optString("key"), o.optString("label"), o.optInt("count")))
            }
        }
        return Facets(sorts, strings(j.optJSONArray("actions")), strings(j.optJSONArray("origins")), years, channels)
    }

    /** Every channel card in the directory. */
    fun channelsDirectory(): List<ChannelCard> {
        val arr = getJson("/api/v1/channels/directory").optJSONArray("channels") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ChannelCard(
                key = o.optString("key"),
                name = o.optString("name"),
                count = o.optInt("count"),
                poster = o.optString("poster"),
                avatar = o.optString("avatar"),
                latest = o.optString("latest"),
                subscribed = o.optBoolean("subscribed"),
            )
        }
    }

    /** GET /api/v1/title/<slug> — full detail incl. watch + reactions. */
    fun title(slug: String): TitleDetail {
        // slug goes into the path as given, so callers must pass a path-safe value. Missing watch
        // or reactions objects make every field derived from them zero, blank or false.
        val t = getJson("/api/v1/title/$slug").getJSONObject("title")
        val rx = t.optJSONObject("reactions")
        val w = t.optJSONObject("watch")
        return TitleDetail(
            slug = t.optString("slug"), id = t.optLong("id"), title = t.optString("title"),
            description = t.optString("description"), category = t.optString("category"),
            categories = strings(t.optJSONArray("categories")),
            actors = strings(t.optJSONArray("actors")), director = t.optString("director"),
            origin = t.optString("origin"), released = t.optString("released"),
            rating = t.optInt("rating"), accessLevel = t.optString("access_level", "private"),
            featured = t.optBoolean("featured"), duration = t.optDouble("duration", 0.0), poster = t.optString("poster"), hls = t.optString("hls"),
            watchPosition = w?.optInt("position") ?: 0, watchDuration = w?.optInt("duration") ?: 0,
            like = rx?.optInt("like") ?: 0, love = rx?.optInt("love") ?: 0,
            mine = rx?.optString("mine") ?: "", favorite = rx?.optBoolean("favorite") ?: false,
            devil = rx?.optBoolean("devil") ?: false,
            comments = comments(t.optJSONArray("comments")),
            filmRoll = filmShots(t.optJSONArray("film_roll")),
            related = tiles(t.optJSONArray("related")),
        )
    }

    private fun filmShots(a: JSONArray?): List<FilmShot> {
        if (a == null) return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // A shot without its own "shot" number takes its position in the array.
            FilmShot(o.optInt("shot", it), o.optString("url"))
        }
    }

    /** POST /api/v1/react { id, type } → updated reactions. */
    fun react(id: Long, type: String): Reactions {
        val r = postJson("/api/v1/react", mapOf("id" to id.toString(), "type" to type))
            .optJSONObject("reactions")
        return Reactions(r?.optInt("like") ?: 0, r?.optInt("love") ?: 0, r?.optString("mine") ?: "")
    }

    /** POST /api/v1/favorite → the new favorite state. */
    fun favorite(id: Long): Boolean =
        postJson("/api/v1/favorite", mapOf("id" to id.toString())).optBoolean("favorite")

    /** POST /api/v1/hot → the new hot state. */
    fun hot(id: Long): Boolean =
        postJson("/api/v1/hot", mapOf("id" to id.toString())).optBoolean("hot")

    /** POST /api/v1/devil → the new devil-mark state. */
    fun devil(id: Long): Boolean =
        postJson("/api/v1/devil", mapOf("id" to id.toString())).optBoolean("devil")

    /** POST /api/v1/rate → the new star rating. */
    fun rate(id: Long, rating: Int): Int =
        postJson("/api/v1/rate", mapOf("id" to id.toString(), "rating" to rating.toString())).optInt("rating")

    /** POST /api/v1/feature → the new featured state. */
    fun feature(id: Long): Boolean =
        postJson("/api/v1/feature", mapOf("id" to id.toString())).optBoolean("featured")

    /** POST /api/v1/comment → the refreshed comment list. */
    fun comment(id: Long, bodyText: String): List<Comment> =
        comments(postJson("/api/v1/comment", mapOf("id" to id.toString(), "body" to bodyText))
            .optJSONArray("comments"))

    /** POST /api/v1/watch — saves the resume point. Fire-and-forget. */
    fun saveWatch(id: Long, positionSec: Int, durationSec: Int) {
        // All failures, including AuthException, are swallowed, so the caller never learns that
        // the resume point was not saved.
        runCatching {
            postJson(
                "/api/v1/watch",
                mapOf("id" to id.toString(), "pos" to positionSec.toString(), "dur" to durationSec.toString()),
            )
        }
    }

    // ── Settings + downloads ──────────────────────────────────────────────

    /** Current disk usage + download-gate state. */
    fun settings(): AppSettings {
        val j = getJson("/api/v1/settings")
        // "disk" and "downloads" are both required; getJSONObject throws JSONException when either
        // is missing. Unset download fields default to a 20 GB floor and an open gate.
        val d = j.getJSONObject("disk")
        val dl = j.getJSONObject("downloads")
        return AppSettings(
            diskFree = d.optDouble("free", 0.0),
            diskTotal = d.optDouble("total", 0.0),
            diskUsed = d.optDouble("used", 0.0),
            diskPct = d.optInt("pct", 0),
            paused = dl.optBoolean("paused", false),
            minFreeGb = dl.optInt("min_free_gb", 20),
            queued = dl.optInt("queued", 0),
            failed = dl.optInt("failed", 0),
            gateOk = dl.optBoolean("gate_ok", true),
            gateReason = dl.optString("gate_reason", ""),
        )
    }

    /** POST /api/v1/settings — pause/resume downloads or set the free-space floor. */
    fun setPaused(paused: Boolean) {
        // The flag is sent as "1" or "0", not as true/false.
        postJson("/api/v1/settings", mapOf("paused" to if (paused) "1" else "0"))
    }

    fun setMinFreeGb(gb: Int) {
        postJson("/api/v1/settings", mapOf("min_free_gb" to gb.toString()))
    }

    /** POST /api/v1/downloads/clear; returns how many were cleared. */
    fun clearDownloadQueue(): Int =
        postJson("/api/v1/downloads/clear", emptyMap()).optInt("cleared", 0)

    /** GET /api/v1/actions → the action vocabulary. */
    fun actions(): List<String> = strings(getJson("/api/v1/actions").optJSONArray("actions"))

    /** GET /api/v1/channels → every channel subscription. */
    fun channels(): List<Channel> {
        val a = getJson("/api/v1/channels").optJSONArray("channels") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Channel(
                id = o.optLong("id"), name = o.optString("name"), url = o.optString("url"),
                avatar = o.optString("avatar"), actions = strings(o.optJSONArray("actions")),
                newCount = o.optInt("new"), total = o.optInt("total"), lastCheck = o.optString("last_check"),
            )
        }
    }

    /** POST /api/v1/channels/add → the server's status ("error" when missing). */
    fun channelAdd(url: String, actions: String): String =
        postJson("/api/v1/channels/add", mapOf("url" to url, "actions" to actions))
            .optString("status", "error")

    fun channelRemove(id: Long) {
        postJson("/api/v1/channels/remove", mapOf("id" to id.toString()))
    }

    fun channelRename(id: Long, name: String) {
        postJson("/api/v1/channels/rename", mapOf("id" to id.toString(), "name" to name))
    }

    fun channelActions(id: Long, actions: String) {
        postJson("/api/v1/channels/actions", mapOf("id" to id.toString(), "actions" to actions))
    }

    /** POST /api/v1/channels/pull → the server's summary message. */
    fun channelPull(id: Long): String =
        postJson("/api/v1/channels/pull", mapOf("id" to id.toString())).optString("message", "")

    /** GET /api/v1/downloads → the server download queue. */
    fun serverDownloads(): List<DownloadJob> {
        val a = getJson("/api/v1/downloads").optJSONArray("jobs") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            DownloadJob(
                id = o.optLong("id"), status = o.optString("status"), progress = o.optInt("progress"),
                title = o.optString("title"), url = o.optString("url"),
                channel = o.optString("channel"), message = o.optString("message"),
                mediaId = o.optLong("media_id"),
            )
        }
    }

    /** POST /api/v1/downloads/add ONE url → count queued. */
    fun downloadAdd(url: String): Int =
        postJson("/api/v1/downloads/add", mapOf("url" to url)).optInt("queued", 0)

    // ── Admin media actions ───────────────────────────────────────────────

    /** POST /api/v1/media/save — the given fields plus the id. */
    fun mediaSave(id: Long, fields: Map<String, String>) {
        // The id pair is added last, so it replaces any "id" already in fields.
        postJson("/api/v1/media/save", fields + ("id" to id.toString()))
    }

    /** POST /api/v1/media/delete. */
    fun mediaDelete(id: Long) {
        postJson("/api/v1/media/delete", mapOf("id" to id.toString()))
    }

    /** POST /api/v1/media/thumbnail — re-roll the card image. at = seconds
     *  into the video (>=0), or -1 to omit it. */
    fun mediaThumbnail(id: Long, atSec: Int = -1) {
        val m = HashMap<String, String>().apply {
            put("id", id.toString())
            // A negative atSec leaves "at" out of the form entirely.
            if (atSec >= 0) put("at", atSec.toString())
        }
        postJson("/api/v1/media/thumbnail", m)
    }

    /** POST /api/v1/media/filmroll — rebuild the film roll frames. */
    fun mediaFilmroll(id: Long) {
        postJson("/api/v1/media/filmroll", mapOf("id" to id.toString()))
    }

    /** POST /api/v1/media/bulk with ids, op and extra fields. Returns the affected count. */
    fun mediaBulk(ids: List<Long>, op: String, fields: Map<String, String> = emptyMap()): Int {
        // ids and op are put after fields are copied, so they override entries of the same name.
        // For example, ids [3, 7] send "3,7", and an empty list sends an empty "ids" value.
        val m = HashMap<String, String>(fields).apply {
            put("ids", ids.joinToString(","))
            put("op", op)
        }
        return postJson("/api/v1/media/bulk", m).optInt("count", 0)
    }

    // ── Contact-shot reactions + discussion ─────────────────────────────

    /** GET /api/v1/shot/<id>/<index> → reaction counts + comments. */
    fun shot(id: Long, index: Int): ShotState =
        parseShot(getJson("/api/v1/shot/$id/$index"))

    /** POST /api/v1/shot/react → the updated state. */
    fun shotReact(id: Long, index: Int, kind: String): ShotState =
        parseShot(postJson(
            "/api/v1/shot/react",
            mapOf("id" to id.toString(), "shot" to index.toString(), "kind" to kind),
        ))

    /** POST /api/v1/shot/comment → the shot's refreshed comment list. */
    fun shotComment(id: Long, index: Int, bodyText: String): List<Comment> =
        comments(postJson(
            "/api/v1/shot/comment",
            mapOf("id" to id.toString(), "shot" to index.toString(), "body" to bodyText),
        ).optJSONArray("comments"))

    private fun parseShot(j: JSONObject): ShotState {
        val r = j.optJSONObject("reactions")
        val counts = HashMap<String, Int>()
        val c = r?.optJSONObject("counts")
        // Every key of "counts" becomes an entry. A missing reactions or counts object gives an
        // empty map, and a missing "mine" gives an empty list.
        if (c != null) for (k in c.keys()) counts[k] = c.optInt(k)
        return ShotState(
            counts = counts,
            mine = strings(r?.optJSONArray("mine")),
            comments = comments(j.optJSONArray("comments")),
        )
    }

    // ── Tool tier ─────────────────────────────────────────────────────────

    /** Streams a local file to /api/v1/media/upload as multipart; returns
     *  the server's status. No retry. */
    fun mediaUpload(fileName: String, mime: String, input: InputStream): String {
        // Boundary derived from the file name's hash and length.
        val boundary = "----mfBoundary${fileName.hashCode().toString(16)}${fileName.length}"
        val c = open("/api/v1/media/upload", "POST")
        c.doOutput = true
        // A chunk length of 0 selects the default chunk size. The file is streamed as it is read
        // instead of being buffered first to learn its length.
        c.setChunkedStreamingMode(0)
        c.readTimeout = 0 // no read timeout for the upload
        // The boundary repeats the name's hashCode in hex followed by its length. For example,
        // hashCode 255 and length 7 give "----mfBoundaryff7". A negative hashCode puts a minus
        // sign right after the prefix.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        try {
            // Closing outputStream ends the request body, and responseCode below is read only
            // after that. input is read to its end but never closed here; whoever passed it in
            // closes it.
            c.outputStream.use { out ->
                out.write(
                    ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; " +
                        "filename=\"$fileName\"\r\nContent-Type: $mime\r\n\r\n").toByteArray(),
                )
                val buf = ByteArray(65_536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
                // The "--" after the final boundary marks the end of the multipart body.
                out.write("\r\n--$boundary--\r\n".toByteArray())
                out.flush()
            }
            val code = c.responseCode
            val text = body(c)
            val j = runCatching { JSONObject(text) }.getOrElse {
                throw ApiException("Bad response ($code)")
            }
            // As in getJson, both a 2xx status and "ok": true are required. On success, a missing
            // status reads as "imported".
            if (code !in 200..299 || !j.optBoolean("ok", false)) {
                throw ApiException(j.optString("error", "Upload failed ($code)"))
            }
            return j.optString("status", "imported")
        } finally {
            // disconnect runs on success and on every failure, including a throw partway through
            // the stream.
            c.disconnect()
        }
    }

    /** GET /api/v1/trash → items in the trash. */
    fun trash(): List<TrashItem> {
        val a = getJson("/api/v1/trash").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            TrashItem(o.optLong("id"), o.optString("title"), o.optString("action"),
                o.optDouble("duration", 0.0), o.optString("poster"), o.optString("deleted_at"))
        }
    }

    /** GET /api/v1/import — staged files, dir, dupes, batch id and counts. */
    fun importList(): ImportState {
        val j = getJson("/api/v1/import")
        val files = mutableListOf<ImportFile>()
        j.optJSONArray("files")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                files.add(ImportFile(o.optString("name"), o.optLong("size"), o.optString("kind")))
            }
        }
        val counts = parseCounts(j.optJSONObject("counts"))
        return ImportState(
            dir = j.optString("dir"), files = files, dupes = j.optInt("dupes"),
            batch = j.optString("batch"), counts = counts)
    }

    /** POST /api/v1/import/start → the batch id to poll. */
    fun importStart(slideshow: Boolean): String =
        postJson("/api/v1/import/start", mapOf("slideshow" to if (slideshow) "1" else "0"))
            .optString("batch")

    /** GET /api/v1/import/status?batch=… → running state, counts and per-file outcomes. */
    fun importStatus(batch: String): ImportStatus {
        val j = getJson("/api/v1/import/status?batch=${enc(batch)}")
        val files = mutableListOf<ImportFile>()
        j.optJSONArray("files")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // The status response carries no size, so each file gets 0 here.
                files.add(ImportFile(o.optString("name"), 0L, o.optString("status"), o.optString("message")))
            }
        }
        return ImportStatus(j.optBoolean("running"), parseCounts(j.optJSONObject("counts")), files)
    }

    /** Key → count map; empty when the object is missing. */
    private fun parseCounts(o: JSONObject?): Map<String, Int> {
        val counts = HashMap<String, Int>()
        o?.let { jo -> for (k in jo.keys()) counts[k] = jo.optInt(k) }
        return counts
    }

    /** POST /api/v1/pagescan {url, depth} → scan id. */
    fun pagescan(url: String, depth: Int): Long =
        postJson("/api/v1/pagescan", mapOf("url" to url, "depth" to depth.toString()))
            .optLong("id")

    /** GET /api/v1/pagescan/<id> → status, message and the video URLs found. */
    fun pagescanStatus(id: Long): PageScan {
        val j = getJson("/api/v1/pagescan/$id")
        return PageScan(j.optString("status"), j.optString("message"), strings(j.optJSONArray("videos")))
    }

    /** POST /api/v1/downloads/add with many urls, newline-separated → count queued. */
    fun downloadAddMany(urls: List<String>): Int =
        postJson("/api/v1/downloads/add", mapOf("urls" to urls.joinToString("\n")))
            .optInt("queued", 0)

    /** GET /api/v1/dupes → duplicate entries with their library matches, if any. */
    fun dupes(): List<DupeItem> {
        val a = getJson("/api/v1/dupes").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // A missing "match" gives a blank title and poster rather than a null.
            val m = o.optJSONObject("match")
            DupeItem(
                name = o.optString("name"), size = o.optLong("size"),
                matchTitle = m?.optString("title") ?: "", matchPoster = m?.optString("poster") ?: "")
        }
    }

    /** POST /api/v1/dupes/add for one file name. */
    fun dupeAdd(name: String) {
        postJson("/api/v1/dupes/add", mapOf("name" to name))
    }

    /** POST /api/v1/dupes/delete for one file name. */
    fun dupeDelete(name: String) {
        postJson("/api/v1/dupes/delete", mapOf("name" to name))
    }

    /** Clear the dupes; returns how many were cleared. */
    fun dupesClear(): Int =
        postJson("/api/v1/dupes/clear", emptyMap()).optInt("cleared", 0)

    /** POST /api/v1/thumb/bulk → the total to process. */
    fun thumbBulk(): Int =
        postJson("/api/v1/thumb/bulk", emptyMap()).optInt("total", 0)

    /** POST /api/v1/thumb/youtube → the total to process. */
    fun thumbYoutube(): Int =
        postJson("/api/v1/thumb/youtube", emptyMap()).optInt("total", 0)

    /** GET /api/v1/thumb/progress (poll while running). */
    fun thumbProgress(): ThumbProgress {
        val j = getJson("/api/v1/thumb/progress")
        return ThumbProgress(
            j.optBoolean("running"), j.optInt("done"), j.optInt("total"),
            j.optString("current"), j.optString("err"))
    }

    /** GET /api/v1/scan → the three scanner buckets. */
    fun scan(): ScanReport {
        val j = getJson("/api/v1/scan")
        val missing = mutableListOf<ScanRow>()
        val orphans = mutableListOf<ScanRow>()
        val softdel = mutableListOf<ScanRow>()
        j.optJSONArray("missing")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                missing.add(ScanRow(o.optLong("id"), o.optString("title"), o.optString("path"), 0L))
            }
        }
        j.optJSONArray("orphans")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // Orphans have no library row: id is 0, and rel fills both title and path.
                orphans.add(ScanRow(0, o.optString("rel"), o.optString("rel"), o.optLong("size")))
            }
        }
        j.optJSONArray("softdel")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // Soft-deleted rows carry no path, so it is left blank.
                softdel.add(ScanRow(o.optLong("id"), o.optString("title"), "", o.optLong("size")))
            }
        }
        return ScanReport(j.optInt("ok_count"), missing, orphans, softdel)
    }

    /** POST /api/v1/scan/mark-missing {id}. */
    fun scanMarkMissing(id: Long) {
        postJson("/api/v1/scan/mark-missing", mapOf("id" to id.toString()))
    }

    /** POST /api/v1/scan/purge-row {id}. */
    fun scanPurgeRow(id: Long) {
        postJson("/api/v1/scan/purge-row", mapOf("id" to id.toString()))
    }

    /** POST /api/v1/scan/remove-orphan {rel}. */
    fun scanRemoveOrphan(rel: String) {
        postJson("/api/v1/scan/remove-orphan", mapOf("rel" to rel))
    }

    /** POST /api/v1/scan/free-softdel {id}. */
    fun scanFreeSoftdel(id: Long) {
        postJson("/api/v1/scan/free-softdel", mapOf("id" to id.toString()))
    }

    /** POST /api/v1/trash/restore {id}. */
    fun trashRestore(id: Long) {
        postJson("/api/v1/trash/restore", mapOf("id" to id.toString()))
    }

    /** POST /api/v1/trash/purge {id}. */
    fun trashPurge(id: Long) {
        postJson("/api/v1/trash/purge", mapOf("id" to id.toString()))
    }

    /** POST /api/v1/trash/empty → how many were purged. */
    fun trashEmpty(): Int =
        postJson("/api/v1/trash/empty", emptyMap()).optInt("purged", 0)
}
