/*
 * Keeps the app's userscripts, bookmarks, browsing history, execution logs, web links, user access
 * keys, branding settings and session flags, and exposes each as a read-only StateFlow backed by a
 * private MutableStateFlow. Each list is stored as a JSON array string in one private
 * SharedPreferences file, and the loaders parse these at construction. Each mutator builds a new
 * list, publishes it to its flow, then writes it back. Branding, web links and user keys are also
 * pushed to FirebaseManager on a background IO scope, and syncWithFirebase pulls them back. Access
 * checks compare SHA-256 hex digests against the stored admin hash and the user key hashes, and
 * checkUserSession recomputes the user session flag whenever branding or keys change.
 */
package com.example.data

import android.content.Context
import com.example.model.AppBranding
import com.example.model.Bookmark
import com.example.model.ExecutionLog
import com.example.model.HistoryItem
import com.example.model.UserKey
import com.example.model.Userscript
import com.example.model.WebLink
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only getSharedPreferences is called on the context. Construction reads every store from prefs
 * right away and starts a background cloud sync.
 */
class ScriptRepository(context: Context) {
    private val prefs = context.getSharedPreferences("scripthub_native_prefs", Context.MODE_PRIVATE)
    /**
     * Scope for every FirebaseManager call, running on the IO dispatcher. Nothing in this class
     * cancels it, so launched uploads outlive the calling method.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val _scripts = MutableStateFlow<List<Userscript>>(emptyList())
    val scripts: StateFlow<List<Userscript>> = _scripts.asStateFlow()

    private val _bookmarks = MutableStateFlow<List<Bookmark>>(emptyList())
    val bookmarks: StateFlow<List<Bookmark>> = _bookmarks.asStateFlow()

    private val _history = MutableStateFlow<List<HistoryItem>>(emptyList())
    val history: StateFlow<List<HistoryItem>> = _history.asStateFlow()

    /**
     * Logs live only in this flow and are never written to prefs, so they start empty on each
     * construction.
     */
    private val _logs = MutableStateFlow<List<ExecutionLog>>(emptyList())
    val logs: StateFlow<List<ExecutionLog>> = _logs.asStateFlow()

    private val _userKeys = MutableStateFlow<List<UserKey>>(emptyList())
    val userKeys: StateFlow<List<UserKey>> = _userKeys.asStateFlow()

    private val _webLinks = MutableStateFlow<List<WebLink>>(emptyList())
    val webLinks: StateFlow<List<WebLink>> = _webLinks.asStateFlow()

    private val _branding = MutableStateFlow<AppBranding>(AppBranding())
    val branding: StateFlow<AppBranding> = _branding.asStateFlow()

    /**
     * Restored from prefs by ensureAdminKeyDefault, so an unlocked admin session lasts across
     * restarts until logoutAdminSession is called.
     */
    private val _isAdminSessionActive = MutableStateFlow(false)
    val isAdminSessionActive: StateFlow<Boolean> = _isAdminSessionActive.asStateFlow()

    /**
     * True whenever branding does not require login. Otherwise it is set by checkUserSession,
     * loginUserSession and logoutUserSession.
     */
    private val _isUserSessionValid = MutableStateFlow(false)
    val isUserSessionValid: StateFlow<Boolean> = _isUserSessionValid.asStateFlow()

    init {
        // loadAll must run first, because checkUserSession reads the branding and user keys it
        // loads and would otherwise see only the initial flow values.
        loadAll()
        checkUserSession()
        // Async sync up with Firebase
        syncWithFirebase()
    }

    private fun loadAll() {
        loadScripts()
        loadBookmarks()
        loadHistory()
        loadUserKeys()
        loadWebLinks()
        loadBranding()
        // Runs last of the loaders. It both seeds the admin hash and restores the admin session
        // flag from prefs.
        ensureAdminKeyDefault()
    }

