// Stands in for the app's HTTP API server: serves the calls of net.daldetra.aputils.api.BaseApi from
// the data files in stubs/server-data and keeps what clients send in memory.
package net.daldetra.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.tan

class ApiServer(port: Int = 0) {
    class Failure(val code: Int, message: String) : Exception(message)

    private val data = JSONObject(javaClass.getResource("/server-data/data.json")!!.readText())
    private val users = data.getJSONArray("users").objects().associateBy { it.getLong("id") }.toMutableMap()
    private val packages = data.getJSONArray("packages").objects().map { prepare(it) }
    private val trails = packages.flatMap { it.getJSONArray("trails").objects() }.associateBy { it.getInt("id") }
    private val gems = packages.flatMap { it.getJSONArray("gems").objects() }.associateBy { it.getInt("id") }
    private val conditions = data.getJSONArray("conditions").objects().toMutableList()
    private val items = mutableMapOf<Pair<Long, String>, MutableList<Any>>()
    private val tracks = mutableMapOf<Int, JSONObject>()
    private val trackPoints = mutableMapOf<Int, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val base = "http://${ex.requestHeaders.getFirst("Host")}/"
        val params = parseForm(ex.requestURI.rawQuery) +
                (if (ex.requestMethod == "POST") parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap())
        val path = ex.requestURI.path.trim('/').split('/')
        try {
            val (type, body) = synchronized(this) { route(path, params, base) }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        } catch (e: Exception) {
            val code = if (e is Failure) e.code else 400
            val body = JSONObject().put("message", e.message ?: e.toString()).toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    private fun route(path: List<String>, p: Map<String, String>, base: String): Pair<String, ByteArray> {
        val json = "application/json"
        return when (path[0]) {
            "login" -> json to userJson(users.values.firstOrNull {
                it.getString("email").equals(p.need("email"), true) && it.getString("password") == p.need("password")
            } ?: throw Failure(401, "Invalid email or password"), base)
            "loginWithFacebook" -> json to userJson(facebookUser(p), base)
            "packages" -> json to JSONArray(packages.map { catalogueEntry(it, base) }).bytes()
            "getPackageData" -> "application/octet-stream" to packageData(
                packages.firstOrNull { it.getInt("id") == p.need("id").toIntOrNull() } ?: throw Failure(404, "Unknown package ${p["id"]}"), base)
            "trails" -> json to JSONArray(ids(p).map { trailJson(trails[it] ?: throw Failure(404, "Unknown trail $it"), base) }).bytes()
            "gems" -> json to JSONArray(ids(p).map { gems[it]?.let { g -> withUrls(g, base) } ?: throw Failure(404, "Unknown gem $it") }).bytes()
            "trailConditions" -> ids(p).toSet().let { wanted -> json to JSONArray(conditions.filter { it.getInt("trailId") in wanted }).bytes() }
            "search" -> json to search(p.need("q")).bytes()
            "synonyms" -> json to data.getJSONArray("synonyms").bytes()
            "remoteConfig" -> json to data.getJSONObject("remoteConfig").bytes()
            "user" -> json to syncItems(path.getOrElse(1) { "" }, p, base).bytes()
            "upload" -> json to uploadTrack(path.getOrElse(1) { "" }.toLongOrNull(), p, base).bytes()
            "trackPoints" -> "application/json" to (path.getOrElse(1) { "" }.toIntOrNull()?.let { trackPoints[it] }
                ?: throw Failure(404, "Unknown track")).toByteArray()
            "images" -> "image/png" to placeholder
            else -> throw Failure(404, "Unknown call ${path.joinToString("/")}")
        }
    }

    private fun userJson(u: JSONObject, base: String) = JSONObject(u, arrayOf("id", "email", "firstName", "lastName",
        "administrator", "memberSince", "points", "termsAccepted")).put("avatar", "${base}images/users/${u.getLong("id")}.png").bytes()

    private fun facebookUser(p: Map<String, String>): JSONObject {
        val fbId = p.need("fbId")
        p.need("token")
        return users.values.firstOrNull { it.optString("fbId") == fbId || it.getString("email").equals(p.need("email"), true) }
            ?: JSONObject().put("id", (users.keys.maxOrNull() ?: 0) + 1).put("email", p.need("email"))
                .put("firstName", p.need("firstName")).put("lastName", p.need("lastName")).put("fbId", fbId)
                .put("location", p["location"]).put("link", p["link"]).put("memberSince", System.currentTimeMillis() / 1000)
                .put("points", 0).put("termsAccepted", false).also { users[it.getLong("id")] = it }
    }

    // Each package gets the geometry the app's mappers read, in the projected metres of the app's MapUtils.
    private fun prepare(pkg: JSONObject): JSONObject {
        val all = mutableListOf<IntArray>()
        pkg.getJSONArray("trails").objects().forEachIndexed { i, t ->
            val pts = t.getJSONArray("points").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }
            val xyz = pts.map { intArrayOf(toX(it.getDouble(1)), toY(it.getDouble(0)), it.getInt(2)) }
            all += xyz
            val rises = xyz.zipWithNext { a, b -> b[2] - a[2] }
            t.put("points", JSONArray(xyz.map { JSONArray(it.toList()) })).put("x", xyz[0][0]).put("y", xyz[0][1])
                .put("xMin", xyz.minOf { it[0] }).put("xMax", xyz.maxOf { it[0] })
                .put("yMin", xyz.minOf { it[1] }).put("yMax", xyz.maxOf { it[1] })
                .put("zMin", xyz.minOf { it[2] }).put("zMax", xyz.maxOf { it[2] })
                .put("ascent", rises.filter { it > 0 }.sum()).put("descent", -rises.filter { it < 0 }.sum())
                .put("length", pts.zipWithNext { a, b -> metres(a, b) }.sum().roundToInt())
                .put("sortPos", i).put("segment", t.optInt("segment")).put("scoreAvg", t.optDouble("scoreAvg", 0.0))
                .put("scoreCount", t.optInt("scoreCount"))
        }
        (pkg.getJSONArray("gems").objects() + pkg.getJSONArray("photos").objects() + pkg.getJSONArray("symbols").objects())
            .forEachIndexed { i, o ->
                o.put("x", toX(o.getDouble("lon"))).put("y", toY(o.getDouble("lat"))).put("sortPos", i)
                all += intArrayOf(o.getInt("x"), o.getInt("y"))
            }
        val area = pkg.getJSONObject("area")
        val (l, r, b, t) = listOf(all.minOf { it[0] }, all.maxOf { it[0] }, all.minOf { it[1] }, all.maxOf { it[1] })
        area.put("x", (l + r) / 2).put("y", (b + t) / 2).put("t", t).put("l", l).put("b", b).put("r", r)
            .put("numTrails", pkg.getJSONArray("trails").length()).put("searchRadius", maxOf(r - l, t - b) / 2 + 500)
        pkg.getJSONArray("childAreas").objects().forEach { c -> c.put("x", toX(c.getDouble("lon"))).put("y", toY(c.getDouble("lat"))) }
        return pkg
    }

