package com.example.data

import com.example.engine.UserscriptParser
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
        newRepository().saveScript(UserscriptParser.parse(code).script!!)

        val stored = newRepository().scripts.value.first { it.name == "Mail helper" }
        assertEquals(listOf("https://mail.example/*"), stored.includes)
        assertEquals(listOf("https://mail.example/settings*"), stored.excludes)
        assertTrue(UserscriptParser.matchesUrl("https://mail.example/inbox", stored.matches, stored.includes, stored.excludes))
        assertFalse(UserscriptParser.matchesUrl("https://mail.example/settings/x", stored.matches, stored.includes, stored.excludes))
    }
}
