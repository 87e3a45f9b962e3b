package com.mitetro.peer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** Accounts, shared folders and screens for the personal cloud and streaming tests (instance A here, B remote). */
object Cloud {
    /** Registers an account on [server]; its devices then trust each other with every permission. */
    fun account(server: StandInServer, email: String) = runBlocking {
        val api = PeerApiClient()
        api.register(email, "$email pw", "Pat", "en", "UTC")
        api.verifyEmail(email, server.api.lastCode(email, "verification")!!)
        api.completeRegistration(email, "$email pw", email.substringBefore('@').padEnd(5, '_'), "setup", "Setup")
    }

    /** Signs A in and starts its engine and, as the home screen does, the cloud and streaming services; gives A's device id. */
    fun startA(app: Application, email: String): String {
        Instance.record(app)
        val device = Instance.signIn(app, email, "$email pw")
        PeerTransferEngineSelector.start(app)
        Instance.eventually("A connected") { PeerMultiTransferManager.getInstance(app).isConnected }
        // The device id DevicesActivity keeps once registered, which the cloud screen leaves out of its pickers.
        app.getSharedPreferences("peer_session", 0).edit().putString("peer_device_id", device).commit()
        CloudHost().run(app, emptyList())
        return device
    }

    /** Revokes A's device (the next test's A is a new installation, so a new device) and forgets the singletons. */
    fun stopA(app: Application, device: String) {
        runCatching { runBlocking { PeerApiClient().let { it.revokeDevice(it.validAccessToken(PeerSessionStore.getInstance(app)), device) } } }
        Instance.resetSingletons()
        for (type in listOf(PersonalCloudRemoteService::class, PeerStreamingConnection::class)) {
            type.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** The ids of the devices [app]'s account trusts, in the order the access dialog lists them. */
    fun trustedIds(app: Application): List<String> = runBlocking {
        val api = PeerApiClient()
        api.listTrustedDevices(api.validAccessToken(PeerSessionStore.getInstance(app))).getAsJsonArray("devices")
            .map { it.asJsonObject }.filter { it["revoked_at"].isJsonNull }.map { it["device_id"].asString }.sorted()
    }

    fun permissions(app: Application, deviceId: String, vararg set: Pair<String, Boolean>) = runBlocking {
        val api = PeerApiClient()
        api.updateTrustedDevicePermissions(api.validAccessToken(PeerSessionStore.getInstance(app)), deviceId, mapOf(*set))
    }

    /** Shares [folder] of this instance (made with [files], path to bytes) with [allowed] devices (null: all). */
    fun share(app: Application, folder: String, files: Map<String, ByteArray>, allowed: Set<String>?): Pair<String, File> {
        val tree = Instance.folder(app, folder)
        val dir = Instance.treeDir(tree)
        files.forEach { (path, bytes) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        // What the folder picker's result does: a persisted read and write grant, then the root.
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val manager = PersonalCloudManager(app)
        val root = manager.addRoot(tree, folder)
        manager.setRootAccess(root.rootId, allowed)
        return root.rootId to dir
    }

    /** In B: starts the cloud and streaming hosts, as the home screen does. */
    class CloudHost : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            PersonalCloudRemoteService.getInstance(app).start()
            PeerStreamingConnection.getInstance(app).start()
            return ""
        }
    }

    /** In B: args folder, allowed device ids ("*" for all), then path/text-bytes pairs; gives "rootId dir". */
    class Share : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            val files = args.drop(2).chunked(2).associate { it[0] to it[1].toByteArray() }
            return share(app, args[0], files, args[1].takeIf { it != "*" }?.split(',')?.toSet()).let { "${it.first} ${it.second}" }
        }
    }

    /** In B: args root id, allowed device ids ("*" for all): changes who the root is shared with. */
    class Allow : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            PersonalCloudManager(app).setRootAccess(args[0], args[1].takeIf { it != "*" }?.split(',')?.toSet())
            return ""
        }
    }

    /** In B: args user id, device id: the names of the roots that device shares with B. */
    class Roots : RemoteAction {
        override fun run(app: Application, args: List<String>): String =
            pumping { PersonalCloudRemoteService.getInstance(app).listRootsRemote(args[0].toLong(), args[1]) }.joinToString(",") { it.display_name }
    }

    /** In B: the number of streams B serves. */
    class HostStreams : RemoteAction {
        override fun run(app: Application, args: List<String>): String = PeerStreamingConnection::class.java.getDeclaredField("hostSessions")
            .apply { isAccessible = true }.get(PeerStreamingConnection.getInstance(app)).let { (it as Map<*, *>).size.toString() }
    }

    /** In B or C: a pairing step, "create" (gives "id code"), "join code" or "confirm id". */
    class Pairing : RemoteAction {
        override fun run(app: Application, args: List<String>): String = runBlocking {
            val api = PeerApiClient()
            val token = api.validAccessToken(PeerSessionStore.getInstance(app))
            when (args[0]) {
                "create" -> api.createPairing(token).let { "${it.getAsJsonObject("pairing")["pairing_id"].asString} ${it["short_code"].asString}" }
                "join" -> api.joinPairingByCode(token, args[1]).toString()
                else -> api.confirmPairing(token, args[1]).toString()
            }
        }
    }

    /** In C: asks device (args 0, 1) to send root args 2's file args 3 to device (args 4, 5). */
    class RemoteSend : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            PersonalCloudRemoteService.getInstance(app).requestRemoteSend(args[0].toLong(), args[1], args[2], args[3], args[4].toLong(), args[5])
            return ""
        }
    }

    /** In C: accepts the offers waiting into the tree args 0; gives their ids. */
    class AcceptAll : RemoteAction {
        override fun run(app: Application, args: List<String>): String {
            val engine = PeerMultiTransferManager.getInstance(app)
            return engine.incoming.keys.mapNotNull { id ->
                engine.getPendingOffer(id)?.let { engine.acceptIncoming(id, Uri.parse(args[0]), it.files.indices.toSet()); id }
            }.joinToString(",")
        }
    }

    /** Runs [block] off the main thread, pumping the main looper (where replies arrive as broadcasts) meanwhile. */
    fun <T> pumping(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
        Instance.eventually("the call") { call.isCompleted }
        return runBlocking { call.await() }.getOrThrow()
    }

    /** Picks [label] in the list dialog on screen, once it shows it. */
    fun choose(label: String) {
        val dialog = Instance.eventually("a dialog offering $label") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { d ->
                d.isShowing && d.listView?.adapter?.let { a -> (0 until a.count).any { a.getItem(it).toString() == label } } == true
            }
        }
        val list = dialog.listView
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }, 0)
    }

    /** The texts in [container]: row titles and hints. */
    fun texts(container: ViewGroup): List<String> = (0 until container.childCount).map { container.getChildAt(it) }.map {
        (it.findViewById<TextView>(R.id.fileTitle) ?: it as? TextView)?.text?.toString().orEmpty()
    }

    fun row(activity: Activity, title: String): View {
        val container = activity.findViewById<ViewGroup>(R.id.browseContainer)
        return Instance.eventually("row $title") {
            (0 until container.childCount).map { container.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.fileTitle)?.text?.toString() == title }
        }
    }
}
