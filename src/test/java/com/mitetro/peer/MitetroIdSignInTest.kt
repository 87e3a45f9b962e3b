/*
 * Signs in through MitetroId end to end against StandInServer and checks what the app does on
 * success and on refusal. Each attempt takes the same path: openMitetroId clicks AuthActivity's
 * button to get the browser intent, follow fetches that URL and returns the 302 Location, and
 * deliver hands that redirect to MitetroIdCallbackActivity. A success is judged by MainActivity
 * being started and PeerSessionStore holding a token. A refusal is judged by a new dialog, no
 * started activity and no token. Each test gets its own server and "peer.server" property, and
 * both are cleared in stop.
 */
package com.mitetro.peer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.AndroidKeyStoreStandIn
import standin.StandInServer

/** MitetroId sign-in: AuthActivity's button, the stand-in issuer, and MitetroIdCallbackActivity. */
@RunWith(RobolectricTestRunner::class)
class MitetroIdSignInTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own started server, which
     * stop closes.
     */
    private val server = StandInServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the store is first built inside a test, after point() has set the server property.
     */
    private val store by lazy { PeerSessionStore(app) }

    @Before fun point() {
        // Set before any activity is built, so everything the test drives sees this run's server
        // URL.
        System.setProperty("peer.server", server.url)
        AndroidKeyStoreStandIn.install()
    }

    @After fun stop() {
        // Cleared so that a later test class in the same JVM does not inherit the URL of a closed
        // server.
        System.clearProperty("peer.server")
        server.close()
    }

    @Test fun signsInThroughTheIssuerAndReachesTheSameAccountAgain() {
        // Signs in twice with the same email, keeping each pass's token and clearing the store so
        // that the second pass starts signed out.
        val tokens = (1..2).map {
            val browser = openMitetroId()
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertTrue(browser.dataString!!.startsWith(server.url + "/oauth/authorize?"))
            // The second time the screen turns while the code is exchanged, and the sign-in goes on.
            val callback = deliver(follow(browser.dataString + "&email=mia@example.org"), turned = it == 2)
            val main = await { shadowOf(callback).nextStartedActivity }
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            // The token is read before clear() runs, so the list holds what this pass stored.
            store.accessToken().also { store.clear() }
        }
        // Two distinct, non-blank tokens show that each pass was a separate sign-in.
        assertTrue(tokens.all { it.isNotBlank() } && tokens[0] != tokens[1])
        val api = PeerApiClient()
        runBlocking {
            // Registers a device with the first token and lists devices with the second; seeing
            // "first-phone" proves both sign-ins reached one account.
            api.post("/peer/devices/register", tokens[0], mapOf("installation_id" to "first-phone", "name" to "Phone"))
            assertEquals(listOf("first-phone"), api.listDevices(tokens[1]).getAsJsonArray("devices").map { it.asJsonObject["installation_id"].asString })
        }
    }

    @Test fun wrongStateDeclineAndStaleAttemptSignNobodyIn() {
        val failed = app.getString(R.string.auth_mitetro_id_failed)
        // Swaps every state value in the redirect for "forged", so it no longer matches the state
        // the app issued for this attempt.
        val wrongState = follow(openMitetroId().dataString + "&email=mia@example.org").replace(Regex("state=[^&]+"), "state=forged")
        assertEquals(failed, refusal(wrongState))

        // With decision=deny the server redirects with error=access_denied, which must show the
        // cancelled message and not the failure one.
        val declined = follow(openMitetroId().dataString + "&decision=deny")
        assertTrue(declined.contains("error=access_denied"))
        assertEquals(app.getString(R.string.auth_mitetro_id_cancelled), refusal(declined))

        val stale = follow(openMitetroId().dataString + "&email=mia@example.org")
        // Ages the saved attempt to 11 minutes (11 × 60_000 = 660,000 ms). commit() writes
        // synchronously, so the change is in place before refusal delivers the redirect.
        app.getSharedPreferences("mitetro_id_oauth_attempt", Context.MODE_PRIVATE).edit()
            .putLong("created_at", System.currentTimeMillis() - 11 * 60_000).commit()
        assertEquals(failed, refusal(stale))
    }

    /** Clicks AuthActivity's MitetroId button and returns the browser intent it fired. */
    private fun openMitetroId(): Intent {
        // setup() takes the activity through create, start and resume, so the button is laid out
        // and clickable.
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.findViewById<TextView>(R.id.openMitetroId)!!.performClick()
        return shadowOf(auth).nextStartedActivity
    }

    /** What the browser does with the authorize URL: the stand-in's redirect target. */
    private fun follow(url: String): String {
        // Redirects are turned off so the Location header can be returned rather than followed.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            assertEquals(302, response.code)
            // `use` closes the response even when the status assertion throws.
            return response.header("Location")!!
        }
    }

    /**
     * Opens the callback screen with an ACTION_VIEW intent for the redirect. get() runs after any
     * configuration change, so it returns the instance the controller holds at that point.
     */
    private fun deliver(redirect: String, turned: Boolean = false) = Robolectric.buildActivity(
        MitetroIdCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect)),
    ).setup().apply {
        // Copies the current configuration so that only the orientation differs.
        if (turned) configurationChange(Configuration(get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
    }.get()

    /** Delivers [redirect] and returns the failure the callback screen shows, checking nobody got signed in. */
    private fun refusal(redirect: String): String {
        // Remembered so the wait below accepts only a dialog that differs by identity from the one
        // already shown.
        val before = ShadowDialog.getLatestDialog()
        val callback = deliver(redirect)
        val dialog = await { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it !== before } }
        assertNull(shadowOf(callback).nextStartedActivity)
        assertEquals("", store.accessToken())
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /**
     * Pumps the main looper and returns the first non-null value. It sleeps 10 ms between polls so
     * that other threads can progress, and check throws "timed out" once 15,000 ms have passed.
     */
    private fun <T : Any> await(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs tasks that background work has posted to the main thread, so value() can see
            // their effects.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }
}
