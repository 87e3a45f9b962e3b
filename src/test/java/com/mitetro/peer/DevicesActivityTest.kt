/*
 * Robolectric tests of DevicesActivity, run against one StandInServer and one second app instance
 * B, which are shared by the whole class. Each test builds accounts, devices and pairings on the
 * server through PeerApiClient and signs this process in with Instance.signIn. It then opens the
 * activity and waits with Instance.eventually until the status line settles. After that it reads
 * the list as text through rows() and drives popup menus and dialogs by view id. Engine singletons
 * are reset after every test because they outlive the Application.
 */
package com.mitetro.peer

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInApi
import standin.StandInServer

/** The devices screen against the stand-in: an account with this device, a second own device and a paired device of another user. */
@RunWith(RobolectricTestRunner::class)
class DevicesActivityTest {
    /**
     * Created once per class, because B runs in its own JVM and boots slowly; every test shares
     * the server and B.
     */
    companion object {
        const val PW = "long password"
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        /**
         * Numbers the accounts of each world() call so names never repeat on the shared server:
         * the first call makes ann_1 and bob_1, the next ann_2 and bob_2.
         */
        private var users = 0

        /**
         * The server must be up before B starts, because B receives its URL as an argument; this
         * process receives the URL through the peer.server property.
         */
        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url)
            // B signs in as kim_own and starts its engine; only the backup test uses this account,
            // where B is the one other device listed.
            b.call("signIn", account(server, "kim_own"), PW)
            b.call("start")
        }

        /**
         * Tears down in reverse order of boot and clears the property so later test classes don't
         * inherit it.
         */
        @AfterClass @JvmStatic fun down() {
            b.close()
            server.close()
            System.clearProperty("peer.server")
        }

        /** A new verified account with a username; gives its e-mail. */
        fun account(server: StandInServer, user: String): String = runBlocking {
            val api = PeerApiClient()
            val email = "$user@example.org"
            api.register(email, PW, user, "en", "UTC")
            api.verifyEmail(email, server.api.lastCode(email, "verification")!!)
            api.completeRegistration(email, PW, user, "setup-$user", "Setup")
            email
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val api = PeerApiClient()

    /**
     * Runs after each test so the next Instance.signIn or open() starts without engines bound to a
     * previous Application.
     */
    @After fun reset() = Instance.resetSingletons()

    /**
     * The current session's token in this process; it exists only after Instance.signIn.
     */
    private fun token() = PeerSessionStore.getInstance(app).accessToken()

    /** Another installation of [email]'s account, registered as a device; gives its token and device id. */
    private fun device(email: String, name: String, platform: String, model: String) = runBlocking {
        val token = api.login(email, PW, "inst-$name", name).accessToken
        token to api.post("/peer/devices/register", token, mapOf("installation_id" to "inst-$name", "name" to name,
            "platform" to platform, "model" to model)).getAsJsonObject("data").getAsJsonObject("device")["device_id"].asString
    }

    /**
     * The creator makes a pairing, the joiner joins by its short code, and then the creator
     * confirms it by pairing id; the confirm must come after the join.
     */
    private fun pair(creatorToken: String, joinerToken: String) = runBlocking {
        val created = api.createPairing(creatorToken)
        api.joinPairingByCode(joinerToken, created["short_code"].asString)
        api.confirmPairing(creatorToken, created.getAsJsonObject("pairing")["pairing_id"].asString)
    }

    private class World(val aDevice: String, val laptop: String, val bobToken: String, val bobDevice: String)

    /** A signed in as a new account with a laptop of its own and Bob's phone paired. */
    private fun world(): World {
        /**
         * Ann takes the next number and Bob reuses it, so both accounts of one world share a
         * suffix.
         */
        val email = account(server, "ann_${++users}")
        /**
         * This process becomes Ann's "Test device", the device the list is expected to leave out.
         */
        val aDevice = Instance.signIn(app, email, PW)
        val laptop = device(email, "Work laptop", "windows", "ThinkPad").second
        val (bobToken, bobDevice) = device(account(server, "bob_$users"), "Bob phone", "android", "Pixel 8")
        /**
         * Ann's own session creates the pairing and Bob joins it.
         */
        pair(token(), bobToken)
        return World(aDevice, laptop, bobToken, bobDevice)
    }

    /**
     * Every call builds a fresh activity through its setup lifecycle; tests use this to check what
     * survives a new screen.
     */
    private fun open() = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.devicesStatus).text.toString()

    /**
     * Skips the container's first two children; the rest are section headers (plain TextViews) and
     * device rows.
     */
    private fun rowViews(a: Activity): List<View> = a.findViewById<LinearLayout>(R.id.devicesContainer).let { c -> (2 until c.childCount).map(c::getChildAt) }

    /** The list as text: "# section" headers and "name | detail | last seen" rows. */
    private fun rows(a: Activity) = rowViews(a).map { v ->
        if (v is TextView) "# ${v.text}" else listOf(R.id.deviceName, R.id.deviceDetail, R.id.deviceLastSeen)
            .joinToString(" | ") { id -> v.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text else "-" } }
    }

    /**
     * Throws if no row has that name, so callers look a row up only once the list shows it.
     */
    private fun row(a: Activity, name: String) = rowViews(a).first { it !is TextView && it.findViewById<TextView>(R.id.deviceName).text == name }

    /**
     * Dialogs opened from a dialog stack up, so this returns the innermost one still open.
     */
    private fun latest() = ShadowDialog.getLatestDialog()

    /** Taps [name]'s row and then [option] in its menu. */
    private fun menu(a: Activity, name: String, option: Int) {
        // A row tap opens a popup window, and the option is looked up in that popup's content
        // view.
        row(a, name).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(option).performClick()
    }

    private fun <T : View> Dialog.view(id: Int): T = findViewById(id)

    /**
     * Reads SwipeRefreshLayout's private mListener by reflection and calls it, which runs the
     * activity's pull-to-refresh handler without a touch gesture.
     */
    private fun refresh(a: Activity) {
        val layout = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test fun listLeavesThisDeviceOutAndShowsSectionsIconsNearbyAndLastSeen() {
        val w = world()
        val a = open()
        // Two devices, the laptop and Bob's phone; this process's own device is not counted.
        Instance.eventually("the list") { status(a) == "2 devices" }
        assertEquals(listOf("# My devices", "Work laptop | windows · ThinkPad · Your device | -",
            "# Trusted devices", "Bob phone | android · Pixel 8 · trusted | -"), rows(a))
        // Gives the resource id the row's icon was created from, so the platform maps to an icon:
        // windows to win, android to android.
        val icon = { name: String -> shadowOf(row(a, name).findViewById<ImageView>(R.id.deviceIcon).drawable).createdFromResId }
        assertEquals(R.mipmap.device_win_foreground, icon("Work laptop"))
        assertEquals(R.mipmap.device_android_foreground, icon("Bob phone"))
        // The colour dot stays hidden until a colour is picked.
        assertEquals(View.GONE, row(a, "Bob phone").findViewById<View>(R.id.colorDot).visibility)

        // Bob's phone is found on the LAN, then lost: nearby while there, seen just now after.
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val service = NsdServiceInfo().apply { serviceName = "mitetro-peer-bob"; serviceType = "_sizialpeer._tcp." }
        // The activity has registered exactly one discovery listener for this type; finding the
        // service makes it start a resolve.
        nsd.getDiscoveryListeners("_sizialpeer._tcp.")!!.single().onServiceFound(service)
        // The resolved info carries the installation id in device_id, and that is how it is
        // matched to Bob's row.
        nsd.getResolveListeners(service)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = service.serviceName; setAttribute("device_id", "inst-Bob phone")
        })
        // While the service is resolved, "Nearby" replaces "trusted" and the last-seen column
        // stays hidden.
        Instance.eventually("nearby") { rows(a).last() == "Bob phone | android · Pixel 8 · Nearby | -" }
        assertEquals(View.VISIBLE, row(a, "Bob phone").findViewById<View>(R.id.onlineIndicator).visibility)
        nsd.getDiscoveryListeners("_sizialpeer._tcp.")!!.single().onServiceLost(service)
        // After the loss the detail reverts to "trusted" and the last-seen column shows "Online".
        Instance.eventually("last seen") { rows(a).last() == "Bob phone | android · Pixel 8 · trusted | Online" }

        // Pull-to-refresh fetches a device added meanwhile.
        device("ann_$users@example.org", "Tablet", "ipados", "iPad")
        refresh(a)
        Instance.eventually("refreshed") { status(a) == "3 devices" }
        assertEquals(R.mipmap.device_iphone_foreground, shadowOf(row(a, "Tablet").findViewById<ImageView>(R.id.deviceIcon).drawable).createdFromResId)
        assertFalse(rows(a).any { it.startsWith("Test device") })
        // Instance.signIn stores its device id under peer_device_id in the peer_session
        // preferences.
        assertEquals(w.aDevice, app.getSharedPreferences("peer_session", 0).getString("peer_device_id", null))
    }

    @Test fun editSavesNicknameAndColourLocally() {
        world()
        val a = open()
        Instance.eventually("the list") { status(a) == "2 devices" }
        menu(a, "Work laptop", R.id.editOption)
        val edit = latest()
        val name = edit.view<EditText>(R.id.nameInput)
        assertEquals("Work laptop", name.text.toString())
        name.setText("Desk PC")
        // Opens the colour picker over the edit dialog.
        edit.view<View>(R.id.colorRow).performClick()
        val picker = latest()
        picker.view<ViewGroup>(R.id.colorGrid).getChildAt(1).performClick()
        // The picker is closed with its cancel button, yet colorClear appears on the edit dialog,
        // so tapping the swatch has already taken the colour.
        picker.view<View>(R.id.cancelBtn).performClick()
        // The captured edit dialog is used here, because latest() returned the picker a moment
        // ago.
        Instance.eventually("colour picked") { edit.view<View>(R.id.colorClear).visibility == View.VISIBLE }
        edit.view<View>(R.id.saveBtn).performClick()
        Instance.eventually("renamed") { rowViews(a).any { it !is TextView && it.findViewById<TextView>(R.id.deviceName).text == "Desk PC" } }

        // A new screen shows the nickname and colour; Bob's phone, never renamed, keeps its own name.
        val again = open()
        Instance.eventually("reloaded") { status(again) == "2 devices" }
        assertEquals(listOf("# My devices", "Desk PC | windows · ThinkPad · Your device | -",
            "# Trusted devices", "Bob phone | android · Pixel 8 · trusted | -"), rows(again))
        val dot = row(again, "Desk PC").findViewById<View>(R.id.colorDot)
        assertEquals(View.VISIBLE, dot.visibility)
        // Checks the exact colour of the swatch at index 1 in the grid.
        assertEquals(0xFF4285F4.toInt(), (dot.background as ColorDrawable).color)

        // An emptied name field keeps the nickname (the dialog cannot clear it); clearing the colour removes the dot.
        menu(again, "Desk PC", R.id.editOption)
        latest().view<EditText>(R.id.nameInput).setText("  ")
        // With the name blank and the colour cleared, saving should only drop the dot.
        latest().view<View>(R.id.colorClear).performClick()
        latest().view<View>(R.id.saveBtn).performClick()
        Instance.eventually("dot cleared") { row(again, "Desk PC").findViewById<View>(R.id.colorDot).visibility == View.GONE }
    }

    @Test fun permissionsSendOnlyTheChangedFlags() {
        val w = world()
        val a = open()
        Instance.eventually("the list") { status(a) == "2 devices" }
        // Reopens Bob's edit dialog and its permissions list, and returns the switches in list
        // order; that order matches StandInApi.PERMISSIONS, as the flags lambda below reads them.
        val open = {
            menu(a, "Bob phone", R.id.editOption)
            latest().view<View>(R.id.permissionsRow).performClick()
            val list = latest().view<LinearLayout>(R.id.permissionsList)
            (0 until list.childCount).map { list.getChildAt(it).findViewById<SwitchMaterial>(R.id.permSwitch) }
        }
        val switches = open()
        // Paired devices may browse and stream.
        assertEquals(listOf(false, true, false, true, false), switches.map { it.isChecked })
        // Only flags 0 and 1 change in the dialog: false→true and true→false.
        switches[0].isChecked = true
        switches[1].isChecked = false
        // Meanwhile uploads are allowed elsewhere; the dialog, which shows them off, must not undo that.
        runBlocking { api.updateTrustedDevicePermissions(token(), w.bobDevice, mapOf("can_upload" to true)) }
        latest().view<View>(R.id.saveBtn).performClick()
        val flags = { runBlocking { api.listTrustedDevices(token()) }.getAsJsonArray("devices").map { it.asJsonObject }
            .single { it["device_id"].asString == w.bobDevice }.let { d -> StandInApi.PERMISSIONS.map { d[it].asBoolean } } }
        // Expected result: flags 0 and 1 come from the dialog, flag 2 keeps the server's true, and
        // flags 3 and 4 are unchanged. This shows the save sent only the two edited flags.
        Instance.eventually("saved") { flags() == listOf(true, false, true, true, false) }
        Instance.eventually("reloaded") { open().map { it.isChecked } == listOf(true, false, true, true, false) }
    }

    @Test fun removeALinkAndRevokeAnOwnDevice() {
        val w = world()
        val a = open()
        Instance.eventually("the list") { status(a) == "2 devices" }
        // Bob unpaired already: the server's refusal shows in the status line and the row stays.
        runBlocking { api.removeTrustedDevice(w.bobToken, w.aDevice) }
        menu(a, "Bob phone", R.id.removeOption)
        latest().view<View>(R.id.confirmBtn).performClick()
        Instance.eventually("refused") { status(a) == "Could not remove the device: This device is not trusted." }
        // Two headers plus two rows remain after the failed removal.
        assertEquals(4, rows(a).size)

        // Pairs the two again so the second removal succeeds.
        pair(token(), w.bobToken)
        menu(a, "Bob phone", R.id.removeOption)
        latest().view<View>(R.id.confirmBtn).performClick()
        // The status text uses "devices" even when the count is 1.
        Instance.eventually("removed") { status(a) == "1 devices" }
        menu(a, "Work laptop", R.id.removeOption)
        // An own device is offered as "Revoke" rather than removed.
        assertEquals("Revoke Work laptop?", latest().view<TextView>(R.id.dialogTitle).text.toString())
        latest().view<View>(R.id.confirmBtn).performClick()
        Instance.eventually("revoked") { status(a) == app.getString(R.string.devices_empty) }
        // With no devices left, no section headers are shown either.
        assertEquals(emptyList<String>(), rows(a))
        val trusted = runBlocking { api.listTrustedDevices(token()) }.getAsJsonArray("devices").map { it.asJsonObject["device_id"].asString }
        // After both actions only this process's own device remains in the trusted list.
        assertEquals(listOf(w.aDevice), trusted)
        val laptop = runBlocking { api.listDevices(token()) }.getAsJsonArray("devices").map { it.asJsonObject }.single { it["device_id"].asString == w.laptop }
        // The revoked laptop stays in the device list, with revoked_at set.
        assertFalse(laptop["revoked_at"].isJsonNull)
    }

    /** In B: the home screen's cloud host runs and backups land in its receive folder args[0]; gives the folder's path. */
    class ReceiveFolder : RemoteAction {
        /**
         * Runs in B through b.run: points B's default receive folder at a new tree folder and
         * starts the cloud service there.
         */
        override fun run(app: Application, args: List<String>): String {
            val tree = Instance.folder(app, args[0])
            app.getSharedPreferences("peer_settings", 0).edit().putString("default_receive_folder_uri", tree.toString()).commit()
            PersonalCloudRemoteService.getInstance(app).start()
            return Instance.treeDir(tree).path
        }
    }

    @Test fun backupQueuesEachFileOnceAndSkipsUnchangedOnesNextRun() {
        // This process joins kim_own, B's account, so B appears in the list as its "Test device".
        Instance.signIn(app, "kim_own@example.org", PW)
        PeerTransferEngineSelector.start(app)
        // Backup needs the transfer engine connected before the run starts.
        Instance.eventually("A connected") { PeerMultiTransferManager.getInstance(app).isConnected }
        val source = Instance.folder(app, "camera")
        // A file in a subfolder shares its name with one at the top.
        val files = listOf("a.jpg" to 1_000, "b.jpg" to 70_000, "notes.txt" to 12, "raw/notes.txt" to 40).map { (n, size) ->
            File(Instance.treeDir(source), n).apply { parentFile.mkdirs(); writeBytes(ByteArray(size) { (it % 251).toByte() }) }
        }
        // The absolute path of B's inbox folder, so this process can read the received files
        // directly.
        val inboxDir = File(b.run(ReceiveFolder::class, "inbox"))
        val a = open()
        Instance.eventually("the list") { status(a) == "1 devices" }
        // "Test device" here is B, the only other device on the account.
        menu(a, "Test device", R.id.editOption)
        latest().view<View>(R.id.backupRow).performClick()
        // The backup row starts a folder picker for result; the test answers it with the source
        // tree URI.
        val picker = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(source))
        val dialog = latest() as AlertDialog
        // Walks the dialog's view tree level by level and returns the first text starting with
        // "Sent", or null; a null keeps eventually polling.
        val report = { generateSequence(listOf<View>(dialog.window!!.decorView)) { level -> level.flatMap { v ->
            if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() } }.takeWhile { it.isNotEmpty() }
            .flatten().filterIsInstance<TextView>().map { it.text.toString() }.firstOrNull { it.startsWith("Sent") } }
        // Runs pending main-looper work so the dialog has finished its setup before the button is
        // pressed.
        Instance.pump()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Instance.eventually("first run") { report() }
        assertEquals("Sent 4, skipped 0, failed 0", report())
        // Each file lands under _backup with its path relative to the source, so raw/notes.txt and
        // notes.txt stay separate.
        files.forEach { assertTrue(it.readBytes().contentEquals(File(inboxDir, "_backup/" + it.relativeTo(Instance.treeDir(source))).readBytes())) }
        // Groups the stored transfer rows by root id, falling back to the transfer id when the
        // root is empty, which gives one key per queued file.
        val queued = Instance.rows(app).map { it.rootId.ifEmpty { it.transferId } }.toSet()
        assertEquals(4, queued.size)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The second run finds all four files unchanged and skips them.
        Instance.eventually("second run") { report() == "Sent 0, skipped 4, failed 0" }
        // No new transfers were queued by the second run.
        assertEquals(queued, Instance.rows(app).map { it.rootId.ifEmpty { it.transferId } }.toSet())
    }
}
