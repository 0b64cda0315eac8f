// Stand-in for the servers the app calls, which can't be had here: the media library server
// (media.example), the browser sync server (browser-sync.example), the diagnostics endpoint
// (diag.example), the hub APK download (downloads.example) and the update endpoint (tvapp.example).
// One HTTPS server on 127.0.0.1:443 (stubs/hosts maps the names there), state in memory, data from
// stubs/library.json. Not part of the app. Media (/media/<id>.mp4) are counter bytes under a WAV header
// (mu-law) whose rate makes them last as long as the title, so that the player plays each title to its end.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer private constructor(private val data: JSONObject) {

    class Account(val user: String, val pass: String, val name: String, val manager: Boolean, val avatar: String)
    class Title(val o: JSONObject) {
        val id = o.getLong("id")
        var deleted = false
        var watchPos = 0; var watchDur = 0
        val comments = mutableListOf<JSONObject>()
        val likes = mutableMapOf<String, String>()     // user → "like" / "love"
        val shotReactions = mutableMapOf<Int, MutableMap<String, MutableSet<String>>>()  // shot → kind → users
        val shotComments = mutableMapOf<Int, MutableList<JSONObject>>()
        var loved = false; var favorite = false; var hot = false; var devil = false
    }
    class Job(val id: Long, val url: String, val title: String) { var polls = 0 }

    val accounts = data.getJSONArray("accounts").objects().map {
        Account(it.getString("username"), it.getString("password"), it.getString("name"), it.getBoolean("manager"), it.optString("avatar"))
    }
    val titles = data.getJSONArray("titles").objects().map { Title(it) }.toMutableList()
    val channels = data.getJSONArray("channels").objects().toMutableList()
    val trash = data.getJSONArray("trash").objects().toMutableList()
    val importFiles = data.getJSONArray("import_files").objects().toMutableList()
    val orphans = data.getJSONArray("orphans").objects().toMutableList()
    val missing = data.getJSONArray("missing").let { a -> (0 until a.length()).map { a.getLong(it) } }.toMutableSet()
    val dupes = mutableListOf<JSONObject>()
    val jobs = mutableListOf<Job>()
    val favPeople = mutableSetOf<String>()
    val devilPeople = mutableSetOf<String>()
    val settings = JSONObject().put("paused", false).put("min_free_gb", 20)
    val tokens = Collections.synchronizedMap(mutableMapOf<String, Account>())
    val syncTokens = Collections.synchronizedMap(mutableMapOf<String, Account>())
    val sync = mutableMapOf<String, JSONObject>()      // user → bookmarks/history/tabs
    val diagReports = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    /** Every request as "METHOD path auth-header", for tests that check who asked for what. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    var thumbs = JSONObject().put("running", false).put("done", 0).put("total", 0)
    private var importBatch = ""; private var importPolls = 0
    private val importResults = mutableListOf<JSONObject>()
    private val scans = mutableMapOf<Long, Int>()
    private val scanUrls = mutableMapOf<Long, String>()
    private var nextId = 1000L
    /** Version the update endpoint announces. */
    @Volatile var latestVersionCode = 0

    private val lock = Any()

    // ── HTTP plumbing ─────────────────────────────────────────────────────

    /** "up"; "down" drops every connection unanswered; "garbled" answers 200 with a non-JSON page; "bare" answers 503
     *  with no body. */
    @Volatile var mode = "up"

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        requests += "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization") ?: ""}"
        if (mode == "down") return ex.close()
        if (mode == "bare") return ex.sendResponseHeaders(503, -1).also { ex.close() }
        if (mode == "garbled") return sendBytes(ex, 200, "text/html", "<html>maintenance</html>".toByteArray()).also { ex.close() }
        try {
            synchronized(lock) { route(ex, ex.requestMethod, path) }
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("ok", false).put("error", e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) =
        sendBytes(ex, code, "application/json", body.toString().toByteArray())

    private fun sendBytes(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(ex: HttpExchange, body: JSONObject = JSONObject()) = send(ex, 200, body.put("ok", true))

    private fun query(ex: HttpExchange) = decodeForm(ex.requestURI.rawQuery ?: "")

    private fun decodeForm(s: String): Map<String, String> = s.split("&").filter { it.contains("=") }.associate {
        val (k, v) = it.split("=", limit = 2); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun user(ex: HttpExchange): Account? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }

    private fun route(ex: HttpExchange, method: String, path: String) {
        val body = ex.requestBody.readBytes()
        when {
            path == "/api/login" -> login(ex, decodeForm(String(body)))
            path == "/api/browser/login" -> browserLogin(ex, JSONObject(String(body)))
            path == "/api/v1/browser/sync" -> browserSync(ex, JSONObject(String(body)))
            path == "/api/diag/connection" -> { diagReports += JSONObject(String(body)); ok(ex) }
            // In this stub the hub download answers a short fixed text under the APK content type,
            // not an Android package. A real APK is a ZIP archive that the system installer can
            // open.
            path == "/app/apps" -> sendBytes(ex, 200, "application/vnd.android.package-archive", "stand-in hub apk".toByteArray())
            path == "/app/version" && latestVersionCode < 0 -> send(ex, 503, JSONObject().put("error", "unavailable"))
            path == "/app/version" -> send(ex, 200, JSONObject().put("version_code", latestVersionCode).put("url", "https://tvapp.example/app/update.apk"))
            // The update download likewise answers only a short text that ends with the announced
            // latestVersionCode, not an installable Android package (a real APK is a ZIP archive).
            path == "/app/update.apk" -> sendBytes(ex, 200, "application/vnd.android.package-archive", "stand-in update apk $latestVersionCode".toByteArray())
            path.startsWith("/img/") || path == "/brand/logo" -> sendBytes(ex, 200, "image/png", png(path.hashCode()))
            path.startsWith("/media/") -> media(ex, path)
            path.startsWith("/page/") -> page(ex, path)
            path.startsWith("/api/v1/") -> {
                val u = user(ex) ?: return send(ex, 401, JSONObject().put("ok", false).put("error", "Session expired, log in again"))
                val form = if (method == "POST" && ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form") == true)
                    decodeForm(String(body)) else emptyMap()
                if (method == "POST" && path == "/api/v1/media/upload") upload(ex, body, ex.requestHeaders.getFirst("Content-Type") ?: "")
                else if (method == "POST") post(ex, u, path.removePrefix("/api/v1/"), form)
                else get(ex, u, path.removePrefix("/api/v1/"), query(ex))
            }
            else -> send(ex, 404, JSONObject().put("ok", false).put("error", "Not found"))
        }
    }

    // ── Accounts ──────────────────────────────────────────────────────────

    private fun login(ex: HttpExchange, f: Map<String, String>) {
        val a = accounts.firstOrNull { it.user == f["username"] && it.pass == f["password"] }
            ?: return send(ex, 401, JSONObject().put("ok", false).put("error", "Wrong username or password"))
        val t = "t" + java.util.UUID.randomUUID().toString().replace("-", "")
        tokens[t] = a
        ok(ex, JSONObject().put("token", t).put("name", a.name))
    }

    /** Drops every session token, as the server does when sessions expire. */
    fun expireSessions() = tokens.clear()

    // ── JSON of the library ───────────────────────────────────────────────

    private fun live() = titles.filter { !it.deleted }
    private fun title(id: Long) = titles.first { it.id == id && !it.deleted }
    private fun base(ex: HttpExchange) = "https://" + (ex.requestHeaders.getFirst("Host") ?: "media.example").substringBefore(':')

    private fun tileJson(t: Title, u: Account?): JSONObject {
        val o = t.o
        return JSONObject().put("slug", o.getString("slug")).put("id", t.id).put("title", o.getString("title"))
            .put("category", o.optString("category")).put("duration", o.optDouble("duration"))
            .put("poster", "https://media.example/img/poster/${t.id}.png").put("hls", "https://media.example/media/${t.id}.mp4")
            .put("rating", o.optInt("rating")).put("featured", o.optBoolean("featured"))
            .put("watch_percent", if (t.watchDur > 0) t.watchPos * 100 / t.watchDur else 0)
            .put("channel", channels.firstOrNull { it.getString("key") == o.optString("channel") }?.getString("name") ?: "")
            .put("channel_key", o.optString("channel")).put("released_at", o.optString("released"))
            .put("resume_sec", t.watchPos).put("loved", t.loved).put("favorite", t.favorite).put("hot", t.hot).put("devil", t.devil)
            .put("film_roll", o.optInt("shots") > 0).put("kind", o.optString("kind")).put("access_level", o.optString("access"))
            .put("width", o.optInt("width")).put("height", o.optInt("height")).put("res", o.optString("res"))
            .put("size_label", "%.0f MB".format(o.optLong("size") / 1e6)).put("duration_label", durationLabel(o.optDouble("duration")))
            .put("watched", t.watchDur > 0 && t.watchPos >= t.watchDur).put("added_at", o.optString("added"))
            .put("origin", o.optString("origin")).put("origin_flag", "").put("actions", o.optJSONArray("actions") ?: JSONArray())
            .put("actors", o.optJSONArray("actors") ?: JSONArray()).put("uploader", u?.name ?: "")
    }

    private fun durationLabel(d: Double): String = when {
        d <= 0 -> ""
        d >= 3600 -> "%d:%02d:%02d".format(d.toInt() / 3600, d.toInt() % 3600 / 60, d.toInt() % 60)
        else -> "%d:%02d".format(d.toInt() / 60, d.toInt() % 60)
    }

    private fun tiles(list: List<Title>, u: Account?) = JSONArray(list.map { tileJson(it, u) })

    private fun personJson(p: JSONObject, kind: String): JSONObject {
        val videos = live().count { t -> personOf(t, kind, p) }
        return JSONObject().put("slug", p.getString("slug")).put("name", p.getString("name")).put("origin", p.optString("origin"))
            .put("photo", "https://media.example/img/person/${p.getString("slug")}.png").put("video_count", videos).put("image_count", 0)
            .put("superstar", p.optBoolean("superstar")).put("is_fav", p.getString("slug") in favPeople)
            .put("has_loved", false).put("has_featured", false)
    }

    private fun personOf(t: Title, kind: String, p: JSONObject) =
        if (kind == "producer") t.o.optString("director") == p.getString("name")
        else t.o.optJSONArray("actors")?.let { a -> (0 until a.length()).any { a.getString(it) == p.getString("name") } } == true

    private fun people(kind: String) = data.getJSONArray(if (kind == "producer") "producers" else "actors").objects()

    private fun reactions(t: Title, u: Account) = JSONObject()
        .put("like", t.likes.values.count { it == "like" }).put("love", t.likes.values.count { it == "love" })
        .put("mine", t.likes[u.user] ?: "").put("favorite", t.favorite).put("devil", t.devil)

    private fun commentsJson(list: List<JSONObject>) = JSONArray(list)

    private fun shotJson(t: Title, shot: Int, u: Account): JSONObject {
        val r = t.shotReactions.getOrPut(shot) { mutableMapOf() }
        val counts = JSONObject(); val mine = JSONArray()
        for (k in listOf("love", "favorite", "devil", "feature")) {
            val users = r[k] ?: emptySet<String>()
            counts.put(k, users.size); if (u.user in users) mine.put(k)
        }
        return JSONObject().put("reactions", JSONObject().put("counts", counts).put("mine", mine))
            .put("comments", commentsJson(t.shotComments[shot] ?: emptyList()))
    }

    private fun shots(t: Title) = JSONArray((0 until t.o.optInt("shots")).map {
        JSONObject().put("shot", it).put("url", "https://media.example/img/shot/${t.id}-$it.png").put("time", "%d:%02d".format(it / 6, it * 10 % 60))
    })

    /** A generated film roll takes a shot every two minutes of the title: 1 to 12 shots. */
    private fun rollSize(t: Title) = (t.o.optDouble("duration", 0.0) / 120).toInt().coerceIn(1, 12)

    // ── GET /api/v1/... ───────────────────────────────────────────────────

    private fun get(ex: HttpExchange, u: Account, p: String, q: Map<String, String>) {
        val seg = p.split("/")
        when {
            p == "config" -> ok(ex, JSONObject().put("brand", JSONObject(data.getJSONObject("brand").toString())
                .put("logo", "https://media.example/brand/logo").put("icon", "https://media.example/brand/logo"))
                .put("frontpage_mode", "latest")
                .put("user", JSONObject().put("name", u.name).put("is_manager", u.manager)
                    .put("avatar_url", if (u.avatar.isBlank()) "" else "https://media.example${u.avatar}")))
            p == "home" -> ok(ex, JSONObject().put("rails", JSONArray().put(JSONObject().put("key", "newest").put("title", "Newest")
                .put("items", tiles(live().sortedByDescending { it.o.optString("added") }, u)))))
            p == "menu" -> ok(ex, JSONObject().put("items", JSONArray(menu())))
            p == "actors" || p == "producers" -> {
                val kind = if (p == "producers") "producer" else "actor"
                var list = people(kind)
                if (q["view"] == "superstars") list = list.filter { it.optBoolean("superstar") }
                ok(ex, JSONObject().put("people", JSONArray(list.map { personJson(it, kind) })))
            }
            (seg[0] == "actor" || seg[0] == "producer") && seg.size == 2 -> {
                val slug = URLDecoder.decode(seg[1], "UTF-8")
                val pj = people(seg[0]).firstOrNull { it.getString("slug") == slug }
                    ?: return send(ex, 404, JSONObject().put("ok", false).put("error", "No such person"))
                val person = personJson(pj, seg[0]).put("bio", pj.optString("bio")).put("is_devil", slug in devilPeople).put("kind", seg[0])
                ok(ex, JSONObject().put("person", person).put("videos", tiles(live().filter { personOf(it, seg[0], pj) }, u)))
            }
            p == "favorites" || p == "devils" -> {
                val set = if (p == "favorites") favPeople else devilPeople
                val ppl = people("actor").filter { it.getString("slug") in set }.map { personJson(it, "actor") }
                val vids = live().filter { if (p == "favorites") it.favorite else it.devil }
                ok(ex, JSONObject().put("people", JSONArray(ppl)).put("videos", tiles(vids, u)))
            }
            p == "rolls" -> ok(ex, JSONObject().put("rolls", JSONArray(live().filter { it.o.optInt("shots") > 0 }.map {
                JSONObject().put("id", it.id).put("slug", it.o.getString("slug")).put("title", it.o.getString("title")).put("shots", shots(it))
            })))
            p == "browse" -> browse(ex, u, q)
            p == "browse/facets" -> facets(ex)
            p == "channels/directory" -> ok(ex, JSONObject().put("channels", JSONArray(channels.map { c ->
                val vids = live().filter { it.o.optString("channel") == c.getString("key") }
                JSONObject().put("key", c.getString("key")).put("name", c.getString("name")).put("count", vids.size)
                    .put("poster", vids.firstOrNull()?.let { "https://media.example/img/poster/${it.id}.png" } ?: "")
                    .put("avatar", "https://media.example/img/channel/${c.getString("key")}.png")
                    .put("latest", vids.maxByOrNull { it.o.optString("added") }?.o?.optString("title") ?: "").put("subscribed", true)
            })))
            seg[0] == "title" -> {
                val t = live().firstOrNull { it.o.getString("slug") == seg.getOrNull(1) }
                    ?: return send(ex, 404, JSONObject().put("ok", false).put("error", "No such title"))
                val o = t.o
                val related = live().filter { it !== t && it.o.optString("category") == o.optString("category") }.take(4)
                ok(ex, JSONObject().put("title", tileJson(t, u).put("description", o.optString("description"))
                    .put("categories", o.optJSONArray("actions")).put("director", o.optString("director"))
                    .put("released", o.optString("released")).put("access_level", o.optString("access"))
                    .put("watch", JSONObject().put("position", t.watchPos).put("duration", t.watchDur))
                    .put("reactions", reactions(t, u)).put("comments", commentsJson(t.comments))
                    .put("film_roll", shots(t)).put("related", tiles(related, u))))
            }
            p == "settings" -> {
                val total = 2_000_000_000_000.0; val used = live().sumOf { it.o.optLong("size") }.toDouble() + 900_000_000_000.0
                val queued = jobs.count { jobStatus(it) == "queued" }
                ok(ex, JSONObject().put("disk", JSONObject().put("free", total - used).put("total", total).put("used", used)
                    .put("pct", (used * 100 / total).toInt()))
                    .put("downloads", JSONObject(settings.toString()).put("queued", queued).put("failed", 0)
                        .put("gate_ok", !settings.getBoolean("paused")).put("gate_reason", if (settings.getBoolean("paused")) "paused" else "")))
            }
            p == "actions" -> ok(ex, JSONObject().put("actions", JSONArray(live().flatMap { it.o.optJSONArray("actions").strings() }.distinct().sorted())))
            p == "channels" -> ok(ex, JSONObject().put("channels", JSONArray(channels.map { c ->
                JSONObject().put("id", c.getLong("id")).put("name", c.getString("name")).put("url", c.getString("url"))
                    .put("avatar", "https://media.example/img/channel/${c.getString("key")}.png").put("actions", c.optJSONArray("actions"))
                    .put("new", c.optInt("new")).put("total", live().count { it.o.optString("channel") == c.getString("key") })
                    .put("last_check", c.optString("last_check"))
            })))
            p == "downloads" -> ok(ex, JSONObject().put("jobs", JSONArray(jobs.map { j ->
                j.polls++
                val st = jobStatus(j)
                JSONObject().put("id", j.id).put("status", st).put("progress", if (st == "done") 100 else (j.polls - 1) * 50)
                    .put("title", j.title).put("url", j.url).put("channel", "").put("message", "").put("media_id", 0)
            })))
            seg[0] == "shot" -> ok(ex, shotJson(title(seg[1].toLong()), seg[2].toInt(), u))
            p == "trash" -> ok(ex, JSONObject().put("items", JSONArray(trash.map { JSONObject(it.toString()).put("poster", "https://media.example/img/trash/${it.getLong("id")}.png") })))
            p == "import" -> ok(ex, JSONObject().put("dir", data.getString("import_dir")).put("files", JSONArray(importFiles))
                .put("dupes", dupes.size).put("batch", "").put("counts", JSONObject()))
            p == "import/status" -> importStatus(ex, q["batch"] ?: "")
            seg[0] == "pagescan" -> {
                val id = seg[1].toLong(); val n = (scans[id] ?: 0) + 1; scans[id] = n
                // The first poll reports the crawl running, the next one its result.
                ok(ex, if (n < 2) JSONObject().put("status", "running").put("message", "").put("videos", JSONArray())
                else JSONObject().put("status", "done").put("message", "").put("videos", JSONArray(crawl(scanUrls.getValue(id)))))
            }
            p == "dupes" -> ok(ex, JSONObject().put("items", JSONArray(dupes)))
            p == "thumb/progress" -> {
                if (thumbs.getBoolean("running")) {
                    val d = thumbs.getInt("done") + 1
                    thumbs.put("done", d).put("current", "title $d").put("running", d < thumbs.getInt("total"))
                }
                ok(ex, JSONObject(thumbs.toString()).put("err", ""))
            }
            p == "scan" -> ok(ex, JSONObject().put("ok_count", live().count { it.id !in missing })
                .put("missing", JSONArray(live().filter { it.id in missing }.map {
                    JSONObject().put("id", it.id).put("title", it.o.getString("title")).put("path", "/srv/media/${it.o.getString("slug")}.mp4")
                }))
                .put("orphans", JSONArray(orphans))
                .put("softdel", JSONArray(trash.map { JSONObject().put("id", it.getLong("id")).put("title", it.getString("title")).put("size", 5_000_000) })))
            else -> send(ex, 404, JSONObject().put("ok", false).put("error", "Not found: $p"))
        }
    }

    private fun menu(): List<JSONObject> {
        fun item(key: String, label: String, type: String, view: String = "", main: Boolean = true) = JSONObject()
            .put("key", key).put("label", label).put("glyph", "").put("href", "/$key").put("main", main)
            .put("action", JSONObject().put("type", type).put("view", view))
        return listOf(item("home", "Home", "home"), item("favorites", "Favourites", "favorites"), item("actors", "Stars", "actors", "superstars"),
            item("devils", "Devils", "devils"), item("producers", "Producers", "producers"), item("archive", "Archive", "archive"),
            item("rolls", "Film rolls", "rolls"), item("channels", "Channels", "page"), item("tools", "Tools", "tools"),
            item("browser", "Browser", "browser"), item("settings", "Settings", "settings"), item("update", "Update", "update"),
            item("about", "About", "page").put("href", "/page/about"), item("hidden", "Hidden", "page", main = false))
    }

    private val sorts = linkedMapOf<String, Pair<String, Comparator<Title>>>(
        "newest" to ("Newest" to compareByDescending { it.o.optString("released") }),
        "added" to ("Recently added" to compareByDescending { it.o.optString("added") }),
        "title" to ("Title" to compareBy { it.o.getString("title") }),
        "duration" to ("Longest" to compareByDescending { it.o.optDouble("duration") }),
        "rating" to ("Rating" to compareByDescending { it.o.optInt("rating") }),
    )

    private fun browse(ex: HttpExchange, u: Account, q: Map<String, String>) {
        var list = live()
        q["q"]?.let { s -> list = list.filter { it.o.getString("title").contains(s, true) || it.o.optString("description").contains(s, true) } }
        q["action"]?.let { a -> list = list.filter { a in it.o.optJSONArray("actions").strings() } }
        q["origin"]?.let { o -> list = list.filter { it.o.optString("origin") == o } }
        q["channel"]?.let { c -> list = list.filter { it.o.optString("channel") == c } }
        q["year"]?.let { y -> list = list.filter { it.o.optString("released").startsWith("$y-") } }
        q["month"]?.let { m -> list = list.filter { it.o.optString("released").substring(5, 7).toInt() == m.toInt() } }
        list = list.sortedWith(sorts[q["sort"]]?.second ?: sorts.getValue("newest").second)
        val size = q["per_page"]?.toInt() ?: PAGE_SIZE
        val pages = maxOf(1, (list.size + size - 1) / size)
        val page = (q["page"]?.toInt() ?: 1).coerceIn(1, pages)
        ok(ex, JSONObject().put("items", tiles(list.drop((page - 1) * size).take(size), u)).put("page", page).put("pages", pages).put("total", list.size))
    }

    private fun facets(ex: HttpExchange) {
        val l = live()
        ok(ex, JSONObject().put("sorts", JSONArray(sorts.map { (k, v) -> JSONObject().put("key", k).put("label", v.first) }))
            .put("actions", JSONArray(l.flatMap { it.o.optJSONArray("actions").strings() }.distinct().sorted()))
            .put("origins", JSONArray(l.map { it.o.optString("origin") }.filter { it.isNotBlank() }.distinct().sorted()))
            .put("years", JSONArray(l.map { it.o.optString("released").take(4) }.distinct().sortedDescending()))
            .put("channels", JSONArray(channels.map { c ->
                JSONObject().put("key", c.getString("key")).put("label", c.getString("name")).put("count", l.count { it.o.optString("channel") == c.getString("key") })
            })))
    }

    private fun jobStatus(j: Job) = when {
        settings.getBoolean("paused") -> "queued"
        j.url.contains("broken") -> "error"
        j.polls >= 3 -> "done"
        j.polls == 0 -> "queued"
        else -> "downloading"
    }

    private fun importStatus(ex: HttpExchange, batch: String) {
        if (batch != importBatch) return send(ex, 404, JSONObject().put("ok", false).put("error", "No such batch"))
        importPolls++
        // Each poll works through one more file; a file named like a library title becomes a dupe.
        while (importResults.size < importPolls && importFiles.isNotEmpty()) {
            val f = importFiles.removeAt(0)
            val name = f.getString("name")
            val match = live().firstOrNull { it.o.getString("slug") == name.substringBeforeLast('.') }
            if (match != null) {
                dupes += JSONObject().put("name", name).put("size", f.getLong("size"))
                    .put("match", JSONObject().put("title", match.o.getString("title")).put("poster", "https://media.example/img/poster/${match.id}.png"))
                importResults += JSONObject().put("name", name).put("status", "duplicate").put("message", match.o.getString("title"))
            } else {
                addTitle(name.substringBeforeLast('.'), f.optString("kind", "video"), f.getLong("size"))
                importResults += JSONObject().put("name", name).put("status", "done").put("message", "")
            }
        }
        val counts = JSONObject().put("total", importResults.size + importFiles.size)
            .put("done", importResults.count { it.getString("status") == "done" })
            .put("duplicate", importResults.count { it.getString("status") == "duplicate" }).put("failed", 0)
        ok(ex, JSONObject().put("running", importFiles.isNotEmpty()).put("counts", counts).put("files", JSONArray(importResults)))
    }

    fun addTitle(name: String, kind: String, size: Long): Title {
        val id = ++nextId
        val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + "-$id"
        val t = Title(JSONObject().put("id", id).put("slug", slug).put("title", name).put("kind", kind).put("category", "")
            .put("actions", JSONArray()).put("origin", "").put("channel", "").put("actors", JSONArray()).put("director", "")
            .put("released", "2024-06-01").put("added", "2099-01-01").put("duration", 60.0).put("size", size).put("access", "private")
            .put("res", "").put("width", 0).put("height", 0).put("rating", 0).put("featured", false).put("description", "").put("shots", 0))
        titles += t
        return t
    }

    // ── POST /api/v1/... ──────────────────────────────────────────────────

    private fun post(ex: HttpExchange, u: Account, p: String, f: Map<String, String>) {
        val t by lazy { title(f.getValue("id").toLong()) }
        val seg = p.split("/")
        when (p) {
            "react" -> {
                val type = f.getValue("type")
                if (t.likes[u.user] == type) t.likes.remove(u.user) else t.likes[u.user] = type
                t.loved = t.likes.values.contains("love")
                ok(ex, JSONObject().put("reactions", reactions(t, u)))
            }
            "favorite" -> { t.favorite = !t.favorite; ok(ex, JSONObject().put("favorite", t.favorite)) }
            "hot" -> { t.hot = !t.hot; ok(ex, JSONObject().put("hot", t.hot)) }
            "devil" -> { t.devil = !t.devil; ok(ex, JSONObject().put("devil", t.devil)) }
            "rate" -> { t.o.put("rating", f.getValue("rating").toInt()); ok(ex, JSONObject().put("rating", t.o.getInt("rating"))) }
            "feature" -> { t.o.put("featured", !t.o.optBoolean("featured")); ok(ex, JSONObject().put("featured", t.o.getBoolean("featured"))) }
            "comment" -> {
                t.comments += JSONObject().put("id", ++nextId).put("author", u.name).put("body", f.getValue("body")).put("created_at", "2024-06-01")
                ok(ex, JSONObject().put("comments", commentsJson(t.comments)))
            }
            "watch" -> { t.watchPos = f.getValue("pos").toInt(); t.watchDur = f.getValue("dur").toInt(); ok(ex) }
            "settings" -> {
                f["paused"]?.let { settings.put("paused", it == "1") }
                f["min_free_gb"]?.let { settings.put("min_free_gb", it.toInt()) }
                ok(ex)
            }
            "downloads/clear" -> {
                val gone = jobs.filter { jobStatus(it) == "queued" || jobStatus(it) == "error" }
                jobs.removeAll(gone); ok(ex, JSONObject().put("cleared", gone.size))
            }
            "downloads/add" -> {
                val urls = (f["urls"]?.split("\n") ?: listOfNotNull(f["url"])).map { it.trim() }.filter { it.startsWith("http") }
                urls.forEach { jobs += Job(++nextId, it, it.substringAfterLast('/').ifBlank { it }) }
                ok(ex, JSONObject().put("queued", urls.size))
            }
            "channels/add" -> {
                val url = f.getValue("url")
                val status = when {
                    !url.startsWith("http") -> "invalid"
                    channels.any { it.getString("url") == url } -> "exists"
                    else -> {
                        val key = url.trimEnd('/').substringAfterLast('/')
                        channels += JSONObject().put("id", ++nextId).put("key", key).put("name", key).put("url", url)
                            .put("actions", JSONArray(f["actions"].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }))
                        "added"
                    }
                }
                ok(ex, JSONObject().put("status", status))
            }
            "channels/remove" -> { channels.removeIf { it.getLong("id") == f.getValue("id").toLong() }; ok(ex) }
            "channels/rename" -> { channel(f).put("name", f.getValue("name")); ok(ex) }
            "channels/actions" -> {
                channel(f).put("actions", JSONArray(f.getValue("actions").split(",").map { it.trim() }.filter { it.isNotEmpty() })); ok(ex)
            }
            "channels/pull" -> {
                val c = channel(f); c.put("new", 0).put("last_check", "2024-06-01")
                ok(ex, JSONObject().put("message", "${c.getString("name")}: no new videos"))
            }
            "media/save" -> {
                for ((k, v) in f) if (k != "id") when (k) {
                    "actions", "actors" -> t.o.put(k, JSONArray(v.split(",").map { it.trim() }.filter { it.isNotEmpty() }))
                    "rating" -> t.o.put(k, v.toInt())
                    "featured" -> t.o.put(k, v == "1" || v == "true")
                    "access_level" -> t.o.put("access", v)
                    else -> t.o.put(k, v)
                }
                ok(ex)
            }
            "media/delete" -> { trashTitle(t); ok(ex) }
            "media/thumbnail" -> { t.o.put("thumb_at", f["at"]?.toInt() ?: -1); ok(ex) }
            "media/filmroll" -> { t.o.put("shots", rollSize(t)); ok(ex) }
            "media/bulk" -> {
                val ids = f.getValue("ids").split(",").filter { it.isNotBlank() }.map { it.toLong() }
                val sel = live().filter { it.id in ids }
                for (s in sel) when (f.getValue("op")) {
                    "filmroll" -> s.o.put("shots", rollSize(s))
                    "trash" -> trashTitle(s)
                    "set_origin" -> s.o.put("origin", f.getValue("origin"))
                    "set_director" -> s.o.put("director", f.getValue("director"))
                    "set_released" -> s.o.put("released", f.getValue("released"))
                    "add_actors" -> s.o.put("actors", JSONArray((s.o.optJSONArray("actors").strings() + f.getValue("actors").split(",").map { it.trim() }).distinct()))
                    "add_actions" -> s.o.put("actions", JSONArray((s.o.optJSONArray("actions").strings() + f.getValue("actions").split(",").map { it.trim() }).distinct()))
                    "grab_recorded" -> s.o.put("released", s.o.optString("added"))
                }
                ok(ex, JSONObject().put("count", sel.size))
            }
            "shot/react" -> {
                val shot = f.getValue("shot").toInt(); val kind = f.getValue("kind")
                val users = t.shotReactions.getOrPut(shot) { mutableMapOf() }.getOrPut(kind) { mutableSetOf() }
                if (!users.remove(u.user)) users += u.user
                ok(ex, shotJson(t, shot, u))
            }
            "shot/comment" -> {
                val shot = f.getValue("shot").toInt()
                t.shotComments.getOrPut(shot) { mutableListOf() } += JSONObject().put("id", ++nextId).put("author", u.name)
                    .put("body", f.getValue("body")).put("created_at", "2024-06-01")
                ok(ex, JSONObject().put("comments", commentsJson(t.shotComments.getValue(shot))))
            }
            "import/start" -> {
                if (importFiles.isEmpty()) return ok(ex, JSONObject().put("batch", ""))
                importBatch = "b${++nextId}"; importPolls = 0; importResults.clear()
                ok(ex, JSONObject().put("batch", importBatch))
            }
            "pagescan" -> { val id = ++nextId; scans[id] = 0; scanUrls[id] = f.getValue("url"); ok(ex, JSONObject().put("id", id)) }
            "dupes/add" -> {
                val d = dupes.first { it.getString("name") == f.getValue("name") }
                dupes.remove(d); addTitle(d.getString("name").substringBeforeLast('.'), "video", d.getLong("size")); ok(ex)
            }
            "dupes/delete" -> { dupes.removeIf { it.getString("name") == f.getValue("name") }; ok(ex) }
            "dupes/clear" -> { val n = dupes.size; dupes.clear(); ok(ex, JSONObject().put("cleared", n)) }
            "thumb/bulk", "thumb/youtube" -> {
                // The YouTube run applies to the videos pulled from a channel.
                val total = live().count { it.o.optString("kind") == "video" && (p == "thumb/bulk" || it.o.optString("channel").isNotEmpty()) }
                thumbs = JSONObject().put("running", true).put("done", 0).put("total", total).put("current", "")
                ok(ex, JSONObject().put("total", total))
            }
            "scan/mark-missing" -> { missing.remove(f.getValue("id").toLong()); titles.first { it.id == f.getValue("id").toLong() }.o.put("missing", true); ok(ex) }
            "scan/purge-row" -> { missing.remove(f.getValue("id").toLong()); titles.removeIf { it.id == f.getValue("id").toLong() }; ok(ex) }
            "scan/remove-orphan" -> { orphans.removeIf { it.getString("rel") == f.getValue("rel") }; ok(ex) }
            "scan/free-softdel", "trash/purge" -> { trash.removeIf { it.getLong("id") == f.getValue("id").toLong() }; ok(ex) }
            "trash/restore" -> {
                val id = f.getValue("id").toLong()
                val item = trash.first { it.getLong("id") == id }
                trash.remove(item)
                titles.firstOrNull { it.id == id }?.let { it.deleted = false }
                    ?: addTitle(item.getString("title"), "video", 1_000_000).also { it.o.put("id", id) }
                ok(ex)
            }
            "trash/empty" -> { val n = trash.size; trash.clear(); ok(ex, JSONObject().put("purged", n)) }
            else -> when {
                seg.size == 2 && seg[1] == "favorite" -> {
                    val slug = f.getValue("slug"); if (!favPeople.remove(slug)) favPeople += slug
                    ok(ex, JSONObject().put("favorite", slug in favPeople))
                }
                p == "actor/devil" -> {
                    val slug = f.getValue("slug"); if (!devilPeople.remove(slug)) devilPeople += slug
                    ok(ex, JSONObject().put("devil", slug in devilPeople))
                }
                else -> send(ex, 404, JSONObject().put("ok", false).put("error", "Not found: $p"))
            }
        }
    }

    private fun channel(f: Map<String, String>) = channels.first { it.getLong("id") == f.getValue("id").toLong() }

    private fun trashTitle(t: Title) {
        t.deleted = true
        trash += JSONObject().put("id", t.id).put("title", t.o.getString("title"))
            .put("action", t.o.optJSONArray("actions").strings().firstOrNull() ?: "").put("duration", t.o.optDouble("duration"))
            .put("deleted_at", "2024-06-01")
    }

    /** Multipart upload: the file part becomes a new title; a file already uploaded answers "duplicate". */
    private fun upload(ex: HttpExchange, body: ByteArray, type: String) {
        val boundary = type.substringAfter("boundary=", "")
        val text = String(body, Charsets.ISO_8859_1)
        val name = Regex("filename=\"([^\"]*)\"").find(text)?.groupValues?.get(1)
        if (boundary.isEmpty() || name == null) return send(ex, 400, JSONObject().put("ok", false).put("error", "No file"))
        val start = text.indexOf("\r\n\r\n") + 4
        val end = text.indexOf("\r\n--$boundary--")
        val size = (end - start).toLong()
        val base = name.substringBeforeLast('.')
        if (live().any { it.o.getString("title") == base && it.o.optLong("size") == size }) return ok(ex, JSONObject().put("status", "duplicate"))
        addTitle(base, if (name.endsWith(".jpg") || name.endsWith(".png")) "image" else "video", size)
        ok(ex, JSONObject().put("status", "imported"))
    }

    // ── Browser sync ──────────────────────────────────────────────────────

    private fun browserLogin(ex: HttpExchange, b: JSONObject) {
        val a = accounts.firstOrNull { it.user == b.optString("username") && it.pass == b.optString("password") }
            ?: return send(ex, 200, JSONObject().put("ok", false).put("error", "Wrong username or password"))
        val t = "s" + java.util.UUID.randomUUID().toString().replace("-", "")
        syncTokens[t] = a
        ok(ex, JSONObject().put("token", t).put("name", a.name))
    }

    private fun browserSync(ex: HttpExchange, b: JSONObject) {
        val a = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { syncTokens[it] }
            ?: return send(ex, 401, JSONObject().put("ok", false).put("error", "expired"))
        val key = a.user + "/" + b.optString("app")
        val s = sync.getOrPut(key) { JSONObject().put("bookmarks", JSONArray()).put("history", JSONArray()).put("tabs", JSONArray()).put("tabs_updated", 0L) }
        val now = System.currentTimeMillis()
        // Bookmarks: union by url, the newer entry wins; tombstones delete.
        val marks = LinkedHashMap<String, JSONObject>()
        for (o in s.getJSONArray("bookmarks").objects() + b.optJSONArray("bookmarks").objects()) {
            val old = marks[o.getString("url")]
            if (old == null || o.optLong("updated") >= old.optLong("updated")) marks[o.getString("url")] = o
        }
        for (t in b.optJSONArray("tombstones").objects()) {
            val u = t.optString("url"); val at = t.optLong("updated", now)
            if ((marks[u]?.optLong("updated") ?: 0L) <= at) marks.remove(u)
        }
        s.put("bookmarks", JSONArray(marks.values))
        if (b.optBoolean("clear_history")) s.put("history", JSONArray())
        else {
            val seen = LinkedHashMap<String, JSONObject>()
            val all = (b.optJSONArray("history").objects() + s.getJSONArray("history").objects()).sortedByDescending { it.optLong("visited") }
            for (o in all) seen.putIfAbsent(o.optString("url") + o.optLong("visited"), o)
            s.put("history", JSONArray(seen.values.take(500)))
        }
        // Tabs: the newest set wins, remembered with the device that sent it.
        if (b.has("tabs") && b.optLong("tabs_updated") > s.optLong("tabs_updated")) {
            s.put("tabs", b.getJSONArray("tabs")).put("tabs_active", b.optInt("tabs_active")).put("tabs_updated", b.optLong("tabs_updated"))
                .put("tabs_device", b.optString("device"))
        }
        ok(ex, JSONObject(s.toString()).put("now", now))
    }

    // ── Files ─────────────────────────────────────────────────────────────

    /** A title's media: a short byte file, with HTTP Range support. */
    private fun media(ex: HttpExchange, path: String) {
        val id = path.removePrefix("/media/").substringBefore('.').toLongOrNull()
        if (id == null || titles.none { it.id == id }) return send(ex, 404, JSONObject().put("ok", false))
        val bytes = ByteArray(MEDIA_SIZE) { ((id * 31 + it) % 251).toByte() }
        // A WAV header (mu-law, 1 channel, 8 bits) over the first 44 bytes, at the rate that makes the data last
        // as long as the title (at least 1 s): the player reads it as a track of the title's length.
        val seconds = maxOf(1.0, titles.first { it.id == id }.o.optDouble("duration", 0.0))
        val rate = ((MEDIA_SIZE - 44) / seconds).toInt()
        java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(MEDIA_SIZE - 8)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(7).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt((rate * seconds).toInt())
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range == null) return sendBytes(ex, 200, "video/mp4", bytes)
        val from = range.substringBefore('-').toInt()
        val to = range.substringAfter('-').toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (from >= bytes.size) { ex.sendResponseHeaders(416, -1); return }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        sendBytes(ex, 206, "video/mp4", bytes.copyOfRange(from, to + 1))
    }

    private val pageVideos = listOf("https://media.example/media/101.mp4", "https://videos.example/clips/ocean.mp4")

    /** Web pages: menu pages and the page that pagescan crawls. */
    private fun page(ex: HttpExchange, path: String) = sendBytes(ex, 200, "text/html", pageHtml(path).toByteArray())

    private fun pageHtml(path: String): String {
        val links = pageVideos.joinToString("") { "<a href=\"$it\">$it</a><br>" } + "<a href=\"/page/about\">About</a>"
        return "<html><body><h1>${path.removePrefix("/page/")}</h1>$links</body></html>"
    }

    /** The video links on a page this server serves; other sites can't be reached from here. */
    private fun crawl(url: String): List<String> {
        val u = java.net.URI(url)
        if (u.host != "media.example" || u.path?.startsWith("/page/") != true) return emptyList()
        return Regex("href=\"([^\"]+)\"").findAll(pageHtml(u.path)).map { it.groupValues[1] }
            .filter { it.substringBefore('?').matches(Regex(".*\\.(mp4|m3u8|webm|mkv)")) }.distinct().toList()
    }

    companion object {
        const val PAGE_SIZE = 8
        const val MEDIA_SIZE = 96 * 1024
        private var server: HttpsServer? = null
        @Volatile private var instance: StubServer? = null

        private val root by lazy { generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/library.json").exists() } }

        /** Starts the stand-in once per JVM (data from stubs/library.json) and returns it. */
        @Synchronized
        fun start(): StubServer {
            instance?.let { return it }
            val stub = StubServer(JSONObject(File(root, "stubs/library.json").readText()))
            val ks = KeyStore.getInstance("PKCS12")
            File(root, "target/stub-key.p12").inputStream().use { ks.load(it, PASS) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
            val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
            val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
            s.httpsConfigurator = HttpsConfigurator(ssl)
            s.createContext("/") { instance!!.handle(it) }
            s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            s.start()
            server = s
            instance = stub
            return stub
        }

        /** Starts it if needed and puts its state back to the data file's, as a fresh server. */
        @Synchronized
        fun reset(): StubServer {
            start()
            return StubServer(JSONObject(File(root, "stubs/library.json").readText())).also { instance = it }
        }

        private val PASS = "stubpass".toCharArray()

        /** A small solid PNG; the colour follows [seed], so each image tells itself apart. */
        fun png(seed: Int, w: Int = 32, h: Int = 18): ByteArray {
            val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())
            val raw = ByteArrayOutputStream()
            repeat(h) { raw.write(0); repeat(w) { raw.write(rgb) } }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, d: ByteArray) {
                out.write(java.nio.ByteBuffer.allocate(4).putInt(d.size).array())
                val td = type.toByteArray() + d
                out.write(td)
                out.write(java.nio.ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
            }
            chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
            val def = Deflater().apply { setInput(raw.toByteArray()); finish() }
            val buf = ByteArray(65536); val z = ByteArrayOutputStream()
            while (!def.finished()) z.write(buf, 0, def.deflate(buf))
            chunk("IDAT", z.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
