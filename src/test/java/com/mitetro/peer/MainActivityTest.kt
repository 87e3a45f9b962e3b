/*
 * Drives MainActivity, ShareReceiverActivity and TransfersActivity under Robolectric against a
 * StandInServer with a freshly registered account per test. Some tests send through the UI with
 * the real engines and read the results back as outgoing store rows. Others put StoredTransfer
 * rows directly and broadcast com.mitetro.peer.EVENT so the lists redraw. Helpers find list rows
 * by their text, click through dialogs taken from Robolectric's shown dialogs, and answer pickers
 * through the activity's recorded start-for-result intent.
 */
package com.mitetro.peer

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** The home screen and the full transfer list against the stand-in server and the real engines. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private companion object {
        const val EMAIL = "kim@example.org"
        const val PASSWORD = "kim password"
    }

    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds one test instance per method, so each test gets its own server; stop() closes
     * it.
     */
    private val server = StandInServer().start()
    private val store get() = PeerTransferStore.getInstance(app)

    /**
     * Only registers the account. Signing in is left to each test or to homeController, so
     * signedOutItOpensSignIn starts with no session.
     */
    @Before fun account() {
        System.setProperty("peer.server", server.url)
        runBlocking {
            val api = PeerApiClient()
            api.register(EMAIL, PASSWORD, "Kim", "en", "UTC")
            api.verifyEmail(EMAIL, server.api.lastCode(EMAIL, "verification")!!)
            api.completeRegistration(EMAIL, PASSWORD, "kim_home", "setup", "Setup")
        }
    }

    @After fun stop() {
        Instance.resetSingletons()
        server.close()
        System.clearProperty("peer.server")
    }

    /** Signs in, opens the home screen and waits until it listed the devices. */
    private fun home(intent: Intent = Intent(app, MainActivity::class.java)) = homeController(intent).get()

    private fun homeController(intent: Intent = Intent(app, MainActivity::class.java)) = run {
        // Signs in only when no access token is stored, so a test that already signed in keeps its
        // session.
        if (PeerSessionStore(app).accessToken().isBlank()) Instance.signIn(app, EMAIL, PASSWORD)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        Instance.eventually("devices listed") { controller.get().findViewById<RecyclerView>(R.id.nearbyList).adapter != null }
        controller
    }

    /** Another device of the account, registered from elsewhere; gives its id. */
    private fun device(name: String, platform: String = "linux", model: String = "PC"): String = runBlocking {
        // The device is registered with this account's token, which is why it shows among the home
        // screen's devices; its id is read from data.device.device_id.
        PeerApiClient().post("/peer/devices/register", PeerSessionStore(app).accessToken(), mapOf(
            "installation_id" to "installation-$name", "name" to name, "platform" to platform, "model" to model,
        )).getAsJsonObject("data").getAsJsonObject("device")["device_id"].asString
    }

    private fun file(name: String, text: String) = tmp.newFile(name).apply { writeText(text) }

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun row(name: String, size: Long = 1000) = PeerFileMetadata(name = name, size = size)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Collects the text of every TextView under the view, depth first, for dialogs that have no
     * known view id to probe.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The most recently shown dialog that is still showing and passes probe, or null if there is
     * none.
     */
    private fun shown(probe: (Dialog) -> Boolean) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && probe(it) }

    /**
     * Polls until such a dialog appears; the resource entry name only labels the wait.
     */
    private fun dialog(id: Int): Dialog = Instance.eventually("a dialog with ${app.resources.getResourceEntryName(id)}") {
        shown { it.findViewById<View>(id) != null }
    }

    /**
     * The first row of the list whose fileName text equals name; first throws if there is none.
     */
    private fun transferRow(activity: Activity, listId: Int, name: String) =
        items(activity.findViewById(listId)).first { it.text(R.id.fileName) == name }

    /** Taps a row's action button and the option labelled [option]. */
    private fun act(activity: Activity, name: String, option: Int, listId: Int = R.id.recentTransfersList) {
        transferRow(activity, listId, name).findViewById<View>(R.id.actionButton).performClick()
        items(dialog(R.id.optionsList).findViewById(R.id.optionsList))
            .first { it.text(R.id.optionText) == app.getString(option) }.performClick()
    }

    /** Answers the file or folder picker the screen opened. */
    private fun pick(home: MainActivity, data: Intent) {
        // Takes the next startActivityForResult the screen recorded and returns data with
        // RESULT_OK for that same intent.
        val request = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** In the device dialog chooses [names] (several through multi-select), then sends with [comment]. */
    private fun chooseAndSend(names: List<String>, comment: String) {
        val select = dialog(R.id.deviceList)
        val list = select.findViewById<RecyclerView>(R.id.deviceList)
        fun device(name: String) = items(list).first { it.text(R.id.deviceName) == name }
        // One device is chosen by tapping its row. Several need multi-select switched on, each row
        // tapped, then sendToMultipleBtn.
        if (names.size == 1) {
            device(names[0]).performClick()
        } else {
            select.findViewById<View>(R.id.multiSelectToggle).performClick()
            names.forEach { device(it).performClick() }
            select.findViewById<View>(R.id.sendToMultipleBtn).performClick()
        }
        val confirm = dialog(R.id.commentInput)
        confirm.findViewById<EditText>(R.id.commentInput).setText(comment)
        val send = confirm.findViewById<View>(R.id.confirmBtn)
        // Confirm is clicked only once it is enabled, which the wait's label ties to the files
        // being hashed.
        Instance.eventually("files hashed") { send.isEnabled }
        send.performClick()
    }

    /**
     * Waits, with the longer limit of 20_000 passed to eventually, for exactly count outgoing
     * rows, then sorts them by transferId for a stable order.
     */
    private fun outgoing(count: Int) = Instance.eventually("$count outgoing rows", 20_000) {
        Instance.rows(app).filter { it.isOutgoing }.takeIf { it.size == count }
    }.sortedBy { it.transferId }

    @Test fun signedOutItOpensSignIn() {
        // Only create() runs; with no session the screen must start AuthActivity and finish
        // itself.
        val home = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(AuthActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test fun signedInItShowsThisDeviceTheTrustedDevicesAndRecentTransfers() {
        Instance.signIn(app, EMAIL, PASSWORD)
        device("Laptop")
        device("Tablet", "android")
        // A stored row appears in the recent list without any transfer having run.
        store.put(StoredTransfer(transferId = "tr_report", files = listOf(row("report.pdf")), state = TransferState.COMPLETED, isOutgoing = true))
        val home = home()
        assertEquals(PeerDeviceInfo.displayName(), home.findViewById<TextView>(R.id.thisDeviceTitle).text.toString())
        assertEquals(setOf("Laptop", "Tablet"), items(home.findViewById(R.id.nearbyList)).map { it.text(R.id.deviceName) }.toSet())
        assertEquals(listOf("report.pdf"), items(home.findViewById(R.id.recentTransfersList)).map { it.text(R.id.fileName) })
        // An engine broadcast redraws the recent transfers.
        store.put(StoredTransfer(transferId = "tr_song", files = listOf(row("song.mp3")), state = TransferState.TRANSFERRING))
        app.sendBroadcast(Intent("com.mitetro.peer.EVENT").setPackage(app.packageName).putExtra("event", "transfer_progress"))
        Instance.eventually("the new row") { items(home.findViewById(R.id.recentTransfersList)).size == 2 }
    }

    @Test fun twoPickedFilesGoToOneDeviceWithTheirHashesAndComment() {
        Instance.signIn(app, EMAIL, PASSWORD)
        val laptop = device("Laptop")
        device("Tablet")
        val home = home()
        val files = listOf(file("a.txt", "alpha"), file("b.txt", "beta"))
        home.findViewById<View>(R.id.sendFilesBtn).performClick()
        pick(home, Intent().apply {
            // Two files come back as ClipData, as from a multi-select picker, and each becomes its
            // own outgoing row.
            clipData = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) }
        })
        chooseAndSend(listOf("Laptop"), "for you")
        val rows = outgoing(2)
        assertEquals(listOf("a.txt" to sha256("alpha"), "b.txt" to sha256("beta")), rows.map { it.files.single().let { f -> f.name to f.hash } })
        assertEquals(files.map { Uri.fromFile(it).toString() }, rows.map { it.sourceUri })
        assertTrue(rows.all { it.targetDeviceId == laptop && it.comment == "for you" })
    }

    @Test fun aFolderWithASubfolderGoesToOneDeviceWithRelativePaths() {
        Instance.signIn(app, EMAIL, PASSWORD)
        val laptop = device("Laptop")
        val home = home()
        // Instance.folder gives a tree URI, and the files are written into its directory from
        // treeDir before the picker returns the URI.
        val tree = Instance.folder(app, "album")
        File(Instance.treeDir(tree), "sub").mkdirs()
        File(Instance.treeDir(tree), "one.txt").writeText("one")
        File(Instance.treeDir(tree), "sub/two.txt").writeText("two")
        home.findViewById<View>(R.id.sendFolderBtn).performClick()
        pick(home, Intent().setData(tree))
        chooseAndSend(listOf("Laptop"), "album")
        val files = outgoing(2).map { it.files.single() }.sortedBy { it.name }
        // The relative path is the picked folder's name plus any subfolder, so one.txt sits in
        // album and two.txt in album/sub.
        assertEquals(listOf(Triple("one.txt", "album", sha256("one")), Triple("two.txt", "album/sub", sha256("two"))),
            files.map { Triple(it.name, it.relative_path, it.hash) })
        assertTrue(Instance.rows(app).all { it.targetDeviceId == laptop && it.comment == "album" })
    }

    @Test fun oneFileGoesToTwoDevices() {
        Instance.signIn(app, EMAIL, PASSWORD)
        val targets = setOf(device("Laptop"), device("Tablet"))
        val home = home()
        home.findViewById<View>(R.id.sendFilesBtn).performClick()
        pick(home, Intent().setData(Uri.fromFile(file("plan.txt", "the plan"))))
        chooseAndSend(listOf("Laptop", "Tablet"), "both")
        val rows = outgoing(2)
        assertEquals(targets, rows.map { it.targetDeviceId }.toSet())
        assertTrue(rows.all { it.files.single().hash == sha256("the plan") && it.comment == "both" })
    }

    /** Shares through ShareReceiverActivity; gives the intent it starts MainActivity with. */
    private fun share(intent: Intent): Intent {
        val receiver = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        return shadowOf(receiver).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component!!.className) }
    }

    @Test fun aSharedFileAndASharedTextEachReachTheSendFlowOnce() {
        Instance.signIn(app, EMAIL, PASSWORD)
        device("Laptop")
        val photo = file("photo.jpg", "pixels")
        // The forwarded intent is what ShareReceiverActivity starts MainActivity with; a copy is
        // kept to deliver again later.
        val forwarded = share(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)))
        val again = Intent(forwarded)
        val controller = homeController(forwarded)
        chooseAndSend(listOf("Laptop"), "")
        assertEquals(listOf("photo.jpg"), outgoing(1).map { it.files.single().name })
        // The same intent again (as after a restart) finds the share already taken.
        controller.newIntent(again)
        // No dialog should appear, so there is nothing to poll for; twenty pumps 25 apart give the
        // screen time to show one if it would.
        repeat(20) { Instance.pump(); Thread.sleep(25) }
        assertNull(shown { it.findViewById<View>(R.id.deviceList) != null })

        controller.newIntent(share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at 5")))
        chooseAndSend(listOf("Laptop"), "")
        // The text share becomes a file, and its row is the one not named photo.jpg, with a .txt
        // name and the text's SHA-256.
        val text = outgoing(2).map { it.files.single() }.single { it.name != "photo.jpg" }
        assertTrue(text.name.endsWith(".txt"))
        assertEquals(sha256("see you at 5"), text.hash)
    }

    @Test fun rowActionsPauseResumeCancelAndCancelAll() {
        val home = home()
        // A legacy engine's send, which honours a pause, and a multi engine's, which does not.
        store.put(StoredTransfer(transferId = "tr_run", files = listOf(row("run.bin")), state = TransferState.TRANSFERRING,
            completedBytes = 250, isOutgoing = true, targetDeviceId = "dev_x"))
        store.put(StoredTransfer(transferId = "tr_multi", files = listOf(row("multi.bin")), state = TransferState.TRANSFERRING,
            isOutgoing = true, viaMultiEngine = true, targetDeviceId = "dev_x"))
        store.put(StoredTransfer(transferId = "tr_wait", files = listOf(row("wait.bin")), state = TransferState.WAITING_RECEIVER,
            isOutgoing = true, viaMultiEngine = true, targetDeviceId = "dev_x"))
        // The broadcast carries no event extra, and the wait below shows the list redraws on this
        // action alone.
        app.sendBroadcast(Intent("com.mitetro.peer.EVENT").setPackage(app.packageName))
        Instance.eventually("rows shown") { items(home.findViewById(R.id.recentTransfersList)).size == 3 }
        val status = { name: String -> transferRow(home, R.id.recentTransfersList, name).text(R.id.transferStatus) }
        // 25% is completedBytes 250 of the size 1000 that row() gives every file.
        assertEquals("25%", status("run.bin"))
        transferRow(home, R.id.recentTransfersList, "multi.bin").findViewById<View>(R.id.actionButton).performClick()
        val multiOptions = dialog(R.id.optionsList)
        // The multi engine's row offers no pause option, so its menu is only checked and then
        // dismissed.
        assertTrue(app.getString(R.string.transfers_pause) !in items(multiOptions.findViewById(R.id.optionsList)).map { it.text(R.id.optionText) })
        multiOptions.dismiss()

        act(home, "run.bin", R.string.transfers_pause)
        // Pausing shows the waiting status in place of the percent, and PeerTransferControl
        // records tr_run as paused.
        assertEquals(app.getString(R.string.transfer_status_waiting), status("run.bin"))
        assertTrue(PeerTransferControl.isPaused("tr_run"))
        act(home, "run.bin", R.string.transfers_resume)
        assertEquals("25%", status("run.bin"))
        assertTrue(!PeerTransferControl.isPaused("tr_run"))

        // Cancel needs a confirmation. Cancelling run.bin leaves wait.bin waiting, while
        // cancel-all from wait.bin's menu ends with it cancelled.
        act(home, "run.bin", R.string.common_cancel)
        dialog(R.id.confirmBtn).findViewById<View>(R.id.confirmBtn).performClick()
        assertEquals(app.getString(R.string.transfer_status_cancelled), status("run.bin"))
        assertEquals(app.getString(R.string.transfer_status_waiting), status("wait.bin"))

        act(home, "wait.bin", R.string.common_cancel_all)
        dialog(R.id.cancelAllBtn).findViewById<View>(R.id.cancelAllBtn).performClick()
        Instance.eventually("all cancelled") { status("wait.bin") == app.getString(R.string.transfer_status_cancelled) }
    }

    @Test fun rowActionsOpenRemoveAndDeleteFromDisk() {
        val home = home()
        val tree = Instance.folder(app, "inbox")
        val received = File(Instance.treeDir(tree), "song.mp3").apply { writeText("la la") }
        // The incoming row's destination is a document URI inside the tree, so opening and
        // deleting it both reach song.mp3 on disk.
        val document = DocumentsContract.buildDocumentUriUsingTree(tree, "inbox/song.mp3")
        store.put(StoredTransfer(transferId = "tr_in", destinationUri = document.toString(), files = listOf(row("song.mp3")),
            state = TransferState.COMPLETED))
        store.put(StoredTransfer(transferId = "tr_out", sourceUri = Uri.fromFile(file("sent.txt", "s")).toString(),
            files = listOf(row("sent.txt")), state = TransferState.COMPLETED, isOutgoing = true))
        app.sendBroadcast(Intent("com.mitetro.peer.EVENT").setPackage(app.packageName))
        Instance.eventually("rows shown") { items(home.findViewById(R.id.recentTransfersList)).size == 2 }

        // Tapping a completed incoming row starts ACTION_VIEW on its document URI.
        transferRow(home, R.id.recentTransfersList, "song.mp3").performClick()
        val view = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to document, view.action to view.data)

        act(home, "sent.txt", R.string.common_delete)
        val sentDialog = dialog(R.id.removeHistoryBtn)
        // For an outgoing row the delete dialog hides deleteFromDiskBtn, so only the history entry
        // can be removed.
        assertEquals(View.GONE, sentDialog.findViewById<View>(R.id.deleteFromDiskBtn).visibility)
        sentDialog.findViewById<View>(R.id.removeHistoryBtn).performClick()
        assertNull(store.find("tr_out"))

        act(home, "song.mp3", R.string.common_delete)
        dialog(R.id.deleteFromDiskBtn).findViewById<View>(R.id.deleteFromDiskBtn).performClick()
        assertTrue(!received.exists() && store.find("tr_in") == null)
        // With both rows removed, the list shows its empty text.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.emptyText).visibility)
    }

    @Test fun resumingACancelledTransferNeedsItsSourceFiles() {
        val home = home()
        val gone = file("gone.txt", "g")
        for ((id, source) in listOf("tr_gone" to gone, "tr_kept" to file("kept.txt", "k"))) {
            store.put(StoredTransfer(transferId = id, sourceUri = Uri.fromFile(source).toString(), files = listOf(row(source.name)),
                state = TransferState.CANCELLED, isOutgoing = true, viaMultiEngine = true, targetDeviceId = "dev_x"))
        }
        // gone.txt is deleted after its row is stored, so only kept.txt still has a source to
        // resume from.
        gone.delete()
        app.sendBroadcast(Intent("com.mitetro.peer.EVENT").setPackage(app.packageName))
        Instance.eventually("rows shown") { items(home.findViewById(R.id.recentTransfersList)).size == 2 }

        act(home, "gone.txt", R.string.transfers_resume)
        Instance.eventually("the unavailable dialog") { shown { app.getString(R.string.main_resume_unavailable_title) in texts(it.window!!.decorView) } }
        // A missing source shows the unavailable dialog and leaves the row CANCELLED.
        assertEquals(TransferState.CANCELLED, store.find("tr_gone")!!.state)

        act(home, "kept.txt", R.string.transfers_resume)
        Instance.eventually("resumed") { store.find("tr_kept")!!.state != TransferState.CANCELLED }
    }

    @Test fun theFullListShowsEveryFileWithTheSameActions() {
        (1..6).forEach { store.put(StoredTransfer(transferId = "tr_$it", files = listOf(row("f$it.bin")), state = TransferState.COMPLETED, createdAt = it * 1000L)) }
        store.put(StoredTransfer(transferId = "tr_run", files = listOf(row("run.bin")), state = TransferState.TRANSFERRING, isOutgoing = true))
        val list = Robolectric.buildActivity(TransfersActivity::class.java).setup().get()
        // Six completed rows plus run.bin make 7, and both the status line and the list must count
        // all of them.
        assertEquals(app.getString(R.string.transfers_list_count, 7), list.findViewById<TextView>(R.id.transfersStatus).text.toString())
        assertEquals(7, items(list.findViewById(R.id.transfersList)).size)
        act(list, "run.bin", R.string.transfers_pause, R.id.transfersList)
        // In the full list, the paused row's detail line starts with the waiting status.
        assertTrue(transferRow(list, R.id.transfersList, "run.bin").text(R.id.transferDetail).startsWith(app.getString(R.string.transfer_status_waiting)))
    }

    @Test fun reclaimRestoresTheEarlierDeviceId() {
        Instance.signIn(app, EMAIL, PASSWORD)
        // Registers a device with this phone's display name, android platform and model, which the
        // home screen then offers to restore.
        val earlier = device(PeerDeviceInfo.displayName(), "android", PeerDeviceInfo.model)
        val home = home()
        // Signaling must be connected under the new registration before restoreBtn is tapped.
        Instance.eventually("signaling as the new registration") { PeerMultiTransferManager.getInstance(app).isConnected }
        dialog(R.id.restoreBtn).findViewById<View>(R.id.restoreBtn).performClick()
        Instance.eventually("reclaimed") { home.findViewById<TextView>(R.id.statusText).text.toString() == app.getString(R.string.main_reclaim_success) }
        // Signaling reconnects at once, well before the engine's own 5 s retry after the relay drops it.
        Instance.eventually("the restored device online", 3_000) { server.relay.isOnline(earlier) }
        // After the reclaim, the session holds the earlier device id, and the server lists this
        // installation's id on that device.
        assertEquals(earlier, app.getSharedPreferences("peer_session", 0).getString("peer_device_id", null))
        assertEquals(PeerIdentityStore(app).getInstallationId(), server.api.devices.getValue(earlier).installationId)
    }

    @Test fun eachNavigationOpensItsScreen() {
        val home = home()
        // Each control is tapped in turn and must start the named screen; thisDeviceCard opens
        // diagnostics, and the recent transfers title opens the full list.
        for ((id, screen) in listOf(R.id.nav_devices_btn to "DevicesActivity", R.id.nav_personal_cloud_btn to "PersonalCloudActivity",
            R.id.nav_settings_btn to "SettingsActivity", R.id.thisDeviceCard to "DiagnosticsActivity",
            R.id.recentTransfersTitle to "TransfersActivity")) {
            home.findViewById<View>(id).performClick()
            assertEquals("com.mitetro.peer.$screen", shadowOf(home).nextStartedActivity.component!!.className)
        }
    }
}
