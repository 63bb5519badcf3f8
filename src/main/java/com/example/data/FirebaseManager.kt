/*
 * Talks to a remote JSON database over HTTP. The settings, the link list, the user-key list and
 * the admin hash each sit at their own node; each is read with a GET and replaced whole with a
 * PUT. getNode and putNode send all traffic through one shared OkHttpClient on the IO dispatcher,
 * and each fetch function parses the JSON into model objects, filling absent fields with defaults.
 * Fetches return null when the node is missing, empty, unparsable or unreachable, so callers can
 * tell no cloud data from an empty list. Only checkConnection updates the connected flow.
 */
package com.example.data

import com.example.model.AppBranding
import com.example.model.ConnectionDiagnostics
import com.example.model.UserKey
import com.example.model.WebLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Client for the app's cloud database, a Realtime-Database-style REST API: each node is read with
 * GET and written with PUT at `<url>/scripthub_app/<node>.json`. The URL is the system property
 * `scripthub.firebase.url`, by default the stand-in server (stubs/) on this machine.
 */
object FirebaseManager {
    private const val NAMESPACE = "scripthub_app"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Connect times out after 5 s and each read after 10 s, which bounds how long a silent server
     * can stall a call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Starts false and changes only in checkConnection, so it stays false until the first check
     * runs.
     */
    private val connected = MutableStateFlow(false)

    /** The result of the last connection check. */
    fun isConnected(): StateFlow<Boolean> = connected.asStateFlow()

    private fun nodeUrl(node: String): String {
        val base = System.getProperty("scripthub.firebase.url") ?: "http://127.0.0.1:8787"
        // trimEnd removes trailing slashes from the base, so a base ending in a slash still yields
        // a single slash before scripthub_app. The property is read on every call, so it can be
        // changed while the app runs.
        return "${base.trimEnd('/')}/$NAMESPACE/$node.json"
    }

    /** A timed read, then a test write, under the namespace. */
    suspend fun checkConnection(): ConnectionDiagnostics = withContext(Dispatchers.IO) {
        val diagnostics = try {
            val started = System.currentTimeMillis()
            val readCode = client.newCall(Request.Builder().url(nodeUrl("connection_test")).build()).execute().use { it.code }
            // Latency covers only the GET and is measured before the test write starts.
            val latency = System.currentTimeMillis() - started
            val probe = JSONObject().put("checkedAt", System.currentTimeMillis()).toString()
            // The test write overwrites the same connection_test node that was just read.
            val writeCode = client.newCall(
                Request.Builder().url(nodeUrl("connection_test")).put(probe.toRequestBody(JSON)).build()
            ).execute().use { it.code }
            // The connection status rests on the read alone; the write's code only sets
            // writePermission. An exception from either request, including the write, falls to the
            // catch and reports the database unreachable.
            val ok = readCode in 200..299
            ConnectionDiagnostics(
                isConnected = ok,
                statusText = if (ok) "Connected to cloud database ($latency ms)" else "Cloud database answered HTTP $readCode",
                readLatencyMs = latency,
                writePermission = writeCode in 200..299,
                namespace = NAMESPACE,
                httpCode = readCode,
                errorDetails = if (ok) null else "Read failed with HTTP $readCode"
            )
        } catch (e: Exception) {
            ConnectionDiagnostics(
                isConnected = false,
                statusText = "Cloud database unreachable",
                namespace = NAMESPACE,
                errorDetails = e.message ?: e.javaClass.simpleName
            )
        }
        // Set after both branches, so the flow reflects the latest check whether it succeeded or
        // threw.
        connected.value = diagnostics.isConnected
        diagnostics
    }