    fun syncWithFirebase() {
        // Returns at once. The three sync steps below then run one after another inside a single
        // coroutine, each preferring cloud data and uploading local data only when the fetch gives
        // nothing and FirebaseManager reports a connection.
        scope.launch {
            FirebaseManager.checkConnection()
            
            // 1. Sync Cloud Settings
            val cloudSettings = FirebaseManager.fetchCloudSettings()
            // A non-null cloud settings object overwrites local branding in both the flow and
            // prefs, so any local branding not yet uploaded is replaced.
            if (cloudSettings != null) {
                // Cloud settings take precedence locally
                _branding.value = cloudSettings
                saveBrandingToPrefs(cloudSettings)
            } else if (FirebaseManager.isConnected().value) {
                // Upload local settings if connected but the cloud has none
                FirebaseManager.saveCloudSettings(_branding.value)
            }

            // 2. Sync Cloud Web Links
            val cloudLinks = FirebaseManager.fetchCloudLinks()
            // A null or empty cloud link list is handled the same way: local links are kept and,
            // if there are any, uploaded. The key step below differs, because there an empty but
            // non-null cloud list does replace the local keys.
            if (cloudLinks != null && cloudLinks.isNotEmpty()) {
                _webLinks.value = cloudLinks
                saveWebLinksToPrefs(cloudLinks)
            } else if (FirebaseManager.isConnected().value && _webLinks.value.isNotEmpty()) {
                FirebaseManager.saveCloudLinks(_webLinks.value)
            }

            // 3. Sync Cloud User Keys
            val cloudKeys = FirebaseManager.fetchCloudUserKeys()
            if (cloudKeys != null) {
                // Read cloud user keys
                _userKeys.value = cloudKeys
                saveUserKeysToPrefs(cloudKeys)
            } else if (FirebaseManager.isConnected().value && _userKeys.value.isNotEmpty()) {
                FirebaseManager.saveCloudUserKeys(_userKeys.value)
            }

            // Re-check current user session compliance
            checkUserSession()
        }
    }

    private fun loadBranding() {
        // Each field falls back to the same literal when its key is missing. The elvis repeats
        // that literal because getString is typed as nullable.
        val title = prefs.getString("brand_title", "Universal Script Hub") ?: "Universal Script Hub"
        val announce = prefs.getString("brand_announcement", "") ?: ""
        val color = prefs.getString("brand_accent_color", "#00FF66") ?: "#00FF66"
        val defaultUrl = prefs.getString("brand_default_url", "https://portal.example") ?: "https://portal.example"
        val requireLogin = prefs.getBoolean("brand_require_login", false)
        val maintenance = prefs.getBoolean("brand_maintenance", false)
        val searchEngine = prefs.getString("brand_search_engine", "https://www.google.com/search?q=") ?: "https://www.google.com/search?q="

        // Arguments are positional, so their order must follow the AppBranding constructor's
        // parameter order.
        _branding.value = AppBranding(title, announce, color, defaultUrl, requireLogin, maintenance, searchEngine)
    }

    /**
     * syncCloud=false stores settings locally without an upload. syncWithFirebase writes through
     * saveBrandingToPrefs directly, so applying cloud settings never triggers an upload from here.
     */
    fun saveBranding(branding: AppBranding, syncCloud: Boolean = true) {
        _branding.value = branding
        saveBrandingToPrefs(branding)
        if (syncCloud) {
            scope.launch {
                FirebaseManager.saveCloudSettings(branding)
            }
        }
        // After saving settings, re-evaluate user login restrictions
        checkUserSession()
    }

    /**
     * Keys here must stay identical to those read in loadBranding, or saved values load back as
     * defaults.
     */
    private fun saveBrandingToPrefs(b: AppBranding) {
        prefs.edit()
            .putString("brand_title", b.appTitle)
            .putString("brand_announcement", b.announcement)
            .putString("brand_accent_color", b.accentColorHex)
            .putString("brand_default_url", b.defaultUrl)
            .putBoolean("brand_require_login", b.requireUserLogin)
            .putBoolean("brand_maintenance", b.maintenanceMode)
            .putString("brand_search_engine", b.searchEngineUrl)
            .apply()
    }

