package com.mitetro.peer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import standin.StandInServer

/** PersonalCloudActivity on A browsing, fetching from and uploading to B's shared folders; B in its own JVM. */
@RunWith(RobolectricTestRunner::class)
class PersonalCloudTest {
    /**
     * JUnit builds a fresh test instance for each method, but this state is shared by every test.
     * A test that stops B must start it again before it ends, as the finally in
     * aRootNotSharedWithAOrBOfflineGivesAnErrorNotAHang does.
     */
    companion object {
        private const val EMAIL = "cloud@example.org"
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        private lateinit var bDevice: String

        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url)
            Cloud.account(server, EMAIL)
            bDevice = b.call("signIn", EMAIL, "$EMAIL pw")
            b.call("start")
            // Runs once, after start, for all tests of the class.
            b.run(Cloud.CloudHost::class)
        }

        @AfterClass @JvmStatic fun down() {
            // B is closed before the server it talks to.
            b.close()
            server.close()
            System.clearProperty("peer.server")
        }
    }

    /**
     * A's application; A's engine and screens run in it.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var aDevice: String
    /**
     * Null until browse or a test builds a screen; stop skips teardown when it is still null.
     */
    private var screen: ActivityController<PersonalCloudActivity>? = null

    @Before fun start() {
        aDevice = Cloud.startA(app, EMAIL)
    }

    @After fun stop() {
        // The screen goes first, while A is still running, then A is stopped.
        screen?.pause()?.stop()?.destroy()
        Cloud.stopA(app, aDevice)
    }

    /** B shares [folder] holding [files] with [allowed] ("*" all); gives its root id and directory. */
    private fun share(folder: String, allowed: String, vararg files: Pair<String, String>): Pair<String, File> =
        b.run(Cloud.Share::class, folder, allowed, *files.flatMap { listOf(it.first, it.second) }.toTypedArray())
            .split(" ").let { it[0] to File(it[1]) }

    /** Opens the cloud screen and browses B's root [rootName]. */
    private fun browse(rootName: String): Activity {
        // Keeping the controller in screen lets @After pause, stop and destroy it.
        val activity = Robolectric.buildActivity(PersonalCloudActivity::class.java).setup().also { screen = it }.get()
        activity.findViewById<android.view.View>(R.id.pickDeviceButton).performClick()
        Cloud.choose("Test device")
        Cloud.choose(rootName)
        return activity
    }

    private fun browseTexts(activity: Activity) = Cloud.texts(activity.findViewById<ViewGroup>(R.id.browseContainer))

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.personalCloudStatus).text.toString()

    /**
     * What A shows as status or as the last browse row when a request to B fails. The tests expect
     * it for a refused upload, a root no longer shared with A, and B offline.
     */
    private val error = "Error: Network error. Try again."

    /** Taps "Upload here" and picks [file] in the document picker. */
    private fun upload(activity: Activity, file: File) {
        // Cleared first so that a wait on the status sees this upload's own outcome. The second
        // and third uploads in aUploadsIntoBsSubfolder… both end on this same error text, which
        // would otherwise still be showing from the one before.
        activity.findViewById<TextView>(R.id.personalCloudStatus).text = ""
        // Only the direct children of browseContainer are searched; first throws if no row reads
        // "Upload here".
        val container = activity.findViewById<ViewGroup>(R.id.browseContainer)
        (0 until container.childCount).map { container.getChildAt(it) }.first { (it as? TextView)?.text?.toString() == "Upload here" }.performClick()
        // The tap started the document picker for a result; answering it with RESULT_OK and the
        // file's URI stands in for the user's choice.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Opens the actions of file row [name] and picks [option]. */
    private fun act(activity: Activity, name: String, option: String) {
        Cloud.row(activity, name).findViewById<android.view.View>(R.id.fileActionButton).performClick()
        Cloud.choose(option)
    }

    /** The roots A shares with B, as B lists them (A answers meanwhile). */
    private fun roots(aUser: String) = Cloud.pumping { b.run(Cloud.Roots::class, aUser, aDevice) }

    /**
     * True when some row of B's transfers holds just the file [name] in [state]. single() throws
     * on a row with more or fewer than one file.
     */
    private fun bRow(name: String, state: TransferState) = b.rows().any { it.files.single().name == name && it.state == state }

    /**
     * Browsing a subfolder and coming back up; then a copy of a folder into itself, asked from A,
     * is refused.
     */
    @Test
    fun aBrowsesTheFolderBSharedWithItAndItsSubfolderButCannotCopyAFolderIntoItself() {
        // Shared with A's device only; the nested path makes a live subfolder on B.
        val (rootId, dir) = share("Music", aDevice, "song.mp3" to "la la", "live/encore.ogg" to "encore")
        val activity = browse("Music")
        Cloud.row(activity, "live").performClick()
        // Called only to require the row, so the listing below is compared after live's contents
        // are in.
        Cloud.row(activity, "encore.ogg")
        assertEquals(listOf("Test device / Music / live", "Up", "Upload here", "encore.ogg"), browseTexts(activity))
        Cloud.row(activity, "Up").performClick()
        Cloud.row(activity, "song.mp3")
        assertEquals(listOf("Test device / Music", "Upload here", "live", "song.mp3"), browseTexts(activity))
        // Into live and straight back up: live's listing, still on its way, stays out of the top level.
        Cloud.row(activity, "live").performClick()
        Cloud.row(activity, "Up").performClick()
        Cloud.row(activity, "song.mp3")
        // About a second of pumping (50 rounds of 20 ms) lets a late reply for live arrive before
        // the top-level listing is checked again.
        repeat(50) { Instance.pump(); Thread.sleep(20) }
        assertEquals(listOf("Test device / Music", "Upload here", "live", "song.mp3"), browseTexts(activity))

        // A and B share one account, so A's user id is the owner the copy request names.
        val bUser = PeerMultiTransferManager.getInstance(app).authenticatedUserId!!
        // The destination live/again lies under the source live itself, so the request must fail
        // with this message.
        val intoItself = runCatching { Cloud.pumping { PersonalCloudRemoteService.getInstance(app).copyRemote(bUser, bDevice, rootId, "live", "live/again") } }
        assertEquals("Cannot place a folder inside itself.", intoItself.exceptionOrNull()?.message)
        // Nothing was created on B: live still holds only encore.ogg.
        assertEquals(listOf("encore.ogg"), dir.resolve("live").list()!!.toList())
    }

    @Test
    fun aDownloadsBsFileIntoItsReceiveFolderAndIsRefusedWithoutOne() {
        // "*" shares the root with every device.
        val (_, dir) = share("Photos", "*", "beach.jpg" to "-")
        // 400,000 seeded random bytes replace the placeholder content, so the received copy can be
        // compared byte for byte.
        val bytes = Random(3).nextBytes(400_000).also { File(dir, "beach.jpg").writeBytes(it) }
        val activity = browse("Photos")
        act(activity, "beach.jpg", "Download")
        // With no default receive folder on A, B's offer ends CANCELLED, yet A's screen still
        // reports the request.
        Instance.eventually("B's offer refused for want of a receive folder") { bRow("beach.jpg", TransferState.CANCELLED) }
        Instance.eventually("the request acknowledged") { status(activity) == "Download requested." }

        val inbox = Instance.folder(app, "Downloads")
        // commit() writes synchronously, so the Download below already sees the folder.
        app.getSharedPreferences("peer_settings", 0).edit().putString("default_receive_folder_uri", inbox.toString()).commit()
        act(activity, "beach.jpg", "Download")
        val arrived = File(Instance.treeDir(inbox), "beach.jpg")
        // Both B's completed row and the full length are awaited before the bytes are compared.
        Instance.eventually("the download") { bRow("beach.jpg", TransferState.COMPLETED) && arrived.length() == 400_000L }
        assertArrayEquals(bytes, arrived.readBytes())
    }

    @Test
    fun aUploadsIntoBsSubfolderUnlessUploadsAreOffOrTheRootIsNotShared() {
        // Shared with A's device only; papers is the subfolder the upload goes into.
        val (rootId, dir) = share("Inbox", aDevice, "papers/old.txt" to "old")
        val activity = browse("Inbox")
        Cloud.row(activity, "papers").performClick()
        Cloud.row(activity, "old.txt")
        val bytes = Random(4).nextBytes(300_000)
        val file = File.createTempFile("report", ".pdf").apply { writeBytes(bytes); deleteOnExit() }
        upload(activity, file)
        // The upload lands in the folder being browsed, papers, under the temp file's own name.
        val arrived = File(dir, "papers/${file.name}")
        Instance.eventually("the upload") { arrived.length() == 300_000L && bRow(file.name, TransferState.COMPLETED) }
        assertArrayEquals(bytes, arrived.readBytes())
        assertEquals("Upload started.", status(activity))

        // With can_upload off for A's device, the same upload must come back as the error.
        Cloud.permissions(app, aDevice, "can_upload" to false)
        upload(activity, file)
        Instance.eventually("the refusal without can_upload", 10_000) { status(activity) == error }
        Cloud.permissions(app, aDevice, "can_upload" to true)
        // Restricting the root to B's own device removes A from it while uploads are allowed
        // again.
        b.run(Cloud.Allow::class, rootId, bDevice)
        upload(activity, file)
        Instance.eventually("the refusal once the root is not shared with A", 10_000) { status(activity) == error }
        // Only the first upload left a row at B; neither refused upload created one.
        assertEquals(1, b.rows().count { it.files.single().name == file.name })
    }

    @Test
    fun aRootNotSharedWithAOrBOfflineGivesAnErrorNotAHang() {
        val (rootId, _) = share("Notes", aDevice, "todo.txt" to "milk")
        val activity = browse("Notes")
        Cloud.row(activity, "todo.txt")
        // The root is limited to B's device; pausing and resuming the screen brings the refusal
        // into the browse list instead of leaving it waiting.
        b.run(Cloud.Allow::class, rootId, bDevice)
        screen!!.pause().resume()
        Instance.eventually("the refusal", 10_000) { browseTexts(activity).lastOrNull() == error }

        // The finally restarts B and waits until the relay sees it online again, since the
        // following tests use the same B.
        b.call("stop")
        try {
            Instance.eventually("B offline") { !server.relay.isOnline(bDevice) }
            // Picking B again while it is offline must end on an error status.
            activity.findViewById<android.view.View>(R.id.pickDeviceButton).performClick()
            Cloud.choose("Test device")
            // The error of the failed request, or the offline notice that may come after it.
            Instance.eventually("the offline error", 10_000) { status(activity) in setOf(error, "The device is offline.") }
        } finally {
            b.call("start")
            Instance.eventually("B back") { server.relay.isOnline(bDevice) }
        }
    }

    @Test
    fun removingARootOrChangingItsDevicesChangesWhatTheHostAnswers() {
        // A adds its own folder through the tree picker; roots then shows what B gets back from A.
        val tree = Instance.folder(app, "Shared")
        val activity = Robolectric.buildActivity(PersonalCloudActivity::class.java).setup().also { screen = it }.get()
        activity.findViewById<android.view.View>(R.id.addFolderButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        val aUser = PeerMultiTransferManager.getInstance(app).authenticatedUserId.toString()
        assertEquals("Shared", roots(aUser))

        // A lambda, so each use finds the first card as the list currently shows it.
        val card = { activity.findViewById<ViewGroup>(R.id.rootsContainer).getChildAt(0) }
        fun allowB(allowed: Boolean) {
            // Taps the card on each round until a showing dialog appears. It then sets the row at
            // bDevice's position in Cloud.trustedIds, which assumes the dialog lists devices in
            // that order.
            val dialog = Instance.eventually("the access dialog") { card().performClick(); ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            dialog.findViewById<ViewGroup>(R.id.deviceList).getChildAt(Cloud.trustedIds(app).indexOf(bDevice))
                .findViewById<CheckBox>(R.id.deviceCheck).isChecked = allowed
            dialog.findViewById<android.view.View>(R.id.saveBtn).performClick()
        }
        allowB(false)
        // With B unticked, the summary names the devices left and B sees no root.
        assertTrue(card().findViewById<TextView>(R.id.rootAccessSummary).text.startsWith("Shared with Test device"))
        assertEquals("", roots(aUser))
        allowB(true)
        // With every device ticked, the summary no longer lists them.
        assertEquals("All trusted devices", card().findViewById<TextView>(R.id.rootAccessSummary).text.toString())
        assertEquals("Shared", roots(aUser))

        // Delete asks first; the dialog's positive button removes the root.
        card().findViewById<android.view.View>(R.id.rootDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("", roots(aUser))
    }

    @Test
    fun bSendsItsFileToAThirdDeviceWhenItsOwnAccountAsksOnly() {
        val (rootId, dir) = share("Videos", "*", "trip.mp4" to "-")
        val bytes = Random(5).nextBytes(200_000).also { File(dir, "trip.mp4").writeBytes(it) }
        val other = "other@example.org"
        // C belongs to another account; use closes that instance when the block ends.
        Cloud.account(server, other)
        RemoteInstance.start(server.url, "c").use { c ->
            val cDevice = c.call("signIn", other, "$other pw")
            c.call("start")
            // B's create answers "<pairing> <code>"; C joins with the code and B then confirms, in
            // that order.
            val (pairing, code) = b.run(Cloud.Pairing::class, "create").split(" ")
            c.run(Cloud.Pairing::class, "join", code)
            b.run(Cloud.Pairing::class, "confirm", pairing)
            val aUser = PeerMultiTransferManager.getInstance(app).authenticatedUserId.toString()
            Instance.eventually("C online") { server.relay.isOnline(cDevice) }
            // C, another account's device, asks B to send the file to A: B refuses.
            c.run(Cloud.RemoteSend::class, aUser, bDevice, rootId, "trip.mp4", aUser, aDevice)

            val activity = browse("Videos")
            act(activity, "trip.mp4", "Send to…")
            Cloud.choose("Test device")
            assertEquals("Sending requested.", status(activity))
            // C answers "<tree> <inbox>": the tree to accept into and the directory where the
            // files land.
            val (tree, inbox) = c.call("folder", "Inbox").split(" ")
            // AcceptAll answers empty until an offer has reached C; ifEmpty turns that into null
            // so the wait goes on.
            Instance.eventually("the offer at C") { c.run(Cloud.AcceptAll::class, tree).ifEmpty { null } }
            val arrived = File(inbox, "trip.mp4")
            Instance.eventually("the file at C") { arrived.length() == 200_000L && bRow("trip.mp4", TransferState.COMPLETED) }
            assertArrayEquals(bytes, arrived.readBytes())
            // B's only trip.mp4 row targets C. A's request went out, and C's own request for a
            // send to A made no row.
            assertEquals(listOf(cDevice), b.rows().filter { it.files.single().name == "trip.mp4" }.map { it.targetDeviceId })
        }
    }
}
