/*
 * Robolectric tests of ScriptRepository. Most tests build a second repository on the same
 * application to check what survives a restart. They cover scripts, bookmarks, history, web links,
 * access keys and sessions, branding, and the log. Expected counts follow from a fresh
 * repository's defaults: two scripts, five bookmarks and five web links.
 */
package com.example.data

import com.example.engine.UserscriptParser
import com.example.model.AppBranding
import com.example.model.UserKey
import com.example.model.Userscript
import com.example.model.WebLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScriptRepositoryTest {
    private fun newRepository() = ScriptRepository(RuntimeEnvironment.getApplication())

    @Test
    fun storedScriptKeepsItsIncludesAndExcludes() {
        val code = """
            // ==UserScript==
            // @name  Mail helper
            // @include https://mail.example/*
            // @exclude https://mail.example/settings*
            // ==/UserScript==
        """.trimIndent()
        // The script is read back through a second repository, so includes and excludes must be
        // stored, not only held in memory.
        newRepository().saveScript(UserscriptParser.parse(code).script!!)

        val stored = newRepository().scripts.value.first { it.name == "Mail helper" }
        assertEquals(listOf("https://mail.example/*"), stored.includes)
        assertEquals(listOf("https://mail.example/settings*"), stored.excludes)
        // inbox matches by the include pattern. settings/x matches the include too, but the
        // exclude pattern wins. The news host matches no pattern.
        assertTrue(UserscriptParser.matchesUrl("https://mail.example/inbox", stored.matches, stored.includes, stored.excludes))
        assertFalse(UserscriptParser.matchesUrl("https://mail.example/settings/x", stored.matches, stored.includes, stored.excludes))
        assertFalse(UserscriptParser.matchesUrl("https://news.example/daily", stored.matches, stored.includes, stored.excludes))
    }

    @Test
    fun scriptsAreSavedToggledAndDeletedAcrossRestarts() {
        val repository = newRepository()
        val defaults = repository.scripts.value
        // A new id goes to the front, an existing id is replaced in place, and deleting an unknown
        // id changes nothing. That gives New, then the first default, then Renamed.
        repository.saveScript(Userscript(id = "new", name = "New", code = "1"))
        repository.saveScript(defaults[1].copy(name = "Renamed"))
        repository.toggleScript(defaults[0].id, false)
        repository.deleteScript("missing")
        val stored = newRepository().scripts.value
        assertEquals(listOf("New", defaults[0].name, "Renamed"), stored.map { it.name })
        // stored[1] is defaults[0], which the toggle disabled.
        assertFalse(stored[1].enabled)
        repository.deleteScript("new")
        assertEquals(2, newRepository().scripts.value.size)
    }

    @Test
    fun bookmarksAreUniqueByUrlAcrossRestarts() {
        val repository = newRepository()
        assertEquals(5, repository.bookmarks.value.size)
        // Newest bookmarks come first. A blank title falls back to the URL, so blank.example leads
        // with its URL as its title.
        repository.addBookmark("Wiki", "https://wikipedia.org")
        repository.addBookmark("", "https://blank.example")
        val stored = newRepository().bookmarks.value
        assertEquals(listOf("https://blank.example", "https://blank.example", "Wiki"), listOf(stored[0].url, stored[0].title, stored[1].title))
        assertEquals(6, stored.size)
        repository.deleteBookmark(stored[0].id)
        assertEquals(5, newRepository().bookmarks.value.size)
    }

    @Test
    fun historySkipsBlankPagesKeepsUrlsUniqueAndHolds150() {
        val repository = newRepository()
        // about:blank and blank URLs are not recorded.
        repository.addHistory("Blank", "about:blank")
        repository.addHistory("Nothing", " ")
        assertEquals(emptyList<Any>(), repository.history.value)
        // 151 pages overflow the cap of 150, so the oldest, p0, is dropped. Revisiting p5 moves it
        // to the front under its new title instead of adding a second entry, which leaves p1 as
        // the oldest.
        repeat(151) { repository.addHistory("Page $it", "https://p$it.example/") }
        repository.addHistory("Again", "https://p5.example/")
        val stored = newRepository().history.value
        assertEquals(150, stored.size)
        assertEquals("Again", stored.first().title)
        assertEquals(1, stored.count { it.url == "https://p5.example/" })
        assertEquals("https://p1.example/", stored.last().url)
        repository.clearHistory()
        assertEquals(emptyList<Any>(), newRepository().history.value)
    }

    @Test
    fun webLinksKeepTheirOrderAcrossRestarts() {
        val repository = newRepository()
        // The given order 99 is replaced by 5, the link's place after the five default links.
        repository.saveWebLink(WebLink(title = "Docs", url = "https://docs.example", order = 99))
        assertEquals(5, repository.webLinks.value.last().order)
        // Moves are by index. Docs goes from 5 to the front. Moving index 0 to 6, past the end of
        // six links, leaves Docs in the lead.
        repository.moveWebLink(5, 0)
        repository.moveWebLink(0, 6)
        repository.toggleWebLink("link_2", false)
        repository.deleteWebLink("link_3")
        val stored = newRepository().webLinks.value
        assertEquals(listOf("Docs", "Home Portal", "Google", "Wikipedia", "GitHub"), stored.map { it.title })
        // stored[2] is the link with id link_2, which is now inactive.
        assertFalse(stored[2].active)
    }

    @Test
    fun accessKeysOpenSessionsOnlyWhileActiveAndUnexpired() {
        val repository = newRepository()
        // syncCloud = false keeps this branding local. With login required and no key entered,
        // there is no session yet.
        repository.saveBranding(AppBranding(requireUserLogin = true), syncCloud = false)
        assertFalse(repository.isUserSessionValid.value)
        repository.saveUserKey(UserKey(keyHash = repository.sha256("good"), label = "good"))
        repository.saveUserKey(UserKey(keyHash = repository.sha256("old"), label = "old", expiresAt = System.currentTimeMillis() - 1))
        repository.saveUserKey(UserKey(keyHash = repository.sha256("off"), label = "off", active = false))
        // Expired, inactive and blank keys all fail. The good key passes despite its spaces,
        // because it is trimmed before hashing, and the session survives a restart.
        assertFalse(repository.validateUserAccessKey("old"))
        assertFalse(repository.validateUserAccessKey("off"))
        assertFalse(repository.validateUserAccessKey("   "))
        assertTrue(repository.validateUserAccessKey(" good "))
        assertTrue(newRepository().isUserSessionValid.value)

        // Disabling the key behind the session ends the session at once. The admin key still opens
        // a new one.
        repository.toggleUserKey(repository.sha256("good"), false)
        assertFalse(repository.isUserSessionValid.value)
        assertTrue(repository.validateUserAccessKey("ADMIN_KEY_PLACEHOLDER"))
        repository.logoutUserSession()
        assertFalse(newRepository().isUserSessionValid.value)
        // Keys are listed newest first, the reverse of the order they were saved.
        assertEquals(listOf("off", "old", "good"), newRepository().userKeys.value.map { it.label })
    }

    @Test
    fun brandingAndAdminSessionSurviveARestart() {
        val repository = newRepository()
        repository.saveBranding(AppBranding(appTitle = "Portal", searchEngineUrl = "https://search.example/?q="), syncCloud = false)
        // The admin session must persist just as branding does.
        repository.loginAdminSession()
        val restarted = newRepository()
        assertEquals("Portal", restarted.branding.value.appTitle)
        assertEquals("https://search.example/?q=", restarted.branding.value.searchEngineUrl)
        assertTrue(restarted.isAdminSessionActive.value)
    }

    @Test
    fun logIsNewestFirstCappedAndKeptInMemoryOnly() {
        val repository = newRepository()
        // 81 entries overflow the cap of 80 and drop message 0, with the newest first. A new
        // repository starts with an empty log.
        repeat(81) { repository.log("info", "TEST", "message $it") }
        assertEquals(80, repository.logs.value.size)
        assertEquals("message 80", repository.logs.value.first().message)
        assertEquals(emptyList<Any>(), newRepository().logs.value)
        repository.clearLogs()
        assertEquals(emptyList<Any>(), repository.logs.value)
    }
}