    private fun catalogueEntry(pkg: JSONObject, base: String): JSONObject {
        val a = pkg.getJSONObject("area")
        val trailList = pkg.getJSONArray("trails").objects()
        return JSONObject().put("id", pkg.getInt("id")).put("title", pkg.getString("title"))
            .put("x", a.getInt("l")).put("y", a.getInt("b")).put("t", a.getInt("t")).put("l", a.getInt("l"))
            .put("b", a.getInt("b")).put("r", a.getInt("r")).put("size", packageData(pkg, base).size)
            .put("intl", pkg.getInt("intl")).put("photoUrl", "${base}images/packages/${pkg.getInt("id")}.png")
            .put("buildDate", pkg.getInt("buildDate"))
            .put("polygon", JSONArray(listOf(listOf("l", "b"), listOf("r", "b"), listOf("r", "t"), listOf("l", "t"))
                .map { (x, y) -> JSONArray(listOf(a.getInt(x), a.getInt(y))) }).toString())
            .put("lengthOfAllTrails", trailList.sumOf { it.getInt("length") }).put("numTrails", trailList.size)
    }

    // The gzip line format the app's V2 installer reads: "Type_{json}", Trail lines encoded after "XOR-".
    private fun packageData(pkg: JSONObject, base: String): ByteArray {
        val lines = mutableListOf<String>()
        pkg.getJSONArray("users").objects().forEach { lines += "User_" + JSONObject(it.toString()).put("avatar", "${base}images/users/${it.getInt("id")}.png") }
        pkg.getJSONArray("photos").objects().forEach { lines += "Photo_" + withUrls(it, base) }
        lines += "Area_" + pkg.getJSONObject("area")
        pkg.getJSONArray("childAreas").objects().forEach { lines += "ChildArea_$it" }
        pkg.getJSONArray("symbols").objects().forEach { lines += "Symbol_$it" }
        pkg.getJSONArray("trails").objects().forEach { lines += "Trail_${it.getInt("id")}_" + encode(trailJson(it, base).toString()) }
        pkg.getJSONArray("gems").objects().forEach { lines += "Gem_$it" }
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { gz ->
            gz.write((listOf("Package_" + JSONObject().put("id", pkg.getInt("id")).put("numLines", lines.size + 1)) + lines)
                .joinToString("\n", postfix = "\n").toByteArray())
        }
        return out.toByteArray()
    }

