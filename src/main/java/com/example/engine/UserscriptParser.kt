/*
 * Turns raw userscript text into a Userscript record and decides which URLs a script applies to.
 * parse rejects empty text and HTML pages, seeds defaults from the source URL and lets tags from
 * the first ==UserScript== block override them. It then adds fallback match patterns, normalizes
 * run-at and picks a category. matchesUrl turns the match, include and exclude patterns into
 * anchored regexes through wildcardRegex, and checks excludes first. generateChromeBookmarklet
 * works on its own: it strips comments and line breaks and wraps the code in a javascript: URL.
 */
package com.example.engine

import com.example.model.Userscript
import java.net.URI
import java.util.regex.Pattern

object UserscriptParser {

    /**
     * isHtmlPage is true only for the HTML rejection, so callers can tell a wrong download apart
     * from empty text; script is set only when isValid is true.
     */
    data class ParseResult(val isValid: Boolean, val isHtmlPage: Boolean = false, val errorMessage: String? = null, val script: Userscript? = null)

    fun parse(rawCode: String, sourceUrl: String = ""): ParseResult {
        val trimmed = rawCode.trim()
        if (trimmed.isEmpty()) {
            return ParseResult(false, false, "Script content is empty")
        }

        /**
         * Also catches challenge or interstitial pages that a host may return in place of the
         * requested file.
         */
        val isHtml = trimmed.startsWith("<!DOCTYPE html", ignoreCase = true) ||
                     trimmed.startsWith("<html", ignoreCase = true) ||
                     (trimmed.contains("<head", ignoreCase = true) && trimmed.contains("<body", ignoreCase = true)) ||
                     trimmed.contains("Checking your browser before accessing", ignoreCase = true) ||
                     trimmed.contains("Cloudflare Ray ID", ignoreCase = true)

        if (isHtml) {
            return ParseResult(false, true, "Received an HTML webpage or redirect instead of JavaScript code. Verify the URL points to a raw script file.")
        }

        // Defaults derived from the source URL, overridden by header metadata
        var derivedName = "Custom Script"
        var derivedDomain = ""
        if (sourceUrl.isNotEmpty()) {
            try {
                val uri = URI(sourceUrl)
                derivedDomain = uri.host ?: ""
                // For ".../tools/foo.user.js", lastPart is "foo.user.js" and becomes "foo";
                // ".user.js" is removed first so that stripping ".js" alone doesn't leave
                // "foo.user".
                val lastPart = (uri.path ?: "").substringAfterLast('/')
                if (lastPart.isNotEmpty()) {
                    derivedName = lastPart.replace(".user.js", "", ignoreCase = true).replace(".js", "", ignoreCase = true)
                }
            } catch (e: Exception) {
                // A URL that URI rejects leaves derivedDomain empty, so only the name is derived,
                // from the raw text after the last slash.
                derivedName = sourceUrl.substringAfterLast('/')
            }
        }

        var name = derivedName
        var namespace = if (derivedDomain.isNotEmpty()) "https://$derivedDomain" else ""
        var version = "1.0.0"
        var description = if (derivedDomain.isNotEmpty()) "Imported script from $derivedDomain" else "Custom userscript"
        var author = "Unknown"
        val matches = mutableListOf<String>()
        val includes = mutableListOf<String>()
        val excludes = mutableListOf<String>()
        var runAt = "document-end"
        val grants = mutableListOf("GM_addStyle", "GM_setValue", "GM_getValue", "GM_notification")

        /**
         * Runs on the untrimmed text, and the lazy group stops at the first closing marker, so
         * only the first header block is read.
         */
        val headerRegex = Pattern.compile("\\/\\/\\s*==UserScript==([\\s\\S]*?)\\/\\/\\s*==/UserScript==", Pattern.CASE_INSENSITIVE)
        val matcher = headerRegex.matcher(rawCode)

        if (matcher.find()) {
            val headerContent = matcher.group(1) ?: ""
            headerContent.lines().forEach { line ->
                val clean = line.replace(Regex("^\\s*//\\s*"), "").trim()
                if (clean.startsWith("@")) {
                    val firstSpace = clean.indexOfAny(charArrayOf(' ', '\t'))
                    val key = if (firstSpace != -1) clean.substring(0, firstSpace).trim() else clean
                    val value = if (firstSpace != -1) clean.substring(firstSpace).trim() else ""

                    // Unknown tags are ignored. @namespace, @description and @author accept empty
                    // values, while the other tags keep their defaults when the value is empty.
                    when (key.lowercase()) {
                        "@name" -> if (value.isNotEmpty()) name = value
                        "@namespace" -> namespace = value
                        "@version" -> if (value.isNotEmpty()) version = value
                        "@description" -> description = value
                        "@author" -> author = value
                        "@match" -> if (value.isNotEmpty()) matches.add(value)
                        "@include" -> if (value.isNotEmpty()) includes.add(value)
                        "@exclude" -> if (value.isNotEmpty()) excludes.add(value)
                        "@run-at" -> if (value.isNotEmpty()) runAt = value.lowercase()
                        "@grant" -> if (value.isNotEmpty() && !grants.contains(value)) grants.add(value)
                    }
                }
            }
        }

        if (matches.isEmpty() && includes.isEmpty()) {
            if (derivedDomain.isNotEmpty()) {
                matches.add("*://*.$derivedDomain/*")
            }
            matches.add("*://*/*")
        }

        val validRunAt = listOf("document-start", "document-body", "document-end", "document-idle")
        if (runAt !in validRunAt) {
            runAt = "document-end"
        }

        // Determine category based on name & description
        val category = categorizeScript(name, description)

        /**
         * code keeps the untrimmed original text.
         */
        val userscript = Userscript(
            name = name,
            namespace = namespace,
            version = version,
            description = description,
            author = author,
            matches = matches,
            includes = includes,
            excludes = excludes,
            runAt = runAt,
            grants = grants,
            code = rawCode,
            category = category,
            sourceUrl = sourceUrl
        )

        return ParseResult(true, false, null, userscript)
    }

