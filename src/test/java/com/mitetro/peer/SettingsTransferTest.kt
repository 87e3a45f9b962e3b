/*
 * Drives SettingsActivity on the Robolectric instance A while a second instance runs through
 * RemoteInstance, both signed in to one account. The companion starts a StandInServer once per
 * class, publishes its url in the peer.server property, creates and verifies the account through
 * PeerApiClient, then signs the remote in and starts it; down undoes this in reverse. Each test
 * signs A in afresh and resets the singletons afterwards. Send runs on the remote and returns the
 * root id that the first test then looks for among A's rows.
 */
package com.mitetro.peer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.StandInServer

/** What the settings screen sets, seen through two signed-in instances: A here (settings), B in its own JVM. */
@RunWith(RobolectricTestRunner::class)
class SettingsTransferTest {
    companion object {
        private const val EMAIL = "sam@example.org"
        private const val PASSWORD = "sam password"
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        private lateinit var bDevice: String

        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url, "settings-b")
            runBlocking {
                val api = PeerApiClient()
                api.register(EMAIL, PASSWORD, "Sam", "en", "UTC")
                // lastCode reads the verification code the server kept for EMAIL; if none was
                // kept, the !! fails boot and with it every test in the class.
                api.verifyEmail(EMAIL, server.api.lastCode(EMAIL, "verification")!!)
                api.completeRegistration(EMAIL, PASSWORD, "sam_two", "setup", "Setup")
            }
            // The remote's device id; the second test addresses its legacy row to it and looks up
            // its user id in server.api.devices.
            bDevice = b.call("signIn", EMAIL, PASSWORD)
            b.call("start")
        }

        @AfterClass @JvmStatic fun down() {
            b.close()
            server.close()
            // The property is JVM-wide, so clearing it keeps later test classes in the same JVM
            // from seeing a closed server's url.
            System.clearProperty("peer.server")
        }
    }

    /** B sends a file with text [args1] to device [args0], as the home screen enqueues it. */
    class Send : RemoteAction {
        /**
         * Runs with the remote's Application: writes args[1] to from-b.txt in its cache, adds the
         * file's SHA-256 to its metadata and enqueues it for device args[0] as the signed-in user,
         * whose absence makes the !! throw. The string enqueueTransfer returns comes back as the
         * root id.
         */
        override fun run(app: Application, args: List<String>): String = runBlocking {
            val uri = Uri.fromFile(File(app.cacheDir, "from-b.txt").apply { writeText(args[1]) })
            val engine = PeerTransferEngine(app.contentResolver)
            val file = engine.metadata(uri).copy(hash = engine.sha256(uri))
            val userId = PeerMultiTransferManager.getInstance(app).authenticatedUserId!!
            PeerTransferEngineSelector.enqueueTransfer(app, listOf(file), listOf(uri.toString()), userId, args[0])
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var aDevice: String

    @Before fun signIn() {
        Instance.record(app)
        // aDevice is A's device id, the target that Send is given.
        aDevice = Instance.signIn(app, EMAIL, PASSWORD)
    }

    @After fun reset() = Instance.resetSingletons()

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Every card holds its own settingCardDetail, so the lookup is scoped to the card view rather
     * than the whole activity.
     */
    private fun SettingsActivity.detail(card: Int): String =
        findViewById<View>(card).findViewById<android.widget.TextView>(R.id.settingCardDetail).text.toString()

    @Test
    fun autoAcceptAndTheReceiveFolderSetHereTakeATrustedSendersOfferWithoutAScreen() {
        // The host's storage reports no free space until told otherwise.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        PeerTransferEngineSelector.start(app)
        val engine = PeerMultiTransferManager.getInstance(app)
        Instance.eventually("A connected") { engine.isConnected }
        val screen = settings()
        screen.findViewById<View>(R.id.settingAutoAcceptCard).performClick()
        val inbox = Instance.folder(app, "inbox")
        screen.findViewById<View>(R.id.settingReceiveFolderCard).performClick()
        // The folder card starts the tree picker for a result; replying RESULT_OK with the inbox
        // uri plays the user's choice.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(inbox))
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == inbox && it.isWritePermission })
        assertEquals("Files from your trusted devices are saved without asking", screen.detail(R.id.settingAutoAcceptCard))

        val root = b.run(Send::class, aDevice, "auto accepted")
        Instance.eventually("A received") { Instance.rows(app).find { it.transferId == root }?.state == TransferState.COMPLETED }
        assertEquals("auto accepted", File(Instance.treeDir(inbox), "from-b.txt").readText())
        // nextStartedActivity pops one intent per call and returns null once none remain, so the
        // sequence drains every start recorded on the application.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == IncomingTransferActivity::class.java.name })
    }

    @Test
    fun switchingToTheMultiEngineHandsItTheWaitingLegacyRows() {
        // commit writes synchronously, so the screen built below already reads the legacy engine
        // as chosen.
        app.getSharedPreferences("peer_settings", 0).edit().putBoolean("use_multi_transfer_engine", false).commit()
        val uri = Uri.fromFile(File(app.cacheDir, "waiting.txt").apply { writeText("left by legacy") })
        val file = runBlocking { PeerTransferEngine(app.contentResolver).let { it.metadata(uri).copy(hash = it.sha256(uri)) } }
        val userId = server.api.devices[bDevice]!!.userId
        PeerTransferStore.getInstance(app).put(StoredTransfer("legacy-row", uri.toString(), targetUserId = userId, targetDeviceId = bDevice,
            files = listOf(file), state = TransferState.WAITING_DEVICE, sourceUris = listOf(uri.toString()), isOutgoing = true))
        val screen = settings()
        // The card first shows the stored false flag; the click flips it to the multi engine.
        assertEquals("One transfer at a time", screen.detail(R.id.settingEngineCard))
        screen.findViewById<View>(R.id.settingEngineCard).performClick()
        assertEquals("Several transfers at once", screen.detail(R.id.settingEngineCard))
        // That the handed-over rows then complete is LegacyTransferTest's.
        assertTrue(PeerTransferStore.getInstance(app).find("legacy-row")!!.viaMultiEngine)
    }
}
