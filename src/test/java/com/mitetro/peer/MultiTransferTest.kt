/*
 * Sends files between two signed-in instances of the app using the multi engine. Instance A is
 * this Robolectric app, and instance B is a RemoteInstance that runs in its own JVM against the
 * same StandInServer and the same account. boot creates that account once and signs B in. Each
 * test then signs A in and starts A's engine. send picks files on A as the home screen does. B is
 * driven by the RemoteAction classes Accept, Decline and Cancel, which run inside B, and by named
 * b.call commands. Outcomes are read from each side's stored rows, recorded events and the SHA-256
 * of the received files. Every wait goes through Instance.eventually, and singletons are reset
 * after each test.
 */
package com.mitetro.peer

import android.app.Application
import android.net.Uri
import android.widget.TextView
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** Files between two signed-in instances of the app with the multi engine: A here, B in its own JVM. */
@RunWith(RobolectricTestRunner::class)
class MultiTransferTest {
    companion object {
        /**
         * One account shared by A and B, so A can target one of its own devices.
         */
        private const val EMAIL = "pat@example.org"
        private const val PASSWORD = "pat password"
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        private lateinit var bDevice: String

        /**
         * Runs once for the class. It starts the server, points the property at it and starts B.
         * It then registers, verifies and completes the account, using the verification code the
         * server recorded. Finally it signs B in and starts it.
         */
        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url)
            runBlocking {
                val api = PeerApiClient()
                api.register(EMAIL, PASSWORD, "Pat", "en", "UTC")
                // The `!!` fails the whole class if the server recorded no verification code for
                // EMAIL.
                api.verifyEmail(EMAIL, server.api.lastCode(EMAIL, "verification")!!)
                api.completeRegistration(EMAIL, PASSWORD, "pat_two", "setup", "Setup")
            }
            // The value B returns is its device id, which send targets and the relay online checks
            // use.
            bDevice = b.call("signIn", EMAIL, PASSWORD)
            b.call("start")
        }

        @AfterClass @JvmStatic fun down() {
            // B is closed before the server it is connected to.
            b.close()
            server.close()
            System.clearProperty("peer.server")
        }
    }

    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getInstance again instead of keeping an engine from an earlier
     * test.
     */
    private val engine get() = PeerMultiTransferManager.getInstance(app)

    @Before fun signIn() {
        Instance.record(app)
        Instance.signIn(app, EMAIL, PASSWORD)
        PeerTransferEngineSelector.start(app)
        // Tests start only once A's engine reports a connection.
        Instance.eventually("A connected") { engine.isConnected }
    }

    @After fun reset() = Instance.resetSingletons()

    /** B accepts offer [args0] into the tree [args1], all files, from where its rows say to resume. */
    class Accept : RemoteAction {
        // Returns "" while B has no pending offer for the id, which accept turns into null so it
        // keeps polling. Otherwise it returns the resume offset as text, for example "0" on a
        // first accept.
        override fun run(app: Application, args: List<String>): String {
            val engine = PeerMultiTransferManager.getInstance(app)
            val offer = engine.getPendingOffer(args[0]) ?: return ""
            // When B has no resume point, the offer is accepted from byte 0 of file 0.
            val resume = engine.incomingResume(args[0])
            // indices.toSet() selects every file in the offer.
            engine.acceptIncoming(args[0], Uri.parse(args[1]), offer.files.indices.toSet(), resume?.bytes ?: 0L, resume?.fileIndex ?: 0)
            return (resume?.bytes ?: 0L).toString()
        }
    }

    /** B declines offer [args0] as its offer screen does. */
    class Decline : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            val engine = PeerMultiTransferManager.getInstance(app)
            // Like Accept, it returns "" until the offer exists, so the caller can poll.
            engine.getPendingOffer(args[0]) ?: return ""
            engine.rejectIncoming(args[0])
            return "declined"
        }
    }

    /** B cancels transfer [args0] as the transfer list does. */
    class Cancel : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            PeerTransferEngineSelector.cancelTransfer(app, args[0])
            return ""
        }
    }

    /**
     * The generator is seeded with the size, so equal sizes give identical bytes and each run
     * writes the same content.
     */
    private fun source(name: String, size: Int) = tmp.newFile(name).apply { writeBytes(Random(size).nextBytes(size)) }

    /**
     * Lowercase hex of the digest, compared only between source and received copies.
     */
    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /** Picks [files] the way the home screen does (metadata, hash) and sends them to B. */
    private fun send(files: List<File>): String = runBlocking {
        val transferEngine = PeerTransferEngine(app.contentResolver)
        val uris = files.map { Uri.fromFile(it) }
        val metadata = uris.map { transferEngine.metadata(it).copy(hash = transferEngine.sha256(it)) }
        PeerTransferEngineSelector.enqueueTransfer(app, metadata, uris.map { it.toString() }, engine.authenticatedUserId!!, bDevice)
    }

    /**
     * B answers "folder" with two space-separated parts: the tree string passed to Accept and the
     * directory path read back here.
     */
    private fun folder(name: String): Pair<String, File> = b.call("folder", name).split(" ").let { it[0] to File(it[1]) }

    /**
     * Polls until Accept returns a non-empty answer, then parses it as the byte offset B resumed
     * from.
     */
    private fun accept(root: String, tree: String): Long =
        Instance.eventually("B's offer") { b.run(Accept::class, root, tree).ifEmpty { null } }.toLong()

    /**
     * Keeps the root row and its child rows and sorts them by transfer id. With two or three files
     * this gives file order: "${root}_1" is the second file.
     */
    private fun states(rows: List<StoredTransfer>, root: String) =
        rows.filter { it.transferId == root || it.rootId == root }.sortedBy { it.transferId }.map { it.state }

    /** Taps Resume on the cancelled row of file [name] (transfer [id]) in the full transfer list, as a person would. */
    private fun resumeFromTheList(name: String, id: String) = Robolectric.buildActivity(TransfersActivity::class.java).setup().use { list ->
        items(list.get().findViewById(R.id.transfersList)).first { it.findViewById<TextView>(R.id.fileName).text == name }.performClick()
        items(ShadowDialog.getLatestDialog().findViewById(R.id.optionsList))
            .first { it.findViewById<TextView>(R.id.optionText).text == app.getString(R.string.transfers_resume) }.performClick()
        Instance.eventually("resumed") { Instance.rows(app).single { it.transferId == id }.state != TransferState.CANCELLED }
    }

    @Test
    fun twoFilesArriveVerifiedInTheChosenFolder() {
        val (tree, dir) = folder("inbox")
        val files = listOf(source("notes.txt", 20_000), source("clip.bin", 3_000_000))
        val root = send(files)
        accept(root, tree)
        val done = listOf(TransferState.COMPLETED, TransferState.COMPLETED)
        // Both sides must show every file as COMPLETED before the hashes are compared.
        Instance.eventually("both sides completed") { states(Instance.rows(app), root) == done && states(b.rows(), root) == done }
        files.forEach { assertEquals(sha256(it), sha256(File(dir, it.name))) }
        val progress = { events: List<Pair<String, com.google.gson.JsonObject>> ->
            events.filter { it.first == "transfer_progress" && it.second["transfer_id"].asString == "${root}_1" }.map { it.second["progress"].asLong }
        }
        // A progress value strictly between 0 and 3,000,000 for the second file shows that at
        // least one report came mid-file and not only at the end.
        assertTrue(progress(Instance.events).any { it in 1 until 3_000_000 })
        assertTrue(progress(b.events()).any { it in 1 until 3_000_000 })
    }

    @Test
    fun aDeclinedOfferEndsDeclinedOnTheSender() {
        val root = send(listOf(source("a.txt", 1_000), source("b.txt", 2_000)))
        Instance.eventually("B's offer") { b.run(Decline::class, root).ifEmpty { null } }
        Instance.eventually("A's rows declined") {
            // Both rows of the declined root end CANCELLED with the declined-by-receiver error.
            Instance.rows(app).filter { it.rootId == root }.map { it.state to it.error } ==
                List(2) { TransferState.CANCELLED to PeerMultiTransferManager.ERROR_DECLINED_BY_RECEIVER }
        }
    }

    @Test
    fun aTransferCancelledMidwayFromEitherSideResumesFromWhereItStopped() {
        // Runs once with A cancelling and once with B cancelling, each pass using its own folder
        // and file names.
        for (side in listOf("A", "B")) {
            val (tree, dir) = folder("cancel$side")
            val files = listOf(source("small$side.txt", 10_000), source("big$side.bin", 8_000_000))
            val root = send(files)
            accept(root, tree)
            // Waits until B has written some of the 8,000,000-byte file, so the cancel falls
            // mid-transfer.
            Instance.eventually("B midway") { b.rows().firstOrNull { it.transferId == "${root}_1" }?.completedBytes?.takeIf { it > 0 } }
            if (side == "A") PeerTransferEngineSelector.cancelTransfer(app, root) else b.run(Cancel::class, root)
            // The small file has already finished, so only the big one ends cancelled.
            val cancelled = listOf(TransferState.COMPLETED, TransferState.CANCELLED)
            Instance.eventually("both cancelled") { states(Instance.rows(app), root) == cancelled && states(b.rows(), root) == cancelled }
            assertTrue(File(dir, files[1].name).length() < files[1].length())

            // Marks how many events exist before the resume, so the progress check reads only
            // later events.
            val seen = Instance.events.size
            resumeFromTheList(files[1].name, "${root}_1")
            val resumedAt = accept(root, tree)
            assertTrue("resumes past byte 0", resumedAt > 0)
            val done = listOf(TransferState.COMPLETED, TransferState.COMPLETED)
            Instance.eventually("both completed") { states(Instance.rows(app), root) == done && states(b.rows(), root) == done }
            files.forEach { assertEquals(sha256(it), sha256(File(dir, it.name))) }
            // The first progress after the resume must exceed the resume offset. If counting
            // restarted from 0, the first value would fall at or below it.
            val firstProgress = Instance.events.drop(seen).first { it.first == "transfer_progress" }.second["progress"].asLong
            assertTrue("first progress $firstProgress after resuming at $resumedAt", firstProgress > resumedAt)
        }
    }

    @Test
    fun anOfflineTargetGetsTheFilesOnceItConnects() {
        // With B stopped and the relay reporting it offline, A's row must wait in WAITING_DEVICE
        // until B starts again.
        b.call("stop")
        Instance.eventually("B offline") { !server.relay.isOnline(bDevice) }
        val (tree, dir) = folder("later")
        val file = source("later.txt", 50_000)
        val root = send(listOf(file))
        Instance.eventually("A waits for B") { states(Instance.rows(app), root) == listOf(TransferState.WAITING_DEVICE) }
        b.call("start")
        Instance.eventually("B online") { server.relay.isOnline(bDevice) }
        accept(root, tree)
        Instance.eventually("both completed") {
            states(Instance.rows(app), root) == listOf(TransferState.COMPLETED) && states(b.rows(), root) == listOf(TransferState.COMPLETED)
        }
        assertEquals(sha256(file), sha256(File(dir, file.name)))
    }

    @Test
    fun aSourceDeletedBeforeSendingFailsAloneAndTheRestArrive() {
        val (tree, dir) = folder("partly")
        val files = listOf(source("one.txt", 30_000), source("two.txt", 40_000), source("gone.txt", 50_000))
        val root = send(files)
        // Deleted after send has already read its metadata and hash, so it is missing only when
        // its bytes are sent.
        files[2].delete()
        accept(root, tree)
        Instance.eventually("A's rows settled") {
            // Only the third row fails; the two files still present complete.
            states(Instance.rows(app), root) == listOf(TransferState.COMPLETED, TransferState.COMPLETED, TransferState.FAILED)
        }
        // The row's error may become B's echo ("Remote error"); the failure A reports gives the cause.
        Instance.eventually("A's failure report") { Instance.events.any { it.first == "transfer_failed" && it.second["error"].asString.startsWith("Source file is unavailable") } }
        // Only B's first two rows are checked, since the third file never arrives.
        Instance.eventually("B has the two files") { states(b.rows(), root).take(2) == listOf(TransferState.COMPLETED, TransferState.COMPLETED) }
        files.take(2).forEach { assertEquals(sha256(it), sha256(File(dir, it.name))) }
    }
}