    /** The node's JSON text, or null when it is absent or the server can't be reached. */
    private suspend fun getNode(node: String): String? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(nodeUrl(node)).build()).execute().use { response ->
                val body = response.body?.string()?.trim()
                // A literal body of null counts as absent, as does any non-2xx status or an empty
                // body.
                if (response.isSuccessful && !body.isNullOrEmpty() && body != "null") body else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** A failed write is dropped; the local copy stays. */
    private suspend fun putNode(node: String, json: String) = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(nodeUrl(node)).put(json.toRequestBody(JSON)).build()).execute().close()
        } catch (e: Exception) {
        }
    }

    suspend fun fetchCloudSettings(): AppBranding? {
        // Unparsable JSON returns null, just like a missing node. Keys absent from the object take
        // the matching AppBranding() default, field by field.
        val o = getNode("settings")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val d = AppBranding()
        return AppBranding(
            appTitle = o.optString("appTitle", d.appTitle),
            announcement = o.optString("announcement", d.announcement),
            accentColorHex = o.optString("accentColorHex", d.accentColorHex),
            defaultUrl = o.optString("defaultUrl", d.defaultUrl),
            requireUserLogin = o.optBoolean("requireUserLogin", d.requireUserLogin),
            maintenanceMode = o.optBoolean("maintenanceMode", d.maintenanceMode),
            searchEngineUrl = o.optString("searchEngineUrl", d.searchEngineUrl)
        )
    }

    suspend fun saveCloudSettings(branding: AppBranding) = putNode(
        "settings",
        JSONObject()
            .put("appTitle", branding.appTitle)
            .put("announcement", branding.announcement)
            .put("accentColorHex", branding.accentColorHex)
            .put("defaultUrl", branding.defaultUrl)
            .put("requireUserLogin", branding.requireUserLogin)
            .put("maintenanceMode", branding.maintenanceMode)
            .put("searchEngineUrl", branding.searchEngineUrl)
            .toString()
    )

    private suspend fun fetchArray(node: String): List<JSONObject>? {
        // mapNotNull skips elements that are not objects, so a number or string in the array is
        // dropped silently.
        val array = getNode(node)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return null
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * The default order is the position among the kept objects, since mapIndexed runs after
     * fetchArray has dropped non-objects. sortedBy is stable, so links with equal order keep their
     * array order.
     */
    suspend fun fetchCloudLinks(): List<WebLink>? = fetchArray("web_links")?.mapIndexed { i, o ->
        WebLink(
            id = o.optString("id"),
            title = o.optString("title"),
            url = o.optString("url"),
            active = o.optBoolean("active", true),
            order = o.optInt("order", i)
        )
    }?.sortedBy { it.order }

    suspend fun saveCloudLinks(links: List<WebLink>) = putNode("web_links", JSONArray(links.map {
        JSONObject().put("id", it.id).put("title", it.title).put("url", it.url).put("active", it.active).put("order", it.order)
    }).toString())

    /**
     * A key without createdAt gets the time of this fetch. A key without expiresAt gets 30 days
     * after the fetch: 30L * 24 * 3600 * 1000 = 2,592,000,000 ms, which needs Long arithmetic
     * because it exceeds Int's 2,147,483,647. Since both defaults use the fetch time, each new
     * fetch moves them forward.
     */
    suspend fun fetchCloudUserKeys(): List<UserKey>? = fetchArray("user_keys")?.map { o ->
        UserKey(
            keyHash = o.optString("keyHash"),
            rawKeyDisplay = o.optString("rawKeyDisplay", ""),
            label = o.optString("label"),
            active = o.optBoolean("active", true),
            createdAt = o.optLong("createdAt", System.currentTimeMillis()),
            expiresAt = o.optLong("expiresAt", System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        )
    }

    suspend fun saveCloudUserKeys(keys: List<UserKey>) = putNode("user_keys", JSONArray(keys.map {
        JSONObject().put("keyHash", it.keyHash).put("rawKeyDisplay", it.rawKeyDisplay).put("label", it.label)
            .put("active", it.active).put("createdAt", it.createdAt).put("expiresAt", it.expiresAt)
    }).toString())

    /** The cloud's master key hash when it holds one, else the repository's. */
    suspend fun verifyAdminPassword(password: String, repository: ScriptRepository): Boolean {
        val cloudHash = getNode("admin_key")?.let { runCatching { JSONObject(it).optString("hash") }.getOrNull() }
        // A missing or empty hash field, bad JSON, or an unreachable server all fall back to the
        // repository's stored hash.
        val masterHash = cloudHash?.takeIf { it.isNotEmpty() } ?: repository.getAdminKeyHash()
        return repository.sha256(password) == masterHash
    }

    /** Stores the new key's hash here and in the cloud, so only the new key verifies. */
    suspend fun rotateAdminKey(newKey: String, repository: ScriptRepository) {
        val hash = repository.sha256(newKey)
        // The local hash is written before the network call, so it changes even if the PUT fails
        // and is dropped.
        repository.setAdminKeyHash(hash)
        putNode("admin_key", JSONObject().put("hash", hash).toString())
    }
}