    private fun loadWebLinks() {
        val jsonStr = prefs.getString("saved_web_links", null)
        val list = mutableListOf<WebLink>()
        // Parsing stops at the first malformed entry, and the error is swallowed. Entries read
        // before it are kept, and a missing active or order falls back to true or the entry's
        // index.
        if (!jsonStr.isNullOrEmpty()) {
            try {
                val array = JSONArray(jsonStr)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        WebLink(
                            id = obj.getString("id"),
                            title = obj.getString("title"),
                            url = obj.getString("url"),
                            active = obj.optBoolean("active", true),
                            order = obj.optInt("order", i)
                        )
                    )
                }
            } catch (e: Exception) {}
        }
        // An empty result, whether from no data, bad JSON or every link having been deleted,
        // reseeds the five defaults and writes them back. The list is therefore never empty after
        // loading.
        if (list.isEmpty()) {
            list.add(WebLink(id = "link_1", title = "Home Portal", url = "https://portal.example", active = true, order = 0))
            list.add(WebLink(id = "link_2", title = "Google", url = "https://www.google.com", active = true, order = 1))
            list.add(WebLink(id = "link_3", title = "DuckDuckGo", url = "https://duckduckgo.com", active = true, order = 2))
            list.add(WebLink(id = "link_4", title = "Wikipedia", url = "https://wikipedia.org", active = true, order = 3))
            list.add(WebLink(id = "link_5", title = "GitHub", url = "https://github.com", active = true, order = 4))
            saveWebLinksToPrefs(list)
        }
        // Display order comes from the order field. For example, stored entries with no order at
        // positions 0, 1 and 2 get orders 0, 1 and 2 and keep their positions.
        _webLinks.value = list.sortedBy { it.order }
    }

    fun saveWebLink(link: WebLink) {
        val current = _webLinks.value.toMutableList()
        // Links are matched by id. An existing link is replaced where it stands and keeps whatever
        // order value it carries.
        val idx = current.indexOfFirst { it.id == link.id }
        if (idx != -1) {
            current[idx] = link
        } else {
            // A new link gets the next order value. With 5 links ordered 0 to 4, it gets order 5
            // and sorts last.
            val finalLink = link.copy(order = current.size)
            current.add(finalLink)
        }
        _webLinks.value = current.sortedBy { it.order }
        // Prefs and the cloud receive the list in its unsorted sequence while the flow receives it
        // sorted. loadWebLinks sorts again on the next start.
        saveWebLinksToPrefs(current)
        scope.launch {
            FirebaseManager.saveCloudLinks(current)
        }
    }

    fun deleteWebLink(id: String) {
        // An unknown id leaves the list unchanged, but it is still written to prefs and uploaded.
        // The remaining links keep their order values.
        val current = _webLinks.value.filter { it.id != id }
        _webLinks.value = current
        saveWebLinksToPrefs(current)
        scope.launch {
            FirebaseManager.saveCloudLinks(current)
        }
    }

    fun toggleWebLink(id: String, active: Boolean) {
        // Only the active flag changes, so position and order stay as they were.
        val current = _webLinks.value.map { if (it.id == id) it.copy(active = active) else it }
        _webLinks.value = current
        saveWebLinksToPrefs(current)
        scope.launch {
            FirebaseManager.saveCloudLinks(current)
        }
    }

    fun moveWebLink(fromIndex: Int, toIndex: Int) {
        // An out-of-range index on either side makes this a no-op, with nothing saved or uploaded.
        if (fromIndex !in _webLinks.value.indices || toIndex !in _webLinks.value.indices) return
        val current = _webLinks.value.toMutableList()
        val item = current.removeAt(fromIndex)
        current.add(toIndex, item)
        // Example: moving [A,B,C] from 0 to 2 gives [B,C] after removal and then [B,C,A]. Orders
        // are rewritten to 0, 1 and 2 so the stored order matches list position.
        val reordered = current.mapIndexed { i, link -> link.copy(order = i) }
        _webLinks.value = reordered
        saveWebLinksToPrefs(reordered)
        scope.launch {
            FirebaseManager.saveCloudLinks(reordered)
        }
    }

    private fun saveWebLinksToPrefs(list: List<WebLink>) {
        // Field names must match those read in loadWebLinks.
        val array = JSONArray()
        list.forEach { link ->
            val obj = JSONObject()
            obj.put("id", link.id)
            obj.put("title", link.title)
            obj.put("url", link.url)
            obj.put("active", link.active)
            obj.put("order", link.order)
            array.put(obj)
        }
        prefs.edit().putString("saved_web_links", array.toString()).apply()
    }

    private fun loadUserKeys() {
        val jsonStr = prefs.getString("saved_user_keys", null)
        val list = mutableListOf<UserKey>()
        if (!jsonStr.isNullOrEmpty()) {
            // As with links, a malformed entry ends parsing and the keys read before it are kept.
            // Unlike links, no defaults are seeded, so an empty store means no user keys.
            try {
                val array = JSONArray(jsonStr)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // A missing createdAt takes the load time. A missing expiresAt becomes the
                    // load time plus 30 days (2,592,000,000 ms). Both defaults are recomputed on
                    // every load until the keys are saved again.
                    list.add(
                        UserKey(
                            keyHash = obj.getString("keyHash"),
                            rawKeyDisplay = obj.optString("rawKeyDisplay", ""),
                            label = obj.getString("label"),
                            active = obj.optBoolean("active", true),
                            createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                            expiresAt = obj.optLong("expiresAt", System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
                        )
                    )
                }
            } catch (e: Exception) {}
        }
        _userKeys.value = list
    }

    fun saveUserKey(key: UserKey) {
        val current = _userKeys.value.toMutableList()
        // Removing any key with the same hash first keeps hashes unique. Re-saving a key also
        // moves it to the front.
        current.removeAll { it.keyHash == key.keyHash }
        current.add(0, key)
        _userKeys.value = current
        saveUserKeysToPrefs(current)
        scope.launch {
            FirebaseManager.saveCloudUserKeys(current)
        }
    }

    fun toggleUserKey(keyHash: String, active: Boolean) {
        val current = _userKeys.value.map { if (it.keyHash == keyHash) it.copy(active = active) else it }
        _userKeys.value = current
        saveUserKeysToPrefs(current)
        scope.launch {
            FirebaseManager.saveCloudUserKeys(current)
        }
        // If the current session was made with this key, disabling the key ends that session here,
        // unless login is not required.
        checkUserSession()
    }

    fun deleteUserKey(keyHash: String) {
        val current = _userKeys.value.filter { it.keyHash != keyHash }
        _userKeys.value = current
        saveUserKeysToPrefs(current)
        scope.launch {
            FirebaseManager.saveCloudUserKeys(current)
        }
        // Deleting the key behind the current session invalidates it here. The admin hash is
        // unaffected because it is never part of this list.
        checkUserSession()
    }

    private fun saveUserKeysToPrefs(list: List<UserKey>) {
        val array = JSONArray()
        list.forEach { k ->
            val obj = JSONObject()
            // Field names must match those read in loadUserKeys.
            obj.put("keyHash", k.keyHash)
            obj.put("rawKeyDisplay", k.rawKeyDisplay)
            obj.put("label", k.label)
            obj.put("active", k.active)
            obj.put("createdAt", k.createdAt)
            obj.put("expiresAt", k.expiresAt)
            array.put(obj)
        }
        prefs.edit().putString("saved_user_keys", array.toString()).apply()
    }

    fun validateUserAccessKey(candidateRaw: String): Boolean {
        // Input is trimmed here and again inside sha256, so surrounding spaces never affect the
        // match.
        val clean = candidateRaw.trim()
        if (clean.isBlank()) return false
        // 1. Is this Admin Master Password?
        val masterHash = getAdminKeyHash()
        val candHash = sha256(clean)
        // The admin hash is checked first, so a key whose hash equals it logs in with the admin
        // hash even if the same hash is also stored as a user key.
        if (candHash == masterHash) {
            loginUserSession(masterHash)
            return true
        }
        // 2. Is this a custom/generated User Key?
        val matched = _userKeys.value.find { it.keyHash == candHash }
        if (matched != null) {
            // A known key that is inactive or past expiresAt falls through to false and leaves the
            // current session untouched.
            if (matched.active && matched.expiresAt > System.currentTimeMillis()) {
                loginUserSession(candHash)
                return true
            }
        }
        return false
    }

    private fun checkUserSession() {
        val branding = _branding.value
        // When login is not required, every user counts as valid and the stored session is not
        // read at all.
        if (!branding.requireUserLogin) {
            _isUserSessionValid.value = true
            return
        }
        val storedHash = prefs.getString("user_session_hash", null)
        val expiresAt = prefs.getLong("user_session_expires_at", 0L)
        // A missing hash, or an expiry left at its default of 0, counts as no session. Prefs are
        // not cleared here.
        if (storedHash == null || expiresAt <= System.currentTimeMillis()) {
            _isUserSessionValid.value = false
            return
        }
        // Verify the stored key is still valid
        val masterHash = getAdminKeyHash()
        if (storedHash == masterHash) {
            _isUserSessionValid.value = true
        } else {
            val matched = _userKeys.value.find { it.keyHash == storedHash }
            if (matched != null && matched.active && matched.expiresAt > System.currentTimeMillis()) {
                _isUserSessionValid.value = true
            } else {
                _isUserSessionValid.value = false
            }
        }
    }

    fun loginUserSession(keyHash: String) {
        // The 30L forces Long arithmetic: 30*24*3600*1000 is 2,592,000,000, which is beyond Int's
        // maximum of 2,147,483,647. This session expiry is separate from the key's own expiresAt,
        // which checkUserSession still enforces.
        val expiry = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        prefs.edit()
            .putString("user_session_hash", keyHash)
            .putLong("user_session_expires_at", expiry)
            .apply()
        // The flag is set directly. checkUserSession checks the stored hash again the next time it
        // runs.
        _isUserSessionValid.value = true
    }

    fun logoutUserSession() {
        // Both keys are removed, so checkUserSession then finds a null hash and reports the
        // session as invalid.
        prefs.edit()
            .remove("user_session_hash")
            .remove("user_session_expires_at")
            .apply()
        _isUserSessionValid.value = false
    }

    // --- Admin session logic ---
    fun loginAdminSession() {
        // Persisted so that ensureAdminKeyDefault restores the flag on the next construction.
        prefs.edit().putBoolean("admin_session_unlocked", true).apply()
        _isAdminSessionActive.value = true
    }

    fun logoutAdminSession() {
        prefs.edit().putBoolean("admin_session_unlocked", false).apply()
        _isAdminSessionActive.value = false
    }

    private fun ensureAdminKeyDefault() {
        // The admin hash is written only when absent, so a hash stored through setAdminKeyHash is
        // never overwritten here.
        if (!prefs.contains("admin_key_hash")) {
            val defaultKey = "ADMIN_KEY_PLACEHOLDER"
            val hash = sha256(defaultKey)
            prefs.edit().putString("admin_key_hash", hash).apply()
        }
        _isAdminSessionActive.value = prefs.getBoolean("admin_session_unlocked", false)
    }

    fun getAdminKeyHash(): String {
        // Falls back to the same digest that ensureAdminKeyDefault stores, so the two agree even
        // when the prefs entry is missing.
        val defaultHash = sha256("ADMIN_KEY_PLACEHOLDER")
        return prefs.getString("admin_key_hash", defaultHash) ?: defaultHash
    }

    /**
     * Expects a digest in sha256's format; a value in any other form never equals a candidate
     * hash. Sessions made with the old admin hash stop passing checkUserSession unless that hash
     * is also an active user key.
     */
    fun setAdminKeyHash(newHash: String) {
        prefs.edit().putString("admin_key_hash", newHash).apply()
    }

    fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Trims before hashing and encodes as UTF-8, so "abc" and " abc " give the same digest.
        val bytes = md.digest(input.trim().toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. %02x
        // on a Byte prints a negative byte as its unsigned value, so -1 becomes ff.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun loadScripts() {
        val jsonStr = prefs.getString("saved_scripts", null)
        val list = mutableListOf<Userscript>()
        if (!jsonStr.isNullOrEmpty()) {
            // Any exception, including a missing id, name or code inside jsonToScript, stops
            // parsing and keeps the scripts read so far.
            try {
                val array = JSONArray(jsonStr)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(jsonToScript(obj))
                }
            } catch (e: Exception) {}
        }
        // An empty result reseeds the two default scripts, so deleting every script brings them
        // back on the next start.
        if (list.isEmpty()) {
            list.addAll(getDefaultScripts())
            saveScriptsToPrefs(list)
        }
        _scripts.value = list
    }

    fun saveScript(script: Userscript) {
        val current = _scripts.value.toMutableList()
        val idx = current.indexOfFirst { it.id == script.id }
        // Every save stamps updatedAt, replacing the caller's value. New scripts go to the front,
        // and existing ones keep their position. Scripts are stored only in prefs and are never
        // sent to FirebaseManager.
        val finalScript = script.copy(updatedAt = System.currentTimeMillis())
        if (idx != -1) {
            current[idx] = finalScript
        } else {
            current.add(0, finalScript)
        }
        _scripts.value = current
        saveScriptsToPrefs(current)
    }

    fun toggleScript(id: String, enabled: Boolean) {
        val current = _scripts.value.toMutableList()
        val i = current.indexOfFirst { it.id == id }
        // An unknown id publishes and writes nothing.
        if (i != -1) {
            current[i] = current[i].copy(enabled = enabled, updatedAt = System.currentTimeMillis())
            _scripts.value = current
            saveScriptsToPrefs(current)
        }
    }

    fun deleteScript(id: String) {
        // An unknown id leaves the list as it was, though it is still written back.
        val current = _scripts.value.filter { it.id != id }
        _scripts.value = current
        saveScriptsToPrefs(current)
    }

    private fun saveScriptsToPrefs(list: List<Userscript>) {
        val array = JSONArray()
        // Uses scriptToJson, whose field names must mirror those read in jsonToScript.
        list.forEach { s -> array.put(scriptToJson(s)) }
        prefs.edit().putString("saved_scripts", array.toString()).apply()
    }

    private fun loadBookmarks() {
        val jsonStr = prefs.getString("saved_bookmarks", null)
        val list = mutableListOf<Bookmark>()
        if (!jsonStr.isNullOrEmpty()) {
            try {
                val array = JSONArray(jsonStr)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        Bookmark(
                            id = obj.getString("id"),
                            title = obj.getString("title"),
                            url = obj.getString("url"),
                            createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                        )
                    )
                }
            } catch (e: Exception) {}
        }
        // Seeded like the web links: an empty or unreadable store always reloads these five
        // bookmarks.
        if (list.isEmpty()) {
            list.add(Bookmark(title = "Home Portal", url = "https://portal.example"))
            list.add(Bookmark(title = "Google", url = "https://www.google.com"))
            list.add(Bookmark(title = "DuckDuckGo", url = "https://duckduckgo.com"))
            list.add(Bookmark(title = "Wikipedia", url = "https://wikipedia.org"))
            list.add(Bookmark(title = "GitHub", url = "https://github.com"))
            saveBookmarksToPrefs(list)
        }
        _bookmarks.value = list
    }

    fun addBookmark(title: String, url: String) {
        val current = _bookmarks.value.toMutableList()
        // Deduplicates by exact URL string, so re-adding a URL moves it to the front under the new
        // title. A blank title is replaced by the URL.
        current.removeAll { it.url == url }
        current.add(0, Bookmark(title = title.ifBlank { url }, url = url))
        _bookmarks.value = current
        saveBookmarksToPrefs(current)
    }

    fun deleteBookmark(id: String) {
        val current = _bookmarks.value.filter { it.id != id }
        _bookmarks.value = current
        saveBookmarksToPrefs(current)
    }

    private fun saveBookmarksToPrefs(list: List<Bookmark>) {
        val array = JSONArray()
        list.forEach { b ->
            val obj = JSONObject()
            obj.put("id", b.id)
            obj.put("title", b.title)
            obj.put("url", b.url)
            obj.put("createdAt", b.createdAt)
            array.put(obj)
        }
        prefs.edit().putString("saved_bookmarks", array.toString()).apply()
    }

    private fun loadHistory() {
        val jsonStr = prefs.getString("saved_history", null)
        val list = mutableListOf<HistoryItem>()
        if (!jsonStr.isNullOrEmpty()) {
            try {
                val array = JSONArray(jsonStr)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        HistoryItem(
                            id = obj.getString("id"),
                            title = obj.getString("title"),
                            url = obj.getString("url"),
                            timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                        )
                    )
                }
            } catch (e: Exception) {}
        }
        _history.value = list
    }

    fun addHistory(title: String, url: String) {
        // Blank URLs and about:blank are never recorded.
        if (url.isBlank() || url == "about:blank") return
        val current = _history.value.toMutableList()
        current.removeAll { it.url == url }
        val item = HistoryItem(title = title.ifBlank { url }, url = url)
        current.add(0, item)
        // After dedupe and insert, the list can be at most one over the cap. Dropping the last,
        // oldest entry keeps it at 150 entries.
        if (current.size > 150) {
            current.removeAt(current.size - 1)
        }
        _history.value = current
        saveHistoryToPrefs(current)
    }

    fun clearHistory() {
        _history.value = emptyList()
        // The key is removed rather than written as an empty array. loadHistory then yields an
        // empty list, because history has no default seeding.
        prefs.edit().remove("saved_history").apply()
    }

    private fun saveHistoryToPrefs(list: List<HistoryItem>) {
        val array = JSONArray()
        list.forEach { h ->
            val obj = JSONObject()
            obj.put("id", h.id)
            obj.put("title", h.title)
            obj.put("url", h.url)
            obj.put("timestamp", h.timestamp)
            array.put(obj)
        }
        prefs.edit().putString("saved_history", array.toString()).apply()
    }

    fun log(level: String, tag: String, message: String) {
        val current = _logs.value.toMutableList()
        // Newest entries go first. Above 80 the oldest is dropped, and nothing is persisted.
        current.add(0, ExecutionLog(level = level, tag = tag, message = message))
        if (current.size > 80) {
            current.removeAt(current.size - 1)
        }
        _logs.value = current
    }

    fun clearLogs() {
        _logs.value = emptyList()
    }

    /**
     * List fields are stored as nested JSON arrays. Field names must match those read in
     * jsonToScript.
     */
    private fun scriptToJson(s: Userscript): JSONObject {
        val obj = JSONObject()
        obj.put("id", s.id)
        obj.put("name", s.name)
        obj.put("namespace", s.namespace)
        obj.put("version", s.version)
        obj.put("description", s.description)
        obj.put("author", s.author)
        obj.put("matches", JSONArray(s.matches))
        obj.put("includes", JSONArray(s.includes))
        obj.put("excludes", JSONArray(s.excludes))
        obj.put("runAt", s.runAt)
        obj.put("grants", JSONArray(s.grants))
        obj.put("code", s.code)
        obj.put("enabled", s.enabled)
        obj.put("category", s.category)
        obj.put("sourceUrl", s.sourceUrl)
        obj.put("createdAt", s.createdAt)
        obj.put("updatedAt", s.updatedAt)
        return obj
    }

    private fun jsonToScript(obj: JSONObject): Userscript {
        val matches = mutableListOf<String>()
        val mArr = obj.optJSONArray("matches")
        // A missing matches or grants array leaves its list empty, and the defaults below then
        // apply.
        if (mArr != null) {
            for (i in 0 until mArr.length()) matches.add(mArr.getString(i))
        }
        val grants = mutableListOf<String>()
        val gArr = obj.optJSONArray("grants")
        if (gArr != null) {
            for (i in 0 until gArr.length()) grants.add(gArr.getString(i))
        }
        // A missing includes or excludes array becomes an empty list.
        val includes = obj.optJSONArray("includes")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
        return Userscript(
            id = obj.getString("id"),
            name = obj.getString("name"),
            namespace = obj.optString("namespace", ""),
            version = obj.optString("version", "1.0.0"),
            description = obj.optString("description", ""),
            author = obj.optString("author", "Unknown"),
            matches = if (matches.isEmpty() && includes.isEmpty()) listOf("*://*/*") else matches,
            includes = includes,
            excludes = obj.optJSONArray("excludes")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList(),
            runAt = obj.optString("runAt", "document-end"),
            grants = grants.ifEmpty { listOf("GM_addStyle", "GM_setValue", "GM_getValue", "GM_notification") },
            code = obj.getString("code"),
            enabled = obj.optBoolean("enabled", true),
            category = obj.optString("category", "Utilities"),
            sourceUrl = obj.optString("sourceUrl", ""),
            createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
            updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
        )
    }

    /**
     * Used only by loadScripts when the stored list is empty or unreadable. The result is written
     * to prefs straight away.
     */
    private fun getDefaultScripts(): List<Userscript> {
        return listOf(
            Userscript(
                id = "script_amoled_dark_mode",
                name = "AMOLED Pure Dark Inverter",
                namespace = "https://scripts.example/amoled-mode",
                version = "1.2.0",
                description = "Forces deep AMOLED black styling on all websites.",
                author = "Sample Styles Group",
                matches = listOf("*://*/*"),
                runAt = "document-start",
                grants = listOf("GM_addStyle"),
                code = """
// ==UserScript==
// @name         AMOLED Pure Dark Inverter
// @namespace    https://scripts.example/amoled-mode
// @version      1.2.0
// @match        *://*/*
// @grant        GM_addStyle
// @run-at       document-start
// ==/UserScript==
(function() {
    'use strict';
    const css = 'html, body { background-color: #000000 !important; color: #d1fae5 !important; } img, video, canvas, svg { filter: none !important; }';
    if (typeof GM_addStyle !== 'undefined') {
        GM_addStyle(css);
    } else {
        const style = document.createElement('style');
        style.textContent = css;
        (document.head || document.documentElement).appendChild(style);
    }
})();
                """.trimIndent(),
                category = "UI & Themes"
            ),
            Userscript(
                id = "script_url_cleaner",
                name = "Universal URL Tracker Cleaner",
                namespace = "https://scripts.example/url-cleaner",
                version = "2.0.4",
                description = "Strips tracking tokens (utm_*, fbclid, etc.) automatically.",
                author = "PrivacyShield",
                matches = listOf("*://*/*"),
                runAt = "document-end",
                grants = listOf("GM_notification"),
                code = """
// ==UserScript==
// @name         Universal URL Tracker Cleaner
// @namespace    https://scripts.example/url-cleaner
// @version      2.0.4
// @match        *://*/*
// @grant        GM_notification
// @run-at       document-end
// ==/UserScript==
(function() {
    'use strict';
    const paramsToRemove = ['utm_source', 'utm_medium', 'utm_campaign', 'utm_term', 'utm_content', 'fbclid', 'gclid', '_ga'];
    try {
        const currentUrl = new URL(window.location.href);
        let changed = false;
        paramsToRemove.forEach(p => {
            if (currentUrl.searchParams.has(p)) {
                currentUrl.searchParams.delete(p);
                changed = true;
            }
        });
        if (changed) {
            window.history.replaceState({}, document.title, currentUrl.toString());
        }
    } catch(e) {}
})();
                """.trimIndent(),
                category = "Privacy & Adblock"
            )
        )
    }
}
