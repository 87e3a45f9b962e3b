package com.mitetro.peer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import standin.AndroidKeyStoreStandIn
import standin.StandInServer

/** Receiving with the multi engine: B (its own JVM) sends, A (here) is offered the files. A phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReceiveTest {
    companion object {
        private const val EMAIL = "robin@example.org"
        private const val PASSWORD = "robin password"
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        private lateinit var bDevice: String

        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url)
            runBlocking {
                val api = PeerApiClient()
                api.register(EMAIL, PASSWORD, "Robin", "en", "UTC")
                api.verifyEmail(EMAIL, server.api.lastCode(EMAIL, "verification")!!)
                api.completeRegistration(EMAIL, PASSWORD, "robin_r", "setup", "Setup")
            }
            // B signs in only after the account is complete; its device id is then used to name
            // the sender.
            bDevice = b.call("signIn", EMAIL, PASSWORD)
            b.call("start")
        }

        @AfterClass @JvmStatic fun down() {
            b.close()
            server.close()
            System.clearProperty("peer.server")
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value: reset clears the singletons after each test, so each use
     * fetches the current engine.
     */
    private val engine get() = PeerMultiTransferManager.getInstance(app)
    /**
     * Shadow of the notification manager, which channel reads posted notifications from.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val settings = app.getSharedPreferences("peer_settings", 0)
    /**
     * Created by runService on the first foreground-service intent, and set back to null once a
     * stop is seen.
     */
    private var service: ServiceController<PeerTransferForegroundService>? = null

    @Before fun record() {
        AndroidKeyStoreStandIn.install()
        Instance.record(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // ShadowStatFs takes total, free and available blocks; later tests lower and restore them
        // to test the free-space check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000) // 400 MB free
    }

    @After fun reset() = Instance.resetSingletons()

    /** B sends files "name:size" to its own account's other device (A) with [comment]; gives the root id. */
    class Send : RemoteAction {
        // args: the target device, the comment (empty for none), then "name:size" entries. The
        // root id that enqueueTransfer gives back is returned.
        override fun run(app: Application, args: List<String>): String = runBlocking {
            val dir = Files.createTempDirectory("out").toFile()
            // Each file gets size bytes from Random(1), so files of equal size hold equal content;
            // sizes are read with toInt.
            val uris = args.drop(2).map { it.split(":") }
                .map { (name, size) -> Uri.fromFile(File(dir, name).apply { writeBytes(Random(1).nextBytes(size.toInt())) }) }
            // Each file's metadata is completed with its SHA-256 before enqueueing.
            val files = PeerTransferEngine(app.contentResolver).let { e -> uris.map { e.metadata(it).copy(hash = e.sha256(it)) } }
            val engine = PeerMultiTransferManager.getInstance(app)
            // The sender is B's own signed-in user; an empty comment is sent as null.
            PeerTransferEngineSelector.enqueueTransfer(app, files, uris.map { it.toString() }, engine.authenticatedUserId!!, args[0], args[1].ifEmpty { null })
        }
    }

    private fun startA(): String {
        val device = Instance.signIn(app, EMAIL, PASSWORD)
        PeerTransferEngineSelector.start(app)
        // Returns only once A's engine is connected, so a test doesn't send before A can be
        // offered anything.
        Instance.eventually("A connected") { engine.isConnected }
        return device
    }

    private fun send(to: String, comment: String, vararg files: String) = b.run(Send::class, to, comment, *files)

    /**
     * The root's own row plus every row whose rootId is the root, sorted by transferId. Pass
     * b.rows() to read B's side.
     */
    private fun rows(root: String, all: List<StoredTransfer> = Instance.rows(app)) =
        all.filter { it.transferId == root || it.rootId == root }.sortedBy { it.transferId }

    /**
     * Matches on the channel id's prefix, giving the first posted notification found or null.
     */
    private fun channel(id: String): Notification? = notifications.allNotifications.firstOrNull { it.channelId.startsWith(id) }

    /** Opens the offer screen the way a tap on the offer notification does. */
    private fun openOffer(root: String): IncomingTransferActivity {
        // Waits for the offer notification and builds the screen from the intent inside its
        // content PendingIntent, after checking that the intent names this root.
        val offer = Instance.eventually("offer notification") { channel("incoming_transfers") }
        val intent = shadowOf(offer.contentIntent).savedIntent
        assertEquals(root, intent.getStringExtra("transfer_id"))
        return Robolectric.buildActivity(IncomingTransferActivity::class.java, intent).setup().get().also {
            // A dialog window takes most of a phone's width (windowMinWidthMinor); Robolectric leaves it at its content's.
            it.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /** Whether the engine started the offer screen for [root] since the last look. */
    private fun screenStarted(root: String) = generateSequence { shadowOf(app).nextStartedActivity }
        .any { it.component?.className == IncomingTransferActivity::class.java.name && it.getStringExtra("transfer_id") == root }

    /** Hands the service intents the app started to the service, as the system would. */
    private fun runService() {
        // Each intent for the foreground service goes to one controller, created on the first;
        // intents for other services are taken off the queue and dropped.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != PeerTransferForegroundService::class.java.name) continue
            service = (service ?: Robolectric.buildService(PeerTransferForegroundService::class.java).create())
                .also { it.withIntent(intent).startCommand(0, 0) }
        }
        // One stop is read per call; when one is found, the service is destroyed and service
        // becomes null, which tests take to mean it stopped.
        if (shadowOf(app).nextStoppedService != null) service = service?.let { it.destroy(); null }
    }

    /**
     * Like [Instance.eventually], but the main looper's clock moves 20 ms a round however long the
     * host takes (a first screen can take half a minute to build here), so the offer's 30 s timer
     * runs only by [rounds].
     */
    private fun <T : Any> settle(what: String, rounds: Int = 1000, probe: () -> T?): T {
        // The default 1000 rounds move the looper 20 s in all, less than the offer's 30 s
        // time-out; rounds = 3000 moves it 60 s.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A Boolean probe counts only when it is true; any other non-null result ends the wait
            // and is returned.
            probe()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * With parent null the view is found anywhere in the window; with a row, only inside that row.
     */
    private fun text(screen: Activity, id: Int, parent: View? = null) =
        (parent ?: screen.window.decorView).findViewById<TextView>(id).text.toString()

    @Test
    fun offerScreenAcceptsTheTickedFilesIntoThePickedFolder() {
        val aDevice = startA()
        // Three files of 2000, 300 and 1,500,000 bytes; the returned root id keys the offer and
        // its rows.
        val root = send(aDevice, "Holiday pictures", "notes.txt:2000", "photo.jpg:300", "song.mp3:1500000")
        val screen = openOffer(root)
        // settle moves the main looper, which lets the sender name taken from the trusted devices
        // show up.
        settle("sender's name from the trusted devices") { text(screen, R.id.senderName) == "Test device" }
        assertEquals("Comment: Holiday pictures", text(screen, R.id.incomingComment))
        val list = screen.findViewById<RecyclerView>(R.id.filesList)
        settle("file rows") { list.childCount == 3 }
        val items = (0..2).map { list.getChildAt(it) }
        assertEquals(listOf("notes.txt", "photo.jpg", "song.mp3"), items.map { text(screen, R.id.fileName, it) })
        // Sizes are in 1024-based units: 2000 / 1024 ≈ 1.95 shows as 2.0 KB, and 1,500,000 /
        // 1,048,576 ≈ 1.43 shows as 1.4 MB. 300 stays in bytes.
        assertEquals(listOf("2.0 KB", "300 B", "1.4 MB"), items.map { text(screen, R.id.fileSize, it) })
        // Icons follow the file kind: the .txt gets the document icon, the .jpg the photo icon and
        // the .mp3 the audio icon.
        assertEquals(listOf(R.mipmap.file_doc_foreground, R.mipmap.file_photo_foreground, R.mipmap.file_audio_foreground),
            items.map { shadowOf(it.findViewById<ImageView>(R.id.fileIcon).drawable).createdFromResId })
        // Unticks photo.jpg, the second row, so only the other two are accepted.
        items[1].findViewById<CheckBox>(R.id.fileCheckbox).performClick()
        val tree = Instance.folder(app, "inbox")
        File(Instance.treeDir(tree), "notes.txt").writeBytes(ByteArray(5000)) // a longer file of that name, replaced whole
        // The destination is chosen through ACTION_OPEN_DOCUMENT_TREE and answered with the inbox
        // tree's URI.
        screen.findViewById<View>(R.id.destinationPath).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        screen.findViewById<View>(R.id.btnStartDownload).performClick()
        // Starting the download closes the screen at once; the transfer carries on without it.
        assertTrue(screen.isFinishing)
        val done = listOf(TransferState.COMPLETED, TransferState.CANCELLED, TransferState.COMPLETED)
        // Rows sorted by transferId are expected in send order. photo.jpg was unticked, so it ends
        // CANCELLED with declined_locally.
        settle("two files received", rounds = 3000) { rows(root).map { it.state } == done }
        assertEquals("declined_locally", rows(root)[1].error)
        val dir = Instance.treeDir(tree)
        // notes.txt is 2000 bytes, not the 5000 it had, so it was rewritten from the start.
        // photo.jpg reads 0 because nothing was written for it, and File.length gives 0 for a
        // missing file.
        assertEquals(listOf(2000L, 0L, 1_500_000L), listOf("notes.txt", "photo.jpg", "song.mp3").map { File(dir, it).length() })
    }

    @Test
    fun declinedAndUnansweredOffersEndDeclinedAtTheSender() {
        val aDevice = startA()
        // The nickname set for B's device replaces the name the offer screen would otherwise show.
        PeerNicknameStore(app).setNickname(bDevice, "Robin's tablet")
        val declined = send(aDevice, "", "a.txt:100")
        val screen = openOffer(declined)
        assertEquals("Robin's tablet", text(screen, R.id.senderName))
        screen.findViewById<View>(R.id.btnReject).performClick()
        assertTrue(screen.isFinishing)
        // True when B has rows for the root and every one of them carries declined_by_receiver.
        val declinedBySender = { root: String -> rows(root, b.rows()).let { r -> r.isNotEmpty() && r.all { it.error == "declined_by_receiver" } } }
        Instance.eventually("B sees the decline") { declinedBySender(declined) }
        val ignored = send(aDevice, "", "b.txt:100")
        val idle = openOffer(ignored)
        // After 29 s of looper time the unanswered screen is still open; 2 s more (31 s) pass the
        // time-out and it closes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(idle.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(idle.isFinishing)
        Instance.eventually("B sees the time-out as a decline") { declinedBySender(ignored) }
        // The time-out leaves B with a single CANCELLED row.
        assertEquals(TransferState.CANCELLED, rows(ignored, b.rows()).single().state)
    }

    @Test
    fun trustedSenderAutoAcceptsOnlyWithTheSettingAndItsPermission() {
        val aDevice = startA()
        runBlocking { engine.trustedFingerprint("") } // the trusted devices that auth_ok fetches, read before B's offer
        val tree = Instance.folder(app, "auto")
        // Auto-accept also needs a default receive folder; both settings go in with one
        // synchronous commit.
        settings.edit().putBoolean("auto_accept_trusted", true).putString("default_receive_folder_uri", tree.toString()).commit()
        val auto = send(aDevice, "", "auto.txt:5000")
        Instance.eventually("auto-accepted file") { rows(auto).map { it.state } == listOf(TransferState.COMPLETED) }
        assertEquals(5000L, File(Instance.treeDir(tree), "auto.txt").length())
        // Accepted without asking: no offer screen and no offer notification.
        assertFalse(screenStarted(auto))
        assertNull(channel("incoming_transfers"))

        settings.edit().putBoolean("auto_accept_trusted", false).commit()
        val asked = send(aDevice, "", "asked.txt:100")
        // With the setting off, the engine starts the offer screen; rejectIncoming answers it
        // before the next case.
        Instance.eventually("offer screen with auto-accept off") { screenStarted(asked) }
        engine.rejectIncoming(asked)

        settings.edit().putBoolean("auto_accept_trusted", true).commit()
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 1, 1) // 4 KB free
        // 5000 bytes don't fit in the 4 KB free, so auto-accept falls back to asking.
        val noRoom = send(aDevice, "", "large.txt:5000")
        Instance.eventually("offer screen without the free space") { screenStarted(noRoom) }
        engine.rejectIncoming(noRoom)
        // Free space goes back to 400 MB for the last case.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)

        runBlocking {
            // Now the setting and the free space both allow auto-accept, and only the cleared
            // can_auto_receive permission for B's device is left to stop it.
            PeerApiClient().updateTrustedDevicePermissions(PeerSessionStore.getInstance(app).accessToken(), bDevice, mapOf("can_auto_receive" to false))
            engine.trustedFingerprint("") // what the next sign-in to the relay does: reread the trusted devices
        }
        val notAllowed = send(aDevice, "", "other.txt:100")
        Instance.eventually("offer screen without can_auto_receive") { screenStarted(notAllowed) }
        engine.rejectIncoming(notAllowed)
    }

    @Test
    fun foregroundNotificationShowsProgressWhileReceiving() {
        // 12,000,000 bytes, so the progress notification can be caught part way through.
        val root = send(startA(), "", "movie.mp4:12000000")
        Instance.eventually("offer") { engine.getPendingOffer(root) }
        // setOf(0) accepts the only file, index 0, into a new folder.
        engine.acceptIncoming(root, Instance.folder(app, "big"), setOf(0))
        // Captures the percentage the notification text shows for movie.mp4.
        val percent = Regex("movie\\.mp4 · (\\d+)%")
        val shown = Instance.eventually("progress notification") {
            // runService runs on every round, so the service intents the engine starts are
            // delivered while the wait goes on.
            runService()
            // Only a percentage from 1 to 99 counts, meaning the transfer is under way.
            channel("peer_transfers")?.takeIf { n ->
                percent.find(n.extras.getString(Notification.EXTRA_TEXT).orEmpty())?.groupValues?.get(1)?.toInt() in 1..99
            }
        }
        assertEquals("Mitetro Peer", shown.extras.getString(Notification.EXTRA_TITLE))
        // The progress bar's value must equal the percentage in the text.
        assertEquals(percent.find(shown.extras.getString(Notification.EXTRA_TEXT)!!)!!.groupValues[1].toInt(),
            shown.extras.getInt(Notification.EXTRA_PROGRESS))
        assertTrue(service != null)
        Instance.eventually("received") { rows(root).map { it.state } == listOf(TransferState.COMPLETED) }
        // After completion the progress notification is gone and the service has been stopped and
        // destroyed.
        Instance.eventually("notification gone, service stopped") { runService(); channel("peer_transfers") == null && service == null }
    }

    @Test
    fun pushesWakeTheEngineAndRegisterTheirIds() {
        val fcm = Robolectric.buildService(PeerFirebaseMessagingService::class.java).create().get()
        val installation = PeerIdentityStore(app).getInstallationId()
        // Signed out, neither the token nor the installation id reaches the server; the sleep
        // gives any request time to be made.
        @Suppress("DEPRECATION") fcm.onNewToken("signed-out-token")
        fcm.onRegistered("signed-out-fid")
        Thread.sleep(500)
        assertNull(server.api.pushRegistration(installation))

        Instance.signIn(app, EMAIL, PASSWORD)
        // Builds an FCM message carrying the given data and hands it to the service as a delivery
        // would.
        val push = { data: Map<String, String> -> fcm.onMessageReceived(RemoteMessage.Builder("peer@fcm.googleapis.com").setData(data).build()) }
        push(mapOf("operation" to "chat", "wakeId" to "w0"))
        Thread.sleep(500)
        // The sleep and the pump give the chat push time to act before the checks that it started
        // nothing.
        Instance.pump()
        runService()
        assertNull(service)
        assertFalse(engine.isConnected)

        // A peer_control push starts the service waiting for incoming files and reconnects
        // signaling.
        push(mapOf("operation" to "peer_control", "wakeId" to "w1"))
        runService()
        assertEquals("Waiting for incoming files", channel("peer_transfers")!!.extras.getString(Notification.EXTRA_TEXT))
        Instance.eventually("signaling reconnected") { engine.isConnected }

        // Once signed in, a new token and then a new installation id each replace the push
        // registration on the server.
        @Suppress("DEPRECATION") fcm.onNewToken("token-1")
        Instance.eventually("token registered") { server.api.pushRegistration(installation) == "token-1" }
        fcm.onRegistered("fid-2")
        Instance.eventually("installation id registered") { server.api.pushRegistration(installation) == "fid-2" }
        // 91 s of looper time is one second past the 90 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        assertNull("the wait ends after 90 s", channel("peer_transfers"))
    }
}
