// Stands in for the app's server (which cannot be had): answers every endpoint of the app's
// Services/ApiService.kt, computing each answer from data.json and the request. Users, recovery
// codes and calendars live in memory, per instance; no user is seeded.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

private const val AIRING = "Currently Airing"
private const val NOT_YET = "Not yet aired"
private const val JSON = "application/json; charset=utf-8"
private const val PLAIN = "text/plain; charset=utf-8"

class StubBackend(dataFile: File = File("stubs/backend/data.json")) {
    private val data: Data = Gson().fromJson(dataFile.readText(), Data::class.java)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val ranks = data.anime.filter { it.score != null }.sortedByDescending { it.score }
        .withIndex().associate { it.value.id to it.index + 1 }
    private val users = ArrayList<User>()
    private val codes = HashMap<String, String>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var base = ""

    private class User(val id: Int, val username: String, val email: String, var password: String,
                       val token: String, var fcm: String, val calendar: MutableList<Int> = ArrayList())

    private class Reply(val code: Int, val type: String, val body: ByteArray)

    /** Listens on 127.0.0.1 (`port` 0 picks a free one); returns the base url, ending with "/". */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return "$base/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The recovery code last issued by /user/verify.php for `email` and not yet spent, if any. */
    fun recoveryCode(email: String): String? = synchronized(this) { codes[email.lowercase()] }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path
            when (ex.requestMethod) {
                "GET" -> when {
                    path == "/" -> text("stub backend up, ${data.anime.size} entries")
                    path.startsWith("/images/") -> Reply(200, "image/png", solidPng(path.hashCode() and 0x7f7f7f or 0x404040))
                    else -> null
                }
                "POST" -> form(ex).let { f -> synchronized(this) { post(path, f) } }
                else -> null
            } ?: Reply(404, PLAIN, "not found".toByteArray())
        } catch (e: Exception) {
            Reply(400, PLAIN, "bad request: $e".toByteArray())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    /** The answer to a POST on `path`, or null (404) for an unknown path or mal_id. */
    private fun post(path: String, f: Map<String, String>): Reply? = when (path) {
        "/schedule/api.php" -> {
            val day = DayOfWeek.valueOf(f.need("day").uppercase())
            val offset = parseOffset(f.need("timezone"))
            val hits = airing().map { it to it.slot()!!.moveTo(offset) }.filter { it.second.day == day }
            json(mapOf("data" to hits.sortedBy { it.second.time }.map { (e, s) -> anime(e, dayName(day), s.time.format(H12)) }))
        }
        "/seasons/api_seasons.php" -> f.need("season").let { s -> seasons(data.anime.filter { it.season.equals(s, true) }) }
        "/later.php" -> seasons(data.anime.filter { it.status == NOT_YET && it.season == null })
        "/top/top_airing.json" -> seasons(byScore(data.anime.filter { it.status == AIRING }))
        "/top/top_upcoming.json" -> seasons(byScore(data.anime.filter { it.status == NOT_YET }))
        "/top/top_airing_movies.json" -> seasons(byScore(data.anime.filter { it.type == "Movie" && it.status == AIRING }))
        "/top/top_anime.json" -> seasons(byScore(data.anime))
        "/top/top_movies.json" -> seasons(byScore(data.anime.filter { it.type == "Movie" }))
        "/top/top_ova.json" -> seasons(byScore(data.anime.filter { it.type == "OVA" }))
        "/top/top_ona.json" -> seasons(byScore(data.anime.filter { it.type == "ONA" }))
        "/top/top_special.json" -> seasons(byScore(data.anime.filter { it.type == "Special" }))
        "/tv/api.php" -> {
            val (g, t, r, s) = listOf("genres", "type", "rating", "status").map { f.opt(it) }
            val hits = byScore(data.anime.filter { e ->
                (g == null || e.genres.any { it.equals(g, true) }) && (t == null || e.type.equals(t, true)) &&
                        (r == null || (e.score ?: -1.0) >= r.toDouble()) && (s == null || e.status.equals(s, true))
            })
            json(mapOf("tv" to hits.drop(f.opt("offset")?.toInt() ?: 0).take(20).map { anime(it) }))
        }
        "/rec/apiAc.php" -> {
            val (g, t) = f.need("genre") to f.need("type")
            val score = f.need("score").toDouble()
            val hits = data.anime.filter { e -> e.genres.any { it.equals(g, true) } && e.type.equals(t, true) }
            json(mapOf("tv" to hits.sortedBy { e -> e.score?.let { abs(it - score) } ?: Double.MAX_VALUE }.take(12).map { anime(it) }))
        }
        "/tracer/episodes.json" ->
            json(mapOf("rss" to mapOf("item" to airing().mapNotNull { e -> e.latest()?.let { (n, at) -> Triple(e, n, at) } }
                .sortedByDescending { it.third }.map { (e, n, at) -> feedItem(e, n, at) })))
        "/tracer/news.json" -> json(mapOf("rss" to mapOf("item" to data.news.sortedByDescending { Instant.parse(it.date) }.map { n ->
            mapOf("thumbnail" to mapOf("url" to abs(n.img)), "title" to n.title, "pubDate" to rfc(Instant.parse(n.date)), "link" to n.link)
        })))
        "/Api/tv/episodes.php" -> entry(f)?.let { e ->
            val count = e.eps ?: e.latest()?.first ?: 0
            json(mapOf("episodesList" to (1..count).map { mapOf("episode_id" to "$it", "title" to "Episode $it", "animeName" to e.title) }))
        }
        "/tv/videos.php" -> entry(f)?.let { e ->
            json(mapOf("promoList" to e.promos.map { mapOf("title" to it.title, "image_url" to abs(e.img), "video_url" to it.video) }))
        }
        "/tv/getStreams.php" -> entry(f)?.let { e ->
            json(mapOf("data" to e.streams.map { data.services[it] }.map { mapOf("name" to it.name, "url" to it.url + e.id, "icon" to abs(it.icon)) }))
        }
        "/aff/api.php" -> (data.banners[f.opt("lang")] ?: data.banners.getValue("en"))
            .let { json(mapOf("image_url" to abs(it.img), "url" to it.url)) }
        "/google/api.php" -> json(mapOf("kind" to "webfonts#webfontList", "items" to data.fonts))
        "/user/signUpv2.php" -> signUp(f)
        "/user/loginv2.php" -> {
            val u = users.find { it.email.equals(f.opt("email"), true) && it.password == f["password"] }
            u?.fcm = f["FCM"].orEmpty()
            userReply(u, if (u != null) "Welcome back, ${u.username}" else "Wrong email or password")
        }
        "/user/verify.php" -> {
            val email = f.need("email").lowercase()
            val known = users.any { it.email.lowercase() == email }
            if (known) {
                codes[email] = "%06d".format(random.nextInt(1_000_000))
                println("[stub backend] recovery code for $email: ${codes[email]}")
            }
            text(known.toString())
        }
        "/user/token.php" -> text((codes[f.need("email").lowercase()] == f.need("token")).toString())
        "/user/update.php" -> {
            val email = f.need("email").lowercase()
            val pw = f.need("password")
            val ok = codes[email] == f.need("token") && pw.isNotEmpty() && pw == f.need("confirm")
            if (ok) {
                users.first { it.email.lowercase() == email }.password = pw
                codes.remove(email)
            }
            text(ok.toString())
        }
        "/user/fav/addCalendar.php" -> {
            val u = owner(f)
            val e = entry(f)?.takeIf { it.slot() != null }
            when {
                u == null -> result(true, "Invalid token")
                e == null -> result(true, "Unknown entry, or it has no broadcast")
                e.id in u.calendar -> result(true, "Already in your calendar")
                else -> u.calendar.add(e.id).let { result(false, "Added to your calendar") }
            }
        }
        "/user/fav/getCalendar.php" -> owner(f)?.let { u ->
            val offset = parseOffset(f.need("tz"))
            json(mapOf("data" to u.calendar.map { id -> data.anime.first { it.id == id } }.map { e ->
                val s = e.slot()!!.moveTo(offset)
                anime(e, dayName(s.day), s.time.format(H24))
            }))
        } ?: json(mapOf("data" to emptyList<Any>(), "error" to true, "message" to "Invalid token"), 401)
        "/user/fav/removeCal.php" -> {
            val u = owner(f)
            when {
                u == null -> result(true, "Invalid token")
                !u.calendar.remove(f.need("mal_id").toInt()) -> result(true, "Not in your calendar")
                else -> result(false, "Removed from your calendar")
            }
        }
        else -> null
    }

    private fun signUp(f: Map<String, String>): Reply {
        val (name, email, pw, confirm) = listOf("username", "email", "password", "confirm").map { f[it].orEmpty() }
        val refusal = when {
            listOf(name, email, pw, confirm).any { it.isBlank() } -> "All fields are required"
            pw != confirm -> "Passwords do not match"
            users.any { it.email.equals(email, true) } -> "This email is already registered"
            users.any { it.username.equals(name, true) } -> "This username is taken"
            else -> null
        }
        if (refusal != null) return userReply(null, refusal)
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val u = User(users.size + 1, name, email, pw, token, f["FCM"].orEmpty())
        users += u
        return userReply(u, "Account created")
    }

    private fun userReply(u: User?, message: String) = json(mapOf("user" to u?.let {
        mapOf("user_id" to "${it.id}", "username" to it.username, "token" to it.token, "image" to "",
            "favCount" to "${it.calendar.size}", "sugCount" to "0", "isPrivate" to false, "isNotify" to true, "tag" to "")
    }, "error" to (u == null), "message" to message))

    /** An entry in the AnimeModel shape; the broadcast defaults to the stored JST slot. */
    private fun anime(e: Entry, day: String = e.day ?: "Unknown", time: String? = e.slot()?.time?.format(H12)): Map<String, Any?> {
        val first = e.firstAir()
        return mapOf(
            "mal_id" to e.id, "title" to e.title, "title_japanese" to e.jp, "type" to e.type, "source" to e.source,
            "episodes" to e.eps?.toString(), "status" to e.status, "duration" to "${e.dur}", "rating" to e.rating,
            "score" to e.score?.toString(), "rank" to ranks[e.id], "year" to first?.year, "season" to e.season,
            "synopsis" to e.synopsis,
            "aired" to mapOf("from" to first?.withZoneSameInstant(ZoneOffset.UTC)?.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                "string" to e.airedString()),
            "images" to mapOf("jpg" to mapOf("image_url" to abs(e.img))),
            "broadcast" to mapOf("day" to day, "time" to time),
            "genres" to e.genres.map { mapOf("mal_id" to "${GENRE_IDS[it]}", "type" to "anime", "name" to it, "url" to "") },
            "studios" to e.studios.map { mapOf("mal_id" to "${it + 1}", "type" to "anime", "name" to data.studios[it], "url" to "") }
        )
    }

    /** One feed item (rssModel shape) for episode `n` of `e`, aired at `at`. */
    private fun feedItem(e: Entry, n: Int, at: ZonedDateTime) = mapOf(
        "thumbnail" to listOf(mapOf("url" to abs(e.img))), "seriesTitle" to e.title, "episodeNumber" to "$n",
        "duration" to "${e.dur * 60}", "title" to "${e.title} Episode $n",
        "link" to (e.streams.firstOrNull()?.let { data.services[it].url + "${e.id}?episode=$n" }
            ?: "https://video.example/results?search_query=" + URLEncoder.encode("${e.title} episode $n", Charsets.UTF_8)),
        "description" to "<p>${e.synopsis.orEmpty()}</p>", "pubDate" to rfc(at.toInstant())
    )

    private fun airing() = data.anime.filter { it.status == AIRING && it.slot() != null }
    private fun byScore(list: List<Entry>) = list.sortedByDescending { it.score ?: -1.0 }
    private fun entry(f: Map<String, String>) = data.anime.find { "${it.id}" == f.need("mal_id") }
    private fun owner(f: Map<String, String>) = users.find { "${it.id}" == f["user_id"] && it.token == f["token"] }
    private fun abs(path: String) = base + path
    private fun rfc(i: Instant) = DateTimeFormatter.RFC_1123_DATE_TIME.format(i.atOffset(ZoneOffset.UTC))
    private fun seasons(list: List<Entry>) = json(mapOf("data" to list.map { anime(it) }))
    private fun result(error: Boolean, message: String) = json(mapOf("error" to error, "message" to message))
    private fun json(body: Any, code: Int = 200) = Reply(code, JSON, gson.toJson(body).toByteArray())
    private fun text(body: String) = Reply(200, PLAIN, body.toByteArray())

    /** Query and form-encoded body fields, URL-decoded. */
    private fun form(ex: HttpExchange): Map<String, String> =
        listOfNotNull(ex.requestURI.rawQuery, ex.requestBody.readBytes().toString(Charsets.UTF_8)).joinToString("&")
            .split('&').filter { it.isNotEmpty() }.associate { p ->
                val kv = p.split('=', limit = 2)
                URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
            }

    private fun Map<String, String>.need(key: String) = this[key] ?: throw IllegalArgumentException("missing field $key")
    private fun Map<String, String>.opt(key: String) = this[key]?.takeIf { it.isNotEmpty() }
}

/** Runs the stub on args[0] (or 8080) until the process is killed. */
fun main(args: Array<String>) {
    println(StubBackend().start(args.getOrNull(0)?.toInt() ?: 8080))
}
