/*
 * Tests of FirebaseManager and of the repository's cloud sync, run against FirebaseStub, a local
 * server started fresh for each test. Its URL reaches the code through the system property
 * scripthub.firebase.url, which is set before each test and cleared after it. The paths read from
 * the stub, such as /scripthub_app/settings.json, show where settings, web links and user keys are
 * kept. Repository loading and uploading run on background threads, so the tests poll with
 * waitUntil.
 */
package com.example.data

import com.example.model.AppBranding
import com.example.model.UserKey
import com.example.model.WebLink
import com.example.waitUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FirebaseStub

@RunWith(RobolectricTestRunner::class)
class FirebaseManagerTest {
    private lateinit var stub: FirebaseStub

    @Before
    fun startStub() {
        stub = FirebaseStub.start(0)
        // Must be set before any repository or manager call so they talk to this stub.
        System.setProperty("scripthub.firebase.url", stub.url())
    }

    @After
    fun stopStub() {
        stub.stop()
        System.clearProperty("scripthub.firebase.url")
    }

    private fun newRepository() = ScriptRepository(RuntimeEnvironment.getApplication())

    @Test
    fun repositoryTakesTheCloudsSettingsLinksAndKeys() {
        // The cloud is seeded first, so the repository created next finds values there and adopts
        // them.
        runBlocking {
            FirebaseManager.saveCloudSettings(AppBranding(appTitle = "Cloud Title", requireUserLogin = true))
            FirebaseManager.saveCloudLinks(listOf(WebLink(id = "c1", title = "Cloud Link", url = "https://cloud.example")))
            FirebaseManager.saveCloudUserKeys(listOf(UserKey(keyHash = "abc", label = "cloud key")))
        }
        val repository = newRepository()
        // The cloud load finishes in the background, so the test waits for the keys before
        // checking the other values.
        waitUntil { repository.userKeys.value.map { it.label } == listOf("cloud key") }
        assertEquals("Cloud Title", repository.branding.value.appTitle)
        assertTrue(repository.branding.value.requireUserLogin)
        assertEquals(listOf("Cloud Link"), repository.webLinks.value.map { it.title })
        // The cloud's values are stored locally too.
        assertEquals("Cloud Title", newRepository().branding.value.appTitle)
    }

    @Test
    fun repositoryPushesItsOwnWhenTheCloudHasNoneAndEverySaveGoesUp() {
        // With an empty cloud, a new repository uploads its own defaults: the Universal Script Hub
        // title and a link list that includes Home Portal.
        val repository = newRepository()
        waitUntil { stub.get("/scripthub_app/web_links.json") != null }
        assertEquals("Universal Script Hub", JSONObject(stub.get("/scripthub_app/settings.json")!!).getString("appTitle"))
        assertTrue(stub.get("/scripthub_app/web_links.json")!!.contains("Home Portal"))

        // After that, each local save is pushed up as well, again asynchronously.
        repository.saveBranding(repository.branding.value.copy(appTitle = "Saved Title"))
        repository.saveUserKey(UserKey(keyHash = repository.sha256("k1"), label = "saved key"))
        waitUntil { stub.get("/scripthub_app/settings.json")!!.contains("Saved Title") }
        waitUntil { stub.get("/scripthub_app/user_keys.json")?.contains("saved key") == true }
    }

    @Test
    fun checkConnectionReportsTheServerAndItsAbsence() {
        // Against the live stub, the check reports a connection, write access, a non-negative read
        // latency and HTTP 200, and the shared isConnected flow turns true.
        val up = runBlocking { FirebaseManager.checkConnection() }
        assertTrue(up.isConnected)
        assertTrue(up.writePermission)
        assertTrue(up.readLatencyMs >= 0)
        assertEquals(200, up.httpCode)
        assertTrue(FirebaseManager.isConnected().value)

        // A stub started and stopped at once gives a URL that nothing answers, which exercises the
        // failure path.
        val closed = FirebaseStub.start(0)
        closed.stop()
        System.setProperty("scripthub.firebase.url", closed.url())
        val down = runBlocking { FirebaseManager.checkConnection() }
        assertFalse(down.isConnected)
        assertFalse(down.writePermission)
        assertNotNull(down.errorDetails)
        assertFalse(FirebaseManager.isConnected().value)
        // An unreachable cloud gives no settings, so the repository keeps its own.
        assertEquals(null, runBlocking { FirebaseManager.fetchCloudSettings() })
    }

    @Test
    fun rotatedMasterKeyVerifiesAndTheOldOneFails() {
        val repository = newRepository()
        runBlocking {
            // A fresh repository accepts this admin key. Rotating the key makes the new one work
            // and the old one fail.
            assertTrue(FirebaseManager.verifyAdminPassword("ADMIN_KEY_PLACEHOLDER", repository))
            FirebaseManager.rotateAdminKey("new-master", repository)
            assertTrue(FirebaseManager.verifyAdminPassword("new-master", repository))
            assertFalse(FirebaseManager.verifyAdminPassword("ADMIN_KEY_PLACEHOLDER", repository))
            // The cloud's hash wins over a local one.
            repository.setAdminKeyHash(repository.sha256("local-only"))
            assertTrue(FirebaseManager.verifyAdminPassword("new-master", repository))
            assertFalse(FirebaseManager.verifyAdminPassword("local-only", repository))
        }
    }
}