    private fun trailJson(t: JSONObject, base: String) = JSONObject(t.toString()).put("points", t.getJSONArray("points").toString())

    private fun withUrls(o: JSONObject, base: String): JSONObject = if (o.has("attribution"))
        JSONObject(o.toString()).put("urlMedium", "${base}images/photos/${o.getInt("id")}/medium.png")
            .put("urlSqareSmall", "${base}images/photos/${o.getInt("id")}/small.png") else o

    private fun encode(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        for (i in 0 until minOf(100, bytes.size)) bytes[i] = (bytes[i].toInt() xor KEY[i % KEY.size].toInt()).toByte()
        return "XOR-" + Base64.getEncoder().encodeToString(bytes)
    }

    private fun search(q: String): JSONObject {
        val words = q.lowercase().split(' ', '-').filter { it.isNotBlank() }
        fun matches(o: JSONObject) = words.isNotEmpty() && words.all { o.getString("title").lowercase().contains(it) }
        val areas = packages.map { it.getJSONObject("area") }.filter { matches(it) }.map { a ->
            JSONObject().put("ap_id", a.getInt("id")).put("title_display", a.getString("title")).put("location_short", a.optString("state"))
                .put("t", a.getInt("t")).put("b", a.getInt("b")).put("r", a.getInt("r")).put("l", a.getInt("l"))
        }
        val trailHits = trails.values.filter { matches(it) }.map { t ->
            JSONObject().put("type", "trail").put("ap_id", t.getInt("id")).put("difficulty", t.getString("difficulty"))
                .put("title_display", t.getString("title")).put("length", t.getInt("length") / 1609.344)
                .put("rating", t.getDouble("scoreAvg")).put("location_short", t.getString("location"))
                .put("t", t.getInt("yMax")).put("b", t.getInt("yMin")).put("r", t.getInt("xMax")).put("l", t.getInt("xMin"))
        }
        val gemHits = gems.values.filter { matches(it) }.map { g ->
            JSONObject().put("type", "gem").put("ap_id", g.getInt("id")).put("title_display", g.getString("title"))
                .put("rating", g.getDouble("scoreAvg")).put("location_short", g.getString("city"))
                .put("x", g.getInt("x")).put("y", g.getInt("y"))
        }
        return JSONObject().put("areas", JSONArray(areas)).put("scorables", JSONArray(trailHits + gemHits))
    }

    private fun signedIn(p: Map<String, String>): Long {
        val u = p["userId"]?.toLongOrNull()?.let { users[it] }
        if (u == null || !u.getString("email").equals(p["email"], true)) throw Failure(401, "Not logged in")
        return u.getLong("id")
    }

    // One list per user and kind; "new" adds entries, "deleted" removes the entries with the same key.
    private fun syncItems(kind: String, p: Map<String, String>, base: String): JSONArray {
        val key = ITEM_KEYS[kind] ?: throw Failure(404, "Unknown user item $kind")
        val userId = signedIn(p)
        val list = items.getOrPut(userId to kind) { mutableListOf() }
        val added = JSONArray(p["new"] ?: "[]").toList().map { normalise(kind, key, it, false) }
        val deleted = JSONArray(p.need("deleted")).toList().map { normalise(kind, key, it, true) }
        fun keyOf(o: Any) = if (o is JSONObject) (if (kind.endsWith("Checkins")) listOf(key, "date", "notes", "miles", "duration").joinToString("@") { "${o.opt(it)}" } else o.opt(key)).toString() else o.toString()
        if (kind == "tracks") deleted.forEach { d -> keyOf(d).toIntOrNull()?.let { tracks.remove(it) } }
        list.removeAll { o -> deleted.any { keyOf(it) == keyOf(o) } }
        list.removeAll { o -> added.any { keyOf(it) == keyOf(o) } }
        list.addAll(added)
        if (kind == "trailConditions") {
            conditions += added.map { it as JSONObject }
            return JSONArray()
        }
        if (kind == "tracks") return JSONArray(tracks.values.filter { it.getLong("userId") == userId })
        return JSONArray(list)
    }

