package com.mitetro.peer

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The home screen: this device, the devices to send to, sending, and the recent transfers. */
class MainActivity : AppCompatActivity() {
    /** A picked file with its metadata, hash included. */
    data class PreparedFile(val uri: Uri, val metadata: PeerFileMetadata)

    val transferEngine by lazy { PeerTransferEngine(contentResolver) }

    private val api = PeerApiClient()
    private lateinit var identity: PeerIdentityStore
    private lateinit var nicknames: PeerNicknameStore
    private lateinit var actions: TransferRowActions
    private lateinit var recentAdapter: RecentTransfersAdapter
    private lateinit var statusText: TextView
    private val lanDiscovery by lazy { PeerLanDiscovery(this) }
    private val nearbyInstallationIds = mutableSetOf<String>()
    private var reclaimOffered = false

    /** The trusted devices of the latest load, nearby first: device, its user id, nearby. */
    private var devices: Deferred<List<Triple<JsonObject, Long, Boolean>>> = CompletableDeferred(emptyList())

    /** Set when a device row was tapped: the picked files go to it without asking. */
    private var pickTarget: Pair<JsonObject, Long>? = null

    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val target = pickTarget
        pickTarget = null
        if (uris.isNotEmpty()) sendUris(uris, target)
    }

    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) sendFolder(uri)
    }

    private val peerEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.getStringExtra("event") == "trust_established") load()
            refreshTransfers()
        }
    }

    private val nearbyListener = object : PeerLanDiscovery.Listener {
        override fun onDeviceFound(installationId: String) {
            nearbyInstallationIds.add(installationId)
            runOnUiThread { load() }
        }

        override fun onDeviceLost(installationId: String) {
            nearbyInstallationIds.remove(installationId)
            runOnUiThread { load() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PeerSessionStore(this).accessToken().isBlank()) {
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        identity = PeerIdentityStore(this)
        nicknames = PeerNicknameStore(this)
        statusText = findViewById(R.id.statusText)
        actions = TransferRowActions(this, ::refreshTransfers) { SourceAvailableCheck(this, it)() }
        recentAdapter = RecentTransfersAdapter(emptyList(), actions::show, actions::open, ::formatSize, ::formatSpeed)
        findViewById<RecyclerView>(R.id.recentTransfersList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = recentAdapter
        }
        findViewById<RecyclerView>(R.id.nearbyList).layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.thisDeviceTitle).text = identity.savedDeviceName() ?: PeerDeviceInfo.displayName()

        findViewById<View>(R.id.sendFilesBtn).setOnClickListener { pickFiles.launch(arrayOf("*/*")) }
        findViewById<View>(R.id.sendFolderBtn).setOnClickListener { pickFolder.launch(null) }
        findViewById<View>(R.id.recentTransfersTitle).setOnClickListener {
            startActivity(Intent(this, TransfersActivity::class.java))
        }
        findViewById<View>(R.id.thisDeviceCard).setOnClickListener { open(DiagnosticsActivity::class.java) }
        findViewById<View>(R.id.nav_devices_btn).setOnClickListener { open(DevicesActivity::class.java) }
        findViewById<View>(R.id.nav_personal_cloud_btn).setOnClickListener { open(PersonalCloudActivity::class.java) }
        findViewById<View>(R.id.nav_settings_btn).setOnClickListener { open(SettingsActivity::class.java) }

        ContextCompat.registerReceiver(
            this, peerEventReceiver, IntentFilter("com.mitetro.peer.EVENT"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // What runs while signed in and nothing else starts.
        PeerTransferEngineSelector.start(this)
        PersonalCloudRemoteService.getInstance(this).start()
        PeerStreamingConnection.getInstance(this).start()
        PeerFirebaseMessagingService.registerCurrentToken(this)
        lanDiscovery.startDiscovery(nearbyListener)

        handleShared(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleShared(intent)
    }

    override fun onResume() {
        super.onResume()
        load()
        refreshTransfers()
    }

    override fun onDestroy() {
        // onCreate returned early when signed out, before anything was registered.
        if (::identity.isInitialized) {
            unregisterReceiver(peerEventReceiver)
            lanDiscovery.stopDiscovery()
        }
        super.onDestroy()
    }

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    suspend fun hashFiles(files: List<Pair<Uri, PeerFileMetadata>>, bytesRead: AtomicLong): List<PreparedFile> =
        coroutineScope { hashFilesConcurrently(files, this@MainActivity, bytesRead) }

    /** True when every file of the transfer can still be opened for reading. */
    suspend fun hasReadableSourceFiles(t: StoredTransfer): Boolean = readableSourceFiles(t)

    /** Registers this installation, then lists the trusted devices to send to. */
    private fun load() {
        val sessions = PeerSessionStore(this)
        devices = lifecycleScope.async {
            val result = runCatching {
                val jwt = api.validAccessToken(sessions)
                val name = identity.savedDeviceName() ?: PeerDeviceInfo.displayName()
                val device = api.registerDevice(jwt, identity, name, PeerDeviceInfo.model)
                showThisDevice(device)
                device.get("reclaim_candidate")?.takeIf { it.isJsonObject }?.let { offerReclaim(jwt, name, it.asJsonObject) }
                val ownId = device.str("device_id")
                api.listTrustedDevices(jwt).getAsJsonArray("devices").orEmptyObjects()
                    .filter { it.str("revoked_at") == null && it.str("device_id") != ownId }
                    .map { Triple(it, it.lng("target_user_id") ?: 0L, it.str("installation_id") in nearbyInstallationIds) }
                    .sortedWith(NearbyByThirdDescending)
            }
            result.onFailure { statusText.text = getString(R.string.main_api_error, it.friendlyMessage(this@MainActivity)) }
            val targets = result.getOrDefault(emptyList())
            findViewById<TextView>(R.id.devicesHint).visibility = if (targets.isEmpty()) View.VISIBLE else View.GONE
            findViewById<RecyclerView>(R.id.nearbyList).adapter =
                SelectDeviceAdapter(targets.map { it.first to it.second }, nicknames, { position ->
                    pickTarget = targets[position].let { it.first to it.second }
                    pickFiles.launch(arrayOf("*/*"))
                })
            targets
        }
    }

    private fun showThisDevice(device: JsonObject) {
        device.str("device_id")?.let { id ->
            getSharedPreferences("peer_session", MODE_PRIVATE).edit().putString("peer_device_id", id).apply()
        }
        device.str("name")?.let { findViewById<TextView>(R.id.thisDeviceTitle).text = it }
        findViewById<TextView>(R.id.deviceStatus).text = getString(R.string.main_device_registered)
    }

    /** The account holds an earlier registration this installation may take back. */
    private fun offerReclaim(jwt: String, name: String, candidate: JsonObject) {
        val oldId = candidate.str("device_id") ?: return
        if (reclaimOffered) return
        reclaimOffered = true
        val view = layoutInflater.inflate(R.layout.dialog_reclaim, null)
        view.findViewById<TextView>(R.id.messageText).text =
            getString(R.string.main_reclaim_message, candidate.str("name") ?: oldId)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.keepNewBtn).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.restoreBtn).setOnClickListener {
            dialog.dismiss()
            lifecycleScope.launch {
                runCatching { ReclaimDeviceRequest(identity, api, oldId, jwt, name, PeerDeviceInfo.model).run() }
                    .onSuccess {
                        showThisDevice(it)
                        // Signaling authenticated as the dropped registration: reconnect as the restored one.
                        PeerMultiTransferManager.getInstance(this@MainActivity).deactivateSignalingIfIdle()
                        PeerTransferManager.getInstance(this@MainActivity).deactivateSignalingIfIdle()
                        PeerTransferEngineSelector.start(this@MainActivity)
                        statusText.text = getString(R.string.main_reclaim_success)
                        load()
                    }
                    .onFailure { statusText.text = getString(R.string.main_reclaim_error, it.friendlyMessage(this@MainActivity)) }
            }
        }
        dialog.show()
    }

    private fun refreshTransfers() {
        val items = transferItems(PeerTransferStore.getInstance(this).all()).take(RECENT_COUNT)
        recentAdapter.update(items)
        findViewById<View>(R.id.emptyText).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Content from ShareReceiverActivity: each share is read once, then removed. */
    private fun handleShared(intent: Intent?) {
        intent ?: return
        val prefs = getSharedPreferences("peer_share", MODE_PRIVATE)
        if (intent.getBooleanExtra("open_shared_file", false)) {
            intent.removeExtra("open_shared_file")
            val json = prefs.getString("shared_uris_json", null)
            prefs.edit().remove("shared_uris_json").apply()
            val uris = json?.let { runCatching { Gson().fromJson(it, Array<String>::class.java) }.getOrNull() }
            if (!uris.isNullOrEmpty()) sendUris(uris.map(Uri::parse), null)
        }
        if (intent.getBooleanExtra("open_shared_text", false)) {
            intent.removeExtra("open_shared_text")
            val text = prefs.getString("shared_text", null)
            prefs.edit().remove("shared_text").apply()
            if (!text.isNullOrBlank()) {
                // Text travels as a .txt file.
                val file = File(File(cacheDir, "shared").apply { mkdirs() }, "shared_text_${System.currentTimeMillis()}.txt")
                file.writeText(text)
                sendUris(listOf(Uri.fromFile(file)), null)
            }
        }
    }

    private fun sendUris(uris: List<Uri>, target: Pair<JsonObject, Long>?) {
        statusText.text = getString(R.string.main_status_preparing)
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { preparePickedUris(uris) } }
                .onSuccess { chooseTargets(it, folder = false, target = target) }
                .onFailure { statusText.text = getString(R.string.main_file_read_error, it.message) }
        }
    }

    /** Every file under the folder, relative_path naming its folder from the picked one down. */
    private fun sendFolder(treeUri: Uri) {
        statusText.text = getString(R.string.main_status_preparing)
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    runCatching { contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    val root = DocumentFile.fromTreeUri(this@MainActivity, treeUri) ?: error(getString(R.string.main_choose_folder))
                    walk(root, root.name ?: "").map { (folder, file) ->
                        file.uri to transferEngine.metadata(file.uri).copy(relative_path = folder)
                    }
                }
            }.onSuccess {
                if (it.isEmpty()) statusText.text = getString(R.string.main_folder_empty)
                else chooseTargets(it, folder = true, target = null)
            }.onFailure { statusText.text = getString(R.string.main_file_read_error, it.message) }
        }
    }

    private fun walk(folder: DocumentFile, path: String): List<Pair<String, DocumentFile>> =
        folder.listFiles().flatMap { child ->
            val name = child.name ?: return@flatMap emptyList()
            when {
                child.isDirectory -> walk(child, if (path.isEmpty()) name else "$path/$name")
                child.isFile -> listOf(path to child)
                else -> emptyList()
            }
        }

    private suspend fun chooseTargets(prepared: List<Pair<Uri, PeerFileMetadata>>, folder: Boolean, target: Pair<JsonObject, Long>?) {
        statusText.text = ""
        if (target != null) return confirmSend(prepared, listOf(target), folder)
        val targets = devices.await().map { it.first to it.second }
        if (targets.isEmpty()) {
            statusText.text = getString(R.string.main_no_other_devices)
            return
        }
        val view = layoutInflater.inflate(R.layout.dialog_select_device, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val sendSelected = view.findViewById<TextView>(R.id.sendToMultipleBtn)
        val adapter = SelectDeviceAdapter(targets, nicknames, { position ->
            dialog.dismiss()
            confirmSend(prepared, listOf(targets[position]), folder)
        }, { selected ->
            sendSelected.isEnabled = selected.isNotEmpty()
            sendSelected.text = getString(R.string.main_send_to_selected, selected.size)
        })
        view.findViewById<RecyclerView>(R.id.deviceList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            this.adapter = adapter
        }
        view.findViewById<View>(R.id.multiSelectToggle).setOnClickListener {
            adapter.isMultiSelectMode = !adapter.isMultiSelectMode
            sendSelected.visibility = if (adapter.isMultiSelectMode) View.VISIBLE else View.GONE
        }
        sendSelected.setOnClickListener {
            dialog.dismiss()
            confirmSend(prepared, adapter.selectedTargets(), folder)
        }
        dialog.show()
    }

    /** Hashes the files while the person writes a comment; confirm sends once hashing is done. */
    private fun confirmSend(prepared: List<Pair<Uri, PeerFileMetadata>>, targets: List<Pair<JsonObject, Long>>, folder: Boolean) {
        val view = layoutInflater.inflate(R.layout.dialog_send_confirm, null)
        val dialog: Dialog = AlertDialog.Builder(this).setView(view).create()
        val totalBytes = prepared.sumOf { it.second.size }
        view.findViewById<TextView>(R.id.summaryText).text = if (prepared.size == 1) {
            getString(R.string.main_send_summary_single, prepared[0].second.name, formatSize(totalBytes))
        } else {
            getString(R.string.main_send_summary_multi, prepared.size, formatSize(totalBytes))
        }
        val confirmBtn = view.findViewById<TextView>(R.id.confirmBtn)
        confirmBtn.isEnabled = false
        confirmBtn.alpha = 0.5f
        val bytesRead = AtomicLong()
        val preparing = lifecycleScope.async {
            if (folder) prepareFolderHashing(prepared, bytesRead) else preparePickedFilesHashing(prepared, bytesRead)
        }
        view.findViewById<View>(R.id.cancelBtn).setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener { if (!preparing.isCompleted) preparing.cancel() }
        confirmBtn.setOnClickListener {
            @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
            val files = preparing.getCompleted()
            val comment = view.findViewById<EditText>(R.id.commentInput).text.toString()
            dialog.dismiss()
            send(files, targets, comment)
        }
        dialog.show()
        lifecycleScope.launch {
            SendConfirmDialogUpdater(
                dialog, preparing, view.findViewById(R.id.prepContainer), confirmBtn,
                view.findViewById<LinearProgressIndicator>(R.id.prepProgress), view.findViewById(R.id.prepText),
                this@MainActivity, totalBytes, bytesRead
            ).run()
        }
    }

    private fun send(files: List<PreparedFile>, targets: List<Pair<JsonObject, Long>>, comment: String) {
        val metadata = files.map { it.metadata }
        val uris = files.map { it.uri.toString() }
        if (targets.size == 1) {
            val (device, userId) = targets[0]
            PeerTransferEngineSelector.enqueueTransfer(this, metadata, uris, userId, device.str("device_id").orEmpty(), comment)
            val name = nicknames.getNickname(device.str("device_id").orEmpty(),
                device.str("name") ?: getString(R.string.main_device_label_default))
            statusText.text = getString(R.string.main_offer_sent, name)
        } else {
            targets.forEach { (device, userId) ->
                PeerTransferEngineSelector.enqueueMultiRecipientTransfer(
                    this, metadata, uris, userId, device.str("device_id").orEmpty(), comment
                )
            }
            statusText.text = getString(R.string.main_offers_sent_multi, targets.size)
        }
        refreshTransfers()
    }

    private fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val exp = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt()
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024.0, exp.toDouble()), "KMGTPE"[exp - 1])
    }

    private fun formatSpeed(bps: Long): String = if (bps <= 0) "0 B/s" else "${formatSize(bps)}/s"

    private fun com.google.gson.JsonArray?.orEmptyObjects(): List<JsonObject> =
        this?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

    private companion object {
        const val RECENT_COUNT = 5
    }
}
