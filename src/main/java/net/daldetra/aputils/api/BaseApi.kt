/*
 * Blocking API client over one shared OkHttpClient. request builds the address and parameters and
 * returns the open response. requestString turns that response into a body or an ApiError carrying
 * the status, and the helpers parse the body as JSON. execute runs on the calling thread, so every
 * method blocks, and nothing is cached between calls.
 */
package net.daldetra.aputils.api

import android.content.Context
import net.daldetra.aputils.R
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Client of the app's API server. [baseUrl] is the API base URL setting (`R.string.api_base_url`).
 */
open class BaseApi(var baseUrl: String) {

    constructor(context: Context) : this(context.getString(R.string.api_base_url))

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Sends [params] as the query (GET) or as a form (POST) to [path] under [overrideUrl] or the
     * base URL; with a [user] the request carries that user's id and email.
     */
    fun request(
        path: String,
        method: ApiMethod,
        params: Map<String, String> = emptyMap(),
        user: User? = null,
        overrideUrl: String? = null
    ): Response {
        // The copy leaves the caller's map untouched and keeps insertion order for the query or
        // form.
        val all = LinkedHashMap(params)
        // User fields go in after params, so they replace any userId or email the caller passed.
        user?.let {
            all["userId"] = it.id.toString()
            all["email"] = it.email
        }
        // Slashes are trimmed on both sides so exactly one joins base and path, e.g. "api/" plus
        // "/trails" gives "api/trails". HttpUrl.get throws IllegalArgumentException when the
        // result is not a valid address.
        val url = HttpUrl.get((overrideUrl ?: baseUrl).trimEnd('/') + "/" + path.trimStart('/')).newBuilder()
        val builder = Request.Builder()
        when (method) {
            ApiMethod.Get -> all.forEach { (k, v) -> url.addQueryParameter(k, v) }
            ApiMethod.Post -> builder.post(FormBody.Builder().apply { all.forEach { (k, v) -> add(k, v) } }.build())
        }
        return client.newCall(builder.url(url.build()).build()).execute()
    }

    /**
     * The body of a successful answer; any other answer throws its [ApiError].
     */
    fun requestString(path: String, method: ApiMethod, params: Map<String, String> = emptyMap(), user: User? = null): String {
        request(path, method, params, user).use { response ->
            val body = response.body()?.string()
            // The body is read before the status check so that a failed answer's server message
            // can go into the ApiError.
            if (!response.isSuccessful) throw errorOf(response.code(), body)
            return body ?: ""
        }
    }

    fun requestArray(path: String, params: Map<String, String> = emptyMap()): JSONArray =
        try {
            // Only JSON parse failures are converted here, because HTTP failures already arrive as
            // ApiError and I/O errors pass through. With a null body, parseError always wraps the
            // JSONException text with code 0.
            JSONArray(requestString(path, ApiMethod.Get, params))
        } catch (e: org.json.JSONException) {
            throw parseError(null, e)
        }

    /**
     * A rejected login surfaces as the ApiError from requestString, and if the server answers 401
     * its isInvalidCredentials is true.
     */
    fun login(email: String, password: String): User =
        User(JSONObject(requestString("login", ApiMethod.Post, mapOf("email" to email, "password" to password))))

    fun loginWithFacebook(
        email: String, firstName: String, lastName: String, fbId: String,
        location: String?, link: String?, token: String
    ): User = User(JSONObject(requestString("loginWithFacebook", ApiMethod.Post, mapOf(
        "email" to email, "firstName" to firstName, "lastName" to lastName, "fbId" to fbId,
        "location" to (location ?: ""), "link" to (link ?: ""), "token" to token))))

    /**
     * A JSON array of string arrays, each a group of words that mean the same.
     */
    val synonymsJson: String
        get() = requestArray("synonyms").toString()

    /**
     * Where [user]'s recorded tracks are uploaded (the track endpoint is appended).
     */
    fun trackUploadUrl(user: User) = baseUrl.trimEnd('/') + "/upload/" + user.id

    val remoteConfig: JSONObject
        get() = JSONObject(requestString("remoteConfig", ApiMethod.Get))

    /**
     * The error to report for an answer [body] that could not be read: the server's own error when
     * the body holds one, else [cause] wrapped.
     */
    fun parseError(body: String?, cause: Exception): Exception {
        val message = try { JSONObject(body ?: "").optString("message", "") } catch (e: Exception) { "" }
        return if (message.isNotEmpty()) ApiError(message, 0, true, cause) else ApiError(cause.toString(), 0, false, cause)
    }

    /**
     * Example: a 404 whose body is {"message":"Not found"} gives ApiError("Not found", 404, true),
     * while a non-JSON body gives "HTTP 404" without a user message.
     */
    private fun errorOf(code: Int, body: String?): ApiError {
        val message = try { JSONObject(body ?: "").optString("message", "") } catch (e: Exception) { "" }
        return if (message.isNotEmpty()) ApiError(message, code, true) else ApiError("HTTP $code", code)
    }
}

/**
 * Calls the server action named [action].
 */
fun BaseApi.call(action: String, method: ApiMethod, params: Map<String, String>): Response =
    request(action, method, params)
