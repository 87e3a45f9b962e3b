/*
 * Runs the legacy PeerTransferManager here as A and a RemoteInstance as B, both signed in to one
 * account on a StandInServer that is started once per class. A sends through
 * PeerTransferEngineSelector.enqueueTransfer. B is driven by the nested RemoteAction classes,
 * which b.run names by class and passes string arguments to. Helpers poll with Instance.eventually
 * and compare A's and B's rows batch by batch, keyed on the root id that send returns.
 */
package com.mitetro.peer

import android.app.Application
import android.app.NotificationManager
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The legacy engine (PeerTransferManager) between two signed-in instances: A here, B in its own JVM. */
@RunWith(RobolectricTestRunner::class)
class LegacyTransferTest {
    /**
     * One server, one B and one account are shared by every test, so registration and B's sign-in
     * happen only once.
     */
    companion object {
        private const val EMAIL = "lee@example.org"
        private const val PASSWORD = "lee password"
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        private lateinit var bDevice: String

        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            // Set before the PeerApiClient below is created and cleared in down(); system
            // properties are JVM-wide, so it would otherwise outlive the class.
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url, "legacy-b")
            // Registration takes the verification code the server last issued for the address,
            // then a completing step; B signs in only after this.
            runBlocking {
                val api = PeerApiClient()
                api.register(EMAIL, PASSWORD, "Lee", "en", "UTC")
                api.verifyEmail(EMAIL, server.api.lastCode(EMAIL, "verification")!!)
                api.completeRegistration(EMAIL, PASSWORD, "lee_two", "setup", "Setup")
            }
            // The string B returns from signIn is kept as bDevice, the target of every send and
            // the id checked with server.relay.isOnline.
            bDevice = b.call("signIn", EMAIL, PASSWORD)
        }

        @AfterClass @JvmStatic fun down() {
            b.close()
            server.close()
            System.clearProperty("peer.server")
        }
    }

    /** B picks its engine: args[0] "multi" or "legacy" (setMultiEnabled, which also starts it). */
    class UseEngine : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            PeerTransferEngineSelector.setMultiEnabled(app, args[0] == "multi")
            return ""
        }
    }

    /**
     * B answers the offer args[0] once the engine has shown it (IncomingTransferActivity started), as
     * the activity does: accept into the tree args[1] from where the rows say to resume (giving the
     * resumed bytes, or "multi" when the multi engine took it), or decline.
     */
    class Answer : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            // Drains B's started-activity queue until an intent carries this transfer_id; intents
            // for other ids are consumed on the way. An empty reply makes answer() poll again.
            val shown = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.getStringExtra("transfer_id") == args[0] } ?: return ""
            val id = args[0]
            // The use_multi_transfer extra picks the engine, and a multi offer is accepted even
            // when args[1] is "decline".
            if (shown.getBooleanExtra("use_multi_transfer", false)) {
                val engine = PeerMultiTransferManager.getInstance(app)
                val resume = engine.incomingResume(id)
                // Accepts every file of the offer, from incomingResume's bytes and fileIndex when
                // there are any, otherwise from byte 0 of file 0.
                engine.acceptIncoming(id, Uri.parse(args[1]), engine.getPendingOffer(id)!!.files.indices.toSet(), resume?.bytes ?: 0L, resume?.fileIndex ?: 0)
                return "multi"
            }
            val engine = PeerTransferManager.getInstance(app)
            if (args[1] == "decline") return "declined".also { engine.rejectIncoming(id) }
            val resume = engine.incomingResume(id)
            engine.acceptIncoming(id, Uri.parse(args[1]), engine.getPendingOffer(id)!!.files.indices.toSet(), resume?.bytes ?: 0L, resume?.fileIndex ?: 0)
            // The reply is the byte count it resumed from, "0" for a fresh offer, so tests can
            // check where the transfer picked up.
            return "${resume?.bytes ?: 0L}"
        }
    }

    /** B cancels transfer args[0], as the transfer list does. */
    class Cancel : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            PeerTransferEngineSelector.cancelTransfer(app, args[0])
            return ""
        }
    }

    /** B's legacy signaling goes away ("off") or comes back ("on"). */
    class Signaling : RemoteAction {
        /**
         * "off" replies with deactivateSignalingIfIdle's Boolean as text, which tests poll until
         * it reads "true"; "on" starts the manager and replies empty.
         */
        override fun run(app: Application, args: List<String>): String =
            if (args[0] == "off") PeerTransferManager.getInstance(app).deactivateSignalingIfIdle().toString()
            else PeerTransferManager.getInstance(app).start().let { "" }
    }

    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val legacy get() = PeerTransferManager.getInstance(app)
    private var me = 0L

    /**
     * Every test signs A in again, puts both sides on the legacy engine and waits for A's
     * authenticated user id, which becomes the sender id me.
     */
    @Before fun signIn() {
        Instance.record(app)
        Instance.signIn(app, EMAIL, PASSWORD)
        b.run(UseEngine::class, "legacy")
        PeerTransferEngineSelector.setMultiEnabled(app, false)
        me = Instance.eventually("A connected") { legacy.getAuthenticatedUserId() }
    }

    @After fun reset() {
        // The legacy socket would reconnect and push out the next test's connection.
        runCatching { legacy.cancelAllTransfers(); legacy.deactivateSignalingIfIdle() }
        // A test may have switched A to the multi engine, so that engine's signaling is taken down
        // too.
        PeerMultiTransferManager.getInstance(app).deactivateSignalingIfIdle()
        Instance.resetSingletons()
    }

    /**
     * The size is also the Random seed, so a given size always yields the same bytes.
     */
    private fun source(name: String, size: Int) = tmp.newFile(name).apply { writeBytes(Random(size).nextBytes(size)) }

    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /** Picks [files] the way the home screen does (metadata, hash) and sends them to B. */
    private fun send(files: List<File>): String = runBlocking {
        val transferEngine = PeerTransferEngine(app.contentResolver)
        val uris = files.map { Uri.fromFile(it) }
        val metadata = uris.map { transferEngine.metadata(it).copy(hash = transferEngine.sha256(it)) }
        PeerTransferEngineSelector.enqueueTransfer(app, metadata, uris.map { it.toString() }, me, bDevice)
    }

    /**
     * B replies to "folder" with a tree URI and a directory path separated by a space. The URI
     * goes to Answer, and the directory to the hash check.
     */
    private fun folder(name: String): Pair<String, File> = b.call("folder", name).split(" ").let { it[0] to File(it[1]) }

    /**
     * A batch is the root row plus every row whose rootId names it, sorted by id so that A's and
     * B's states line up.
     */
    private fun batch(rows: List<StoredTransfer>, root: String) =
        rows.filter { it.transferId == root || it.rootId == root }.sortedBy { it.transferId }

    private fun states(rows: List<StoredTransfer>, root: String) = batch(rows, root).map { it.state }

    /**
     * Polls B until Answer finds the shown offer, then returns its reply.
     */
    private fun answer(root: String, tree: String) = Instance.eventually("B's offer") { b.run(Answer::class, root, tree).ifEmpty { null } }

    /**
     * Every row of the batch must reach COMPLETED on both A and B before each received copy in dir
     * is compared with its source by SHA-256.
     */
    private fun completed(root: String, files: List<File>, dir: File) {
        val done = files.map { TransferState.COMPLETED }
        Instance.eventually("both sides completed") { states(Instance.rows(app), root) == done && states(b.rows(), root) == done }
        files.forEach { assertEquals(sha256(it), sha256(File(dir, it.name))) }
    }

    @Test
    fun twoFilesAreAcceptedAndVerified() {
        val (tree, dir) = folder("inbox")
        val files = listOf(source("notes.txt", 20_000), source("clip.bin", 700_000))
        val root = send(files)
        answer(root, tree)
        completed(root, files, dir)
        // The awaited event is a transfer_completed whose transfer_id is the root id with "_1"
        // appended.
        Instance.eventually("the completion broadcast") {
            Instance.events.any { it.first == "transfer_completed" && it.second["transfer_id"].asString == "${root}_1" }.takeIf { it }
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Instance.eventually("the sender's progress notification gone") { notifications.allNotifications.none { it.channelId == "peer_transfers" } }
    }

    @Test
    fun aTransferCancelledMidwayFromEitherSideResumesWhereItStopped() {
        val (tree, dir) = folder("resumed")
        val files = listOf(source("big.bin", 6_000_000), source("small.txt", 5_000))
        val root = send(files)
        answer(root, tree)
        // Bytes sent on the batch's first row, counted as 0 unless that row is TRANSFERRING, so a
        // cancelled or waiting row never reads as progress.
        val sent = { batch(Instance.rows(app), root).first().let { if (it.state == TransferState.TRANSFERRING) it.completedBytes else 0L } }
        Instance.eventually("A sending") { sent() > 0 }
        PeerTransferEngineSelector.cancelTransfer(app, root)
        Instance.eventually("B saw A's cancel") { states(b.rows(), root).all { it == TransferState.CANCELLED } }
        // Resuming sends a new offer that B must answer. Its reply is the offset B resumes from,
        // which must be above 0 after a partial send.
        assertTrue(PeerTransferEngineSelector.resumeCancelledOutgoing(app, root))
        val first = answer(root, tree).toLong()
        assertTrue("resumed at $first", first > 0)
        Instance.eventually("A sending past $first") { sent() > first }
        // This time B cancels, and the second resume must start beyond the first resume point.
        b.run(Cancel::class, root)
        Instance.eventually("A saw B's cancel") { states(Instance.rows(app), root).all { it == TransferState.CANCELLED } }
        assertTrue(PeerTransferEngineSelector.resumeCancelledOutgoing(app, root))
        assertTrue(answer(root, tree).toLong() > first)
        completed(root, files, dir)
    }

    @Test
    fun aDeclinedOfferCancelsTheSendersRows() {
        val root = send(listOf(source("a.txt", 1_000), source("b.txt", 2_000)))
        answer(root, "decline")
        Instance.eventually("A saw the decline") { states(Instance.rows(app), root) == listOf(TransferState.CANCELLED, TransferState.CANCELLED) }
        assertEquals(listOf("declined_by_receiver", "declined_by_receiver"), batch(Instance.rows(app), root).map { it.error })
        assertTrue(batch(b.rows(), root).isEmpty())
    }

    @Test
    fun anOfflineTargetGetsTheFilesOnceItIsOnline() {
        val (tree, dir) = folder("later")
        // B counts as offline only once its signaling went idle on request and the relay no longer
        // lists its device.
        Instance.eventually("B offline") { b.run(Signaling::class, "off") == "true" && !server.relay.isOnline(bDevice) }
        val files = listOf(source("late.txt", 40_000))
        val root = send(files)
        Instance.eventually("A parked the offer") { states(Instance.rows(app), root) == listOf(TransferState.WAITING_DEVICE) }
        // The pause and pump give any repeated device_offline event time to arrive, so the count
        // of exactly one is meaningful.
        Thread.sleep(2000)
        Instance.pump()
        assertEquals(1, Instance.events.count { it.first == "device_offline" })
        b.run(Signaling::class, "on")
        answer(root, tree)
        completed(root, files, dir)
    }

    @Test
    fun legacyAndMultiEnginesSendToEachOther() {
        val (tree, dir) = folder("mixed")
        // B first runs the multi engine while A stays on legacy; B must answer "multi" and hold
        // only incoming rows for that batch.
        b.run(UseEngine::class, "multi")
        Instance.eventually("B on the multi engine") { b.call("userId").ifEmpty { null } }
        val toMulti = listOf(source("one.txt", 30_000))
        val first = send(toMulti)
        assertEquals("multi", answer(first, tree))
        completed(first, toMulti, dir)
        assertTrue(b.rows().filter { it.rootId == first || it.transferId == first }.all { it.isOutgoing.not() })

        // Each attempt selects legacy on B and then asks its signaling to go idle, repeating until
        // that reports "true"; "on" then starts it again.
        Instance.eventually("B back on legacy") { b.run(UseEngine::class, "legacy").let { b.run(Signaling::class, "off") == "true" } }
        b.run(Signaling::class, "on")
        PeerTransferEngineSelector.setMultiEnabled(app, true)
        Instance.eventually("A on the multi engine") { PeerMultiTransferManager.getInstance(app).isConnected }
        val toLegacy = listOf(source("two.txt", 30_000))
        val second = send(toLegacy)
        // The "0" reply comes from B's legacy branch, while A's rows must show the multi engine
        // sent it.
        assertEquals("0", answer(second, tree)) // the legacy engine's answer
        completed(second, toLegacy, dir)
        assertTrue(batch(Instance.rows(app), second).all { it.viaMultiEngine })
    }

    @Test
    fun rowsWaitingOnTheLegacyEngineCompleteOnTheMultiEngineAfterTheSwitch() {
        val (tree, dir) = folder("switched")
        Instance.eventually("B offline") { b.run(Signaling::class, "off") == "true" && !server.relay.isOnline(bDevice) }
        val files = listOf(source("x.txt", 10_000), source("y.txt", 20_000))
        val root = send(files)
        // Rows parked under the legacy engine are not viaMultiEngine until setMultiEnabled marks
        // the whole batch, all before B comes back online.
        Instance.eventually("A parked the offer") { states(Instance.rows(app), root).all { it == TransferState.WAITING_DEVICE } }
        assertTrue(batch(Instance.rows(app), root).none { it.viaMultiEngine })
        PeerTransferEngineSelector.setMultiEnabled(app, true)
        assertTrue(batch(Instance.rows(app), root).all { it.viaMultiEngine })
        b.run(Signaling::class, "on")
        answer(root, tree)
        completed(root, files, dir)
    }
}
