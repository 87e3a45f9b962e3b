/*
 * Pairs instance A (this app, signed in as ann) with instance B (a RemoteInstance signed in as
 * bob) through PairingActivity on both sides. B's screen lives inside B's process in OnB.screen
 * and is driven by OnB commands. Each command answers with B's pairing status text, so the tests
 * can poll it with Instance.eventually. A creates a code or QR, B joins with it, and confirmOnA
 * accepts B's request on A. It then checks both statuses, the trust events and each side's trusted
 * device list from the server. B opens a fresh screen before every test.
 */
package com.mitetro.peer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** Pairing A (this instance, Ann) with B (a second instance, Bob) through both PairingActivity screens. */
@RunWith(RobolectricTestRunner::class)
class PairingActivityTest {
    companion object {
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        private lateinit var bDevice: String
        private lateinit var ann: String

        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url)
            // Creates bob's account and signs B in with it. The returned value is B's device id,
            // which A's trusted list must later contain.
            bDevice = b.call("signIn", DevicesActivityTest.account(server, "bob_pairs"), DevicesActivityTest.PW)
            // Registers B's device under the name "Bob tablet", which A's request dialog must
            // quote.
            b.run(OnB::class, "name", "Bob tablet")
            // Ann's account is created once here and signed into on A before each test.
            ann = DevicesActivityTest.account(server, "ann_pairs")
        }

        @AfterClass @JvmStatic fun down() {
            b.close()
            server.close()
            System.clearProperty("peer.server")
        }
    }

    /** B's pairing screen: "open" a new one, "join" a code, "scan" a QR text, "trusted" device ids; answers its status. */
    class OnB : RemoteAction {
        /**
         * Kept in a companion object so the screen outlives a single run call inside B; "open"
         * replaces it.
         */
        companion object { var screen: PairingActivity? = null }

        override fun run(app: Application, args: List<String>): String {
            val token = PeerSessionStore.getInstance(app).accessToken()
            // A command not listed, such as "status", changes nothing and only reads the status at
            // the end.
            when (args[0]) {
                "name" -> runBlocking { PeerApiClient().registerDevice(token, PeerIdentityStore(app), args[1], "Tab S9") }
                "open" -> screen = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
                "join" -> screen!!.run {
                    findViewById<EditText>(R.id.joinCodeInput).setText(args[1])
                    findViewById<View>(R.id.joinCodeButton).performClick()
                }
                "scan" -> shadowOf(screen!!).run {
                    screen!!.findViewById<View>(R.id.scanQrButton).performClick()
                    // The scanner answers its launcher as zxing's CaptureActivity does.
                    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", args[1]))
                }
                "trusted" -> return runBlocking { PeerApiClient().listTrustedDevices(token) }
                    .getAsJsonArray("devices").joinToString(" ") { it.asJsonObject["device_id"].asString }
            }
            // Gives "" when B has no screen open.
            return screen?.findViewById<TextView>(R.id.pairingStatus)?.text?.toString().orEmpty()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var aDevice: String

    @Before fun signIn() {
        Instance.record(app)
        // A's device id, which B's trusted list must contain once pairing ends.
        aDevice = Instance.signIn(app, ann, DevicesActivityTest.PW)
        // A fresh B screen each test keeps one test's status from being read in the next.
        b.run(OnB::class, "open")
    }

    @After fun reset() = Instance.resetSingletons()

    private fun open() = Robolectric.buildActivity(PairingActivity::class.java).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun bStatus() = b.run(OnB::class, "status")

    /** A gets B's request, confirms it, and both sides end paired and trusting each other. */
    private fun confirmOnA(a: Activity) {
        // Takes the newest dialog only once it is showing.
        val dialog = Instance.eventually("pairing request") { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }
        // The message must quote B's registered name.
        assertEquals("Bob tablet wants to pair with this device.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Instance.eventually("A paired") { text(a, R.id.pairingStatus) == "Paired." }
        Instance.eventually("B paired") { bStatus() == "Paired." }
        assertTrue(Instance.events.any { it.first == "trust_established" })
        assertTrue(b.events().any { it.first == "trust_established" })
        // A's trusted devices are read from the server with A's own token.
        val aTrusts = runBlocking { PeerApiClient().listTrustedDevices(PeerSessionStore.getInstance(app).accessToken()) }
            .getAsJsonArray("devices").map { it.asJsonObject["device_id"].asString }
        assertTrue(bDevice in aTrusts)
        assertTrue(aDevice in b.run(OnB::class, "trusted").split(" "))
    }

    @Test fun byCode() {
        val a = open()
        a.findViewById<View>(R.id.createCodeButton).performClick()
        // Waits until the code view shows exactly six digits.
        val code = Instance.eventually("code") { text(a, R.id.createdCodeText).takeIf { it.matches(Regex("\\d{6}")) } }
        // Right after creation the countdown reads between "9 min N s" and "10 min 0 s". The
        // status text is also the failure message.
        assertTrue(text(a, R.id.pairingStatus), text(a, R.id.pairingStatus).matches(Regex("Expires in (9 min \\d+|10 min 0) s")))
        b.run(OnB::class, "join", code)
        // Joining by code gives B a different waiting text than joining by QR.
        Instance.eventually("B joined") { bStatus() == "Code accepted. Waiting for confirmation…" }
        confirmOnA(a)
    }

    @Test fun byQr() {
        val a = open()
        a.findViewById<View>(R.id.createQrButton).performClick()
        val image = a.findViewById<ImageView>(R.id.pairingQrImage)
        Instance.eventually("QR") { image.visibility == View.VISIBLE }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val uri = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text  // a drawn code, as a scanner sees it squarely
        // The URI must carry a pairing_id of "pair_" plus 16 hex digits and a secret of word
        // characters or hyphens.
        assertTrue(uri, uri.matches(Regex("mitetro-peer://pair\\?pairing_id=pair_[0-9a-f]{16}&secret=[\\w-]+")))
        b.run(OnB::class, "scan", uri)
        Instance.eventually("B joined") { bStatus() == "Joined. Waiting for confirmation…" }
        confirmOnA(a)
    }

    @Test fun aWrongCodeIsRefusedAndAShownCodeRunsOut() {
        val refused = app.getString(R.string.pairing_join_error)
        // B joins with a code A never created, so B must show the join error.
        b.run(OnB::class, "join", "000000")
        Instance.eventually("wrong code refused") { bStatus() == refused }

        // A's shown code runs out: the countdown ends, the code is struck and the poll stops.
        val a = open()
        a.findViewById<View>(R.id.createCodeButton).performClick()
        Instance.eventually("code") { text(a, R.id.createdCodeText).matches(Regex("\\d{6}")) }
        // Advances the main looper by 601 s, one second past the 10 minutes the countdown starts
        // from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601))
        assertEquals("The code has expired.", text(a, R.id.pairingStatus))
        assertEquals("—", text(a, R.id.createdCodeText))
        // Reads the private pairingPollJob by reflection; renaming that field makes
        // getDeclaredField throw.
        val poll = PairingActivity::class.java.getDeclaredField("pairingPollJob").apply { isAccessible = true }.get(a) as Job
        assertFalse(poll.isActive)
        // Once the code has expired, confirming asks the user to create a code first.
        a.findViewById<View>(R.id.confirmPairingButton).performClick()
        assertEquals(app.getString(R.string.pairing_create_first), text(a, R.id.pairingStatus))
    }
}