    /**
     * The first rule that hits wins, so "dark auto clicker" is "UI & Themes", not "Automation";
     * the checks are plain substring tests, so "robot" counts as "bot".
     */
    private fun categorizeScript(name: String, desc: String): String {
        val full = "$name $desc".lowercase()
        return when {
            full.contains("adblock") || full.contains("tracker") || full.contains("privacy") -> "Privacy & Adblock"
            full.contains("dark") || full.contains("theme") || full.contains("style") || full.contains("amoled") -> "UI & Themes"
            full.contains("aviator") || full.contains("game") || full.contains("predict") || full.contains("bot") -> "Game Helpers"
            full.contains("auto") || full.contains("clicker") || full.contains("macro") -> "Automation"
            else -> "Utilities"
        }
    }

    /**
     * A URL is rejected if any exclude pattern matches it or fails to compile, and these checks
     * run before any match or include is tried. With no match or include patterns the result is
     * false.
     */
    fun matchesUrl(url: String, matches: List<String>, includes: List<String>, excludes: List<String>): Boolean {
        if (url.isEmpty()) return false

        for (exc in excludes) {
            val excPattern = wildcardRegex(exc) ?: return false
            if (excPattern.matcher(url).find()) return false
        }

        for (m in matches) {
            if (testWildcard(m, url)) return true
        }

        for (inc in includes) {
            if (testWildcard(inc, url)) return true
        }

        return false
    }

    private fun testWildcard(pattern: String, url: String): Boolean {
        val p = wildcardRegex(pattern) ?: return false
        return p.matcher(url).find()
    }

    private fun wildcardRegex(pattern: String): Pattern? {
        // These catch-all forms skip escaping and match any string.
        if (pattern == "*" || pattern == "*://*/*" || pattern == "<all_urls>") return Pattern.compile("^.*$", Pattern.DOTALL)
        try {
            var regexStr = pattern
            val specialChars = "([.+?^=!:\${}()|\\[\\]/\\\\])"
            // Escapes regex metacharacters but leaves "*", so "*.a.com" becomes "*\.a\.com" before
            // each star turns into ".*".
            regexStr = regexStr.replace(Regex(specialChars), "\\\\$1")
            regexStr = regexStr.replace("*", ".*")
            regexStr = regexStr.replace(Regex("^(\\\\.\\*|https?|ftp):\\\\/\\\\/"), "(https?|ftp):\\/\\/")
            
            // Anchored at both ends, so the whole URL must match.
            return Pattern.compile("^$regexStr$", Pattern.CASE_INSENSITIVE)
        } catch (e: Exception) {
            return null
        }
    }

    fun generateChromeBookmarklet(code: String): String {
        var cleanCode = code.replace(Regex("/\\*[\\s\\S]*?\\*/|([^:]|^)//.*\$", RegexOption.MULTILINE), "$1")
        cleanCode = cleanCode.replace(Regex("\\r?\\n+"), " ").trim()
        // The try/catch logs any runtime error to the console and shows its message in an alert.
        return "javascript:(function(){try{$cleanCode}catch(e){console.error('[ScriptHub Error]',e);alert('Script Error: '+e.message);}})();"
    }
}
