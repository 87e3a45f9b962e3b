/*
 * Exercises SettingsActivity and the screens it leads to against a StandInServer that each test
 * instance starts and tearDown closes, together with the peer.server property that points clients
 * at it. signIn registers and verifies a fresh account through PeerApiClient and saves its session
 * as sign-in does, so tests that need an account call it before opening the screen. await keeps
 * the main looper running while requests finish on other threads. tap, detail and texts read the
 * cards, the dialogs they open and the text under a view.
 */
package com.mitetro.peer

import android.app.Dialog
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.AndroidKeyStoreStandIn
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<SettingsActivity>? = null
    private val server = StandInServer().start()

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @After
    fun tearDown() {
        // Closes the settings screen if one was opened, then clears peer.server before closing the
        // server it points to.
        screen?.close()
        System.clearProperty("peer.server")
        server.close()
    }

    /** An account made through the client on the stand-in; its session is stored as sign-in does. */
    private fun signIn(): PeerAuthSession = runBlocking {
        System.setProperty("peer.server", server.url)
        val api = PeerApiClient()
        api.register("set@example.org", "set password", "Set Tester", "en", "UTC")
        api.verifyEmail("set@example.org", server.api.lastCode("set@example.org", "verification")!!)
        api.completeRegistration("set@example.org", "set password", "set_tester", PeerIdentityStore(app).getInstallationId(), "Phone")
    }.also { PeerSessionStore(app).save(it) }

    /** Runs the main looper until [value] gives non-null; requests go to the stand-in on IO threads. */
    private fun <T : Any> await(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Idling the main looper each round runs the callbacks that the IO work posts back.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            // Gives up after 15 s with an IllegalStateException reading "timed out".
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun open(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().also { screen = it }.get()

    private fun SettingsActivity.detail(card: Int): String =
        findViewById<View>(card).findViewById<TextView>(R.id.settingCardDetail).text.toString()

    /** Taps the card and returns the dialog it opened. */
    private fun SettingsActivity.tap(card: Int): Dialog {
        findViewById<View>(card).performClick()
        // The latest dialog Robolectric saw, which is the one the tap opened.
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Depth first in child order, so the last entry is the text of the last view; EditText counts
     * as a TextView.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun eachSoundSwitchTurnsItsSoundOffAndTheSummaryCountsThem() {
        val settings = open()
        assertEquals("3 of 3 sounds on", settings.detail(R.id.settingSoundsCard))
        val dialog = settings.tap(R.id.settingSoundsCard)
        val switches = listOf(
            R.id.soundIncomingSwitch to PeerSounds.Event.INCOMING_OFFER,
            R.id.soundCompletedSwitch to PeerSounds.Event.TRANSFER_COMPLETED,
            R.id.soundFailedSwitch to PeerSounds.Event.TRANSFER_FAILED,
        )
        // Each tap turns its own event off and leaves the later ones on, so the count goes 2, 1,
        // 0.
        switches.forEachIndexed { index, (id, event) ->
            dialog.findViewById<CompoundButton>(id).performClick()
            assertFalse(PeerSounds.isEnabled(settings, event))
            switches.drop(index + 1).forEach { (_, later) -> assertTrue(PeerSounds.isEnabled(settings, later)) }
            assertEquals(2 - index, PeerSounds.enabledCount(settings))
        }
        assertEquals("All sounds off", settings.detail(R.id.settingSoundsCard))
        dialog.findViewById<CompoundButton>(R.id.soundFailedSwitch).performClick()
        // Turning the failed-transfer sound back on gives one of three.
        assertEquals("1 of 3 sounds on", settings.detail(R.id.settingSoundsCard))
    }

    @Test
    fun customTurnSavedHereIsAmongTheIceServersAndAnUnusableOneFallsBack() {
        val settings = open()
        val dialog = settings.tap(R.id.settingCustomTurnCard) as AlertDialog
        // Everything except the host is filled in before the first save.
        dialog.findViewById<CompoundButton>(R.id.turnEnabledSwitch)!!.isChecked = true
        dialog.findViewById<CompoundButton>(R.id.turnTlsSwitch)!!.isChecked = true
        dialog.findViewById<EditText>(R.id.turnPortInput)!!.setText("5349")
        dialog.findViewById<EditText>(R.id.turnUsernameInput)!!.setText("relay-user")
        dialog.findViewById<EditText>(R.id.turnCredentialInput)!!.setText("relay-secret")
        // Switched on without a host: the dialog says so and stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        // The refused save stored nothing: the store still reads disabled.
        assertFalse(PeerCustomTurnStore(app).load().enabled)
        dialog.findViewById<EditText>(R.id.turnHostInput)!!.setText("turn.example.test")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        // The saved server shows on the card as host:port.
        assertEquals("Relaying through turn.example.test:5349", settings.detail(R.id.settingCustomTurnCard))

        val session = signIn()
        val sessions = PeerSessionStore(app)
        val api = PeerApiClient()
        val servers = runBlocking { PeerIceServerResolver.resolve(app, api, sessions) }
        // With TLS on, the URL scheme is turns:, followed by the host and the port typed in; the
        // username and credential go with it.
        assertTrue(PeerIceServer(listOf("turns:turn.example.test:5349"), "relay-user", "relay-secret") in servers)

        // No host: not usable, so the resolver returns the server's list (not the STUN-only fallback).
        PeerCustomTurnStore(app).save(PeerCustomTurnStore(app).load().copy(host = ""))
        val fallback = runBlocking { PeerIceServerResolver.resolve(app, api, sessions) }
        // The resolver must return exactly what the server lists for this session's token.
        assertEquals(runBlocking { api.turnServers(session.accessToken) }, fallback)
        assertTrue(PeerIceServer(listOf("stun:stun.l.google.com:19302")) !in fallback)
    }

    @Test
    fun diagnosticsShowsSessionIdentitySignalingAndTheLastCrashWhichClears() {
        // Only the address is used: the session is stored by hand, and the diagnostics build the
        // signaling URL from this value.
        System.setProperty("peer.server", "http://127.0.0.1:9")
        PeerSessionStore(app).save(PeerAuthSession("at_diag", "rt_diag", null, null))
        // A crash recorded before the screen opens, so the diagnostics list it.
        PeerCrashLog.record(app, Thread.currentThread(), IllegalStateException("diag-crash-7"))
        val settings = open()
        settings.findViewById<View>(R.id.settingDiagnosticsCard).performClick()
        // The diagnostics card starts DiagnosticsActivity, and the screen is built here from that
        // intent.
        val intent = shadowOf(settings).nextStartedActivity
        Robolectric.buildActivity(DiagnosticsActivity::class.java, intent).setup().use { controller ->
            val container = controller.get().findViewById<ViewGroup>(R.id.diagnosticsContainer)
            val shown = texts(container)
            assertTrue("Signed in" in shown)
            assertTrue(shown.any { PeerIdentityStore(app).getInstallationId() in it })
            // The signaling URL is the server address with ws in place of http and /peer added.
            assertTrue("ws://127.0.0.1:9/peer" in shown)
            assertTrue(shown.any { "diag-crash-7" in it })
            // The container's last child clears the crash log, after which its text reads No crash
            // recorded.
            container.getChildAt(container.childCount - 1).performClick()
            assertNull(PeerCrashLog.read(app))
            assertEquals("No crash recorded", texts(container).last())
        }
    }

    @Test
    fun signOutRevokesTheRefreshTokenStopsAdvertisingTransfersAndReturnsToSignIn() {
        val session = signIn()
        // The home screen starts the transfer engine and the hosts; the engine the Application started had no server.
        Instance.resetSingletons()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = PeerMultiTransferManager.getInstance(app)
        // Signed in through the home screen, the engine must reach signaling before sign-out is
        // tested.
        Instance.eventually("signaling connected") { engine.isConnected }
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val id = PeerIdentityStore(app).getInstallationId()
        // The NSD name is mitetro-peer- followed by the first 12 characters of the installation
        // id; the shadow's listener is looked up by that name and the type.
        val service = NsdServiceInfo().apply { serviceName = "mitetro-peer-" + id.take(12); serviceType = "_sizialpeer._tcp." }
        // Signed in, the app advertises this installation on the LAN.
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service)!!)!!
        // The advertised device_id attribute carries the installation id as bytes.
        assertEquals(id, String(advertised.attributes["device_id"]!!))

        val settings = open()
        val confirm = settings.tap(R.id.settingLogoutCard) as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // await idles the main looper until sign-out starts the next activity.
        val next = await { shadowOf(settings).nextStartedActivity }
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        assertTrue(settings.isFinishing)
        // Both stored tokens are emptied.
        assertEquals("" to "", PeerSessionStore(app).let { it.accessToken() to it.refreshToken() })
        val reuse = runCatching { runBlocking { PeerApiClient().refresh(session.refreshToken) } }.exceptionOrNull()
        // The server refuses the old refresh token, so sign-out revoked it.
        assertEquals("invalid_refresh_token", (reuse as PeerApiException).code)
        // LAN advertising stopped: no registration listener is left for the service.
        assertNull(nsd.getRegistrationListener(service))

        // Another device of the account sends here: the relay finds this device offline.
        Instance.eventually("signaling closed") { !engine.isConnected }
        // A second instance on the same account; use closes it when the block ends.
        RemoteInstance.start(server.url).use { b ->
            b.call("signIn", "set@example.org", "set password")
            b.call("start")
            Instance.eventually("B connected") { b.call("userId").isNotEmpty() }
            // The server's device id for this installation, which B sends to.
            val here = server.api.devices.values.single { it.installationId == id }.id
            val root = b.run(ReceiveTest.Send::class, here, "", "late.txt:5000")
            // B's transfer stays waiting for this device, and A has no incoming row.
            Instance.eventually("B waits for this device") { b.rows().singleOrNull { it.transferId == root }?.state == TransferState.WAITING_DEVICE }
            assertTrue(Instance.rows(app).none { !it.isOutgoing })
        }
    }

    @Test
    fun deviceNameSavedHereIsSentAtTheNextRegistration() {
        signIn()
        val settings = open()
        val dialog = settings.tap(R.id.settingDeviceNameCard) as AlertDialog
        // The leading and trailing spaces are trimmed before saving, as the card below shows.
        dialog.findViewById<EditText>(R.id.nameInput)!!.setText("  Kitchen tablet ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the looper so the saved name reaches the card.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Kitchen tablet", settings.detail(R.id.settingDeviceNameCard))
        // The home screen registers this installation when it shows.
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            val id = PeerIdentityStore(app).getInstallationId()
            // Waits until the server's record for this installation carries the new name.
            await { server.api.devices.values.singleOrNull { it.installationId == id }?.takeIf { it.name == "Kitchen tablet" } }
        }
    }
}
