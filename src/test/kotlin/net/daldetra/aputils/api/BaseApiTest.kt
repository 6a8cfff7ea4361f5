package net.daldetra.aputils.api

import net.daldetra.aputils.utils.decodeString
import net.daldetra.stubserver.ApiServer
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BaseApiTest {
    /**
     * JUnit builds a fresh instance for every test, so each test gets its own server, which is
     * started here and stopped in tearDown.
     */
    private val server = ApiServer().start()
    private lateinit var api: BaseApi

    @Before
    fun setUp() {
        api = BaseApi(RuntimeEnvironment.getApplication())
        api.baseUrl = server.baseUrl
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun loginWithRightAndWrongPassword() {
        val user = api.login("ann@example.com", "trail-run-1")
        assertEquals(1L, user.id)
        assertEquals("Ann", user.firstName)
        assertTrue(user.termsAccepted)
        try {
            api.login("ann@example.com", "wrong")
            fail()
        } catch (e: ApiError) {
            assertTrue(e.isInvalidCredentials)
            assertEquals("Invalid email or password", e.message)
        }
    }

    @Test
    fun packageDataIsInTheLineFormatTheAppDecodes() {
        val catalogue = api.requestArray("packages")
        assertEquals(2, catalogue.length())
        val response = api.call("getPackageData", ApiMethod.Get, mapOf("id" to "101"))
        val bytes = response.body()!!.bytes()
        // The size listed for the first catalogue entry, the package fetched as 101, counts the
        // gzipped bytes of the body before they are decompressed.
        assertEquals(catalogue.getJSONObject(0).getInt("size"), bytes.size)
        val lines = GZIPInputStream(bytes.inputStream()).reader().readLines()
        // The first line is a header: a prefix up to an underscore, then JSON whose numLines
        // counts every line, the header included.
        assertEquals(JSONObject(lines[0].substringAfter("_")).getInt("numLines"), lines.size)
        // A trail line starts with Trail_ and holds its JSON in encoded form from the XOR- marker
        // onward. Inside that JSON, the points field is a JSON array kept as a string.
        val trail = JSONObject(decodeString(lines.first { it.startsWith("Trail_") }.let { it.substring(it.indexOf("XOR-")) }))
        assertEquals("Mesa Trail", trail.getString("title"))
        assertEquals(5, JSONArray(trail.getString("points")).length())
        assertEquals(404, api.call("getPackageData", ApiMethod.Get, mapOf("id" to "999")).code())
    }

    @Test
    fun userItemsAndTracksAreKeptPerUser() {
        val user = api.login("ben@example.com", "trail-run-2")
        // Posts the added and deleted id lists for this user and returns the raw body, which is
        // the server's resulting list.
        fun todos(new: String, deleted: String) = api.request("user/trailTodos", ApiMethod.Post,
            mapOf("type" to "trail", "new" to new, "deleted" to deleted), user).body()!!.string()
        assertEquals("[7001,7002]", todos("[7001,7002]", "[]"))
        // The server keeps the list between calls, so deleting 7001 from [7001,7002] leaves
        // [7002].
        assertEquals("[7002]", todos("[]", "[7001]"))
        val anonymous = api.request("user/trailTodos", ApiMethod.Post, mapOf("deleted" to "[]"))
        assertEquals(401, anonymous.code())

        val pts = "[[-11725282,4865797],[-11725000,4865000]]"
        // The upload goes to the user's URL from trackUploadUrl instead of the base URL, and the
        // reply is an array of upload results.
        val uploaded = JSONArray(api.request("tracks", ApiMethod.Post, mapOf("title" to "Run", "time" to "1600000000",
            "duration" to "600", "ascent" to "10", "descent" to "5", "pts" to pts), overrideUrl = api.trackUploadUrl(user)).body()!!.string())
        val track = uploaded.getJSONObject(0)
        assertTrue(track.getBoolean("added"))
        val points = api.client.newCall(Request.Builder().url(track.getString("uri")).build()).execute().body()!!.string()
        assertEquals(pts, points)
        assertEquals(track.getInt("id"), JSONArray(api.request("user/tracks", ApiMethod.Post, mapOf("deleted" to "[]"), user)
            .body()!!.string()).getJSONObject(0).getInt("id"))
    }
}
