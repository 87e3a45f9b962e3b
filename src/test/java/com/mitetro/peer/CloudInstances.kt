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

    fun stopA() {
        Instance.resetSingletons()
        for (type in listOf(PersonalCloudRemoteService::class, PeerStreamingConnection::class)) {
            type.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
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