    private fun normalise(kind: String, key: String, o: Any, deleting: Boolean): Any = when {
        o is JSONObject && key != "id" -> JSONObject(o.toString()).apply {
            if (!has(key)) put(key, opt("id") ?: throw Failure(400, "Item without id: $o"))
            if (kind == "trailConditions") {
                remove("id")
                put("date", optLong("date", System.currentTimeMillis() / 1000))
                if (!has("description")) put("description", optString("details", optString("notes")))
            }
        }
        o is JSONObject -> o
        o is Number && (deleting || kind.endsWith("Todos")) -> o.toInt()
        else -> throw Failure(400, "Malformed item: $o")
    }

    private fun uploadTrack(userId: Long?, p: Map<String, String>, base: String): JSONArray {
        if (userId == null || users[userId] == null) throw Failure(401, "Not logged in")
        val pts = JSONArray(p.need("pts"))
        val xy = (0 until pts.length()).map { pts.getJSONArray(it) }.map { doubleArrayOf(toLat(it.getInt(1)), toLon(it.getInt(0))) }
        val id = (tracks.keys.maxOrNull() ?: 8000) + 1
        val track = JSONObject().put("id", id).put("userId", userId).put("title", p["title"] ?: "Track $id")
            .put("time", p.need("time").toLong()).put("createDate", p.need("time").toLong())
            .put("duration", p["duration"]?.toDouble() ?: 0.0).put("ascent", p["ascent"]?.toDouble() ?: 0.0)
            .put("descent", p["descent"]?.toDouble() ?: 0.0)
            .put("length", xy.zipWithNext { a, b -> metres(a, b) }.sum().roundToInt())
            .put("x", if (pts.length() > 0) pts.getJSONArray(0).getInt(0) else 0)
            .put("y", if (pts.length() > 0) pts.getJSONArray(0).getInt(1) else 0)
            .put("uri", "${base}trackPoints/$id")
        tracks[id] = track
        trackPoints[id] = pts.toString()
        return JSONArray(tracks.values.filter { it.getLong("userId") == userId }.map {
            if (it === track) JSONObject(it.toString()).put("added", true) else it
        })
    }

    private fun ids(p: Map<String, String>) = p.need("ids").split(',').filter { it.isNotBlank() }
        .map { it.trim().toIntOrNull() ?: throw Failure(400, "Bad id $it") }

    private fun Map<String, String>.need(name: String) = this[name] ?: throw Failure(400, "Missing parameter $name")

    companion object {
        private val KEY = "YOUR_DECODE_KEY".toByteArray()
        private val ITEM_KEYS = mapOf("trailTodos" to "id", "gemTodos" to "id", "trailCheckins" to "trailId",
            "gemCheckins" to "gemId", "tracks" to "id", "trailConditions" to "trailId", "trailRatings" to "id",
            "gemRatings" to "id", "photoRatings" to "id")
        private const val R = 6378137.0

        private val placeholder: ByteArray by lazy {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = java.awt.Color(0x9E9E9E); fillRect(0, 0, 64, 64); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        fun toX(lon: Double) = (R * lon * PI / 180).roundToInt()
        fun toY(lat: Double) = (R * ln(tan(lat * PI / 360 + PI / 4))).roundToInt()
        fun toLon(x: Int) = x / R * 180 / PI
        fun toLat(y: Int) = (2 * atan(exp(y / R)) - PI / 2) * 180 / PI

        private fun metres(a: JSONArray, b: JSONArray) = metres(doubleArrayOf(a.getDouble(0), a.getDouble(1)), doubleArrayOf(b.getDouble(0), b.getDouble(1)))

        private fun metres(a: DoubleArray, b: DoubleArray): Double {
            val dy = (b[0] - a[0]) * PI / 180 * R
            val dx = (b[1] - a[1]) * PI / 180 * R * cos((a[0] + b[0]) / 2 * PI / 180)
            return sqrt(dx * dx + dy * dy)
        }

        private fun parseForm(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
            k to v
        }

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        private fun JSONArray.toList() = (0 until length()).map { get(it) }
        private fun Any.bytes() = toString().toByteArray()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(args.firstOrNull()?.toInt() ?: 8642).start()
            println("API server stand-in listening on ${server.baseUrl}")
        }
    }
}
