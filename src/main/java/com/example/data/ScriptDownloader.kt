/*
 * Downloads a userscript on the IO dispatcher and turns it into a Userscript through
 * UserscriptParser, reporting every outcome as a Result instead of throwing. One shared client
 * serves all calls. The steps run in order: add a missing scheme, send a GET, reject a non-2xx
 * status or an empty body, parse, then reject an invalid result or a missing script.
 */
package com.example.data

import com.example.engine.UserscriptParser
import com.example.model.Userscript
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object ScriptDownloader {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    suspend fun downloadAndParse(url: String): Result<Userscript> = withContext(Dispatchers.IO) {
        try {
            val cleanUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
                "https://$url"
            } else url

            val request = Request.Builder()
                .url(cleanUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) ScriptHub/2.5")
                .header("Accept", "*/*")
                .build()

            // execute blocks the calling thread, which is why this work runs on Dispatchers.IO.
            val response = client.newCall(request).execute()
            // string() reads the whole body into memory, and a null body counts as empty.
            val body = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("HTTP ${response.code}: ${response.message}"))
            }

            if (body.isEmpty()) {
                return@withContext Result.failure(Exception("Remote file is empty"))
            }

            val parseResult = UserscriptParser.parse(body, cleanUrl)
            if (!parseResult.isValid) {
                return@withContext Result.failure(Exception(parseResult.errorMessage ?: "Invalid script content"))
            }
            val script = parseResult.script
                ?: return@withContext Result.failure(Exception("Failed to construct userscript"))
            Result.success(script)
        } catch (e: Exception) {
            // Any exception, including a malformed URL or a timeout, becomes a failure that keeps
            // only its message.
            Result.failure(Exception(e.message ?: "Failed to connect to script server"))
        }
    }
}
