/*
 * Runs both ends of a request and reply protocol for remote file operations on PersonalCloud
 * roots, carried as events over the Peer signaling channel. On the requester side, each public
 * call mints a request id, stores a CompletableDeferred under it in pending, sends the event and
 * waits up to REQUEST_TIMEOUT_MS for the matching result, which the broadcast receiver routes to
 * completePending. On the host side, the same receiver launches one coroutine per event that
 * dispatches to a handler; each handler reads the sender context, checks trusted-device
 * capabilities and root sharing, calls PersonalCloudManager and replies with a result event
 * addressed back to the sender. File bytes never travel in these events: uploads and downloads are
 * agreed by request and then moved as transfers tagged with PersonalCloudTag, which the
 * interceptors installed by start accept or reject. start must have run before any reply or tagged
 * offer is handled.
 */
package com.mitetro.peer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Remote file access over PersonalCloud events.
 *
 * Responsibilities:
 * - Listen for PersonalCloud event broadcasts and dispatch `fs_*` events to either
 *   the request handlers (host side) or the pending-request map (requester side).
 * - Take over incoming transfers tagged with PersonalCloud metadata (via an
 *   interceptor set on the single and multi transfer managers in [start]).
 * - Provide a suspend API so callers can send `fs_*` requests to another device
 *   without dealing with request matching.
 *
 * Security:
 * - Every incoming `fs_*` request is checked against the sender's `can_browse` /
 *   `can_upload` / `can_remote_manage` bits in the trusted-devices list and
 *   against the per-root device sharing.
 * - Outgoing requests are minted with a `request_id` and completed by the
 *   `_result` event carrying that id.
 */
class PersonalCloudRemoteService private constructor(private val context: Context) {

    companion object {
        private const val TAG = "PersonalCloudRemote"
        /**
         * Upper bound each requester call waits for its result event before request throws a
         * timeout IOException.
         */
        private const val REQUEST_TIMEOUT_MS = 20_000L

        @Volatile private var instance: PersonalCloudRemoteService? = null

        /**
         * Double-checked singleton: the volatile read skips the lock once created, and only the
         * application context is kept, so no Activity is held for the process lifetime.
         */
        fun getInstance(context: Context): PersonalCloudRemoteService {
            return instance ?: synchronized(this) {
                instance ?:PersonalCloudRemoteService(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * SupervisorJob keeps one failing handler coroutine from cancelling the scope and its
     * siblings; the handler only logs.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, t ->
            Log.e(TAG, "Uncaught exception in remote service coroutine", t)
        }
    )
    private val gson = Gson()
    /**
     * api and sessions are used only by isPermitted, to fetch the trusted-devices list with a
     * valid access token.
     */
    private val api = PeerApiClient()
    private val sessions = PeerSessionStore(context)
    private val localCloud = PersonalCloudManager(context)
    /**
     * A getter, so the singleton is looked up on each use rather than captured at construction.
     */
    private val transferManager get() = PeerTransferManager.getInstance(context)

    private fun CloudEntry.toWire(): CloudEntryWire =
        CloudEntryWire(name, relativePath, isDirectory, size, modifiedAt)

    /** Pending requests keyed by `request_id`, for matching incoming `_result` events. */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<CloudOpResult>>()

    /**
     * Set by the first start call so later calls return early without registering a second
     * receiver or interceptor.
     */
    private var started = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(receivedContext: Context?, intent: Intent?) {
            if (intent == null) return
            // Broadcasts without an event name or a payload string are ignored.
            val event = intent.getStringExtra("event") ?: return
            val rawJson = intent.getStringExtra("payload") ?: return
            // parseString throws on malformed JSON rather than returning null
            // (asJsonObject throws if the value is a primitive/array).
            val payload = runCatching { JsonParser.parseString(rawJson).asJsonObject }.getOrNull() ?: return

            // Connection-level events fail every outstanding request at once; other events listed
            // in PersonalCloudEvents.ALL each get their own coroutine on the IO dispatcher, so
            // handlers may run concurrently and need not finish in arrival order.
            when (event) {
                "protocol_error", "device_offline" -> {
                    // Example: a payload of {"code":"timeout"} fails waiters with
                    // IOException("timeout"); with no code, the event name itself, such as
                    // "device_offline", becomes the message.
                    val code = payload.get("code")?.takeIf { !it.isJsonNull }?.asString ?: event
                    failAllPending(code)
                }
                in PersonalCloudEvents.ALL -> scope.launch { dispatch(event, payload) }
                else -> {}
            }
        }
    }

    /**
     * On `protocol_error` / `device_offline`, fail every pending request
     * immediately instead of letting each caller sit out its full
     * [REQUEST_TIMEOUT_MS] before throwing its own timeout.
     */
    private fun failAllPending(code: String) {
        // The keys are snapshotted first so inserts and removals made by concurrent request calls
        // do not disturb the loop.
        val keys = pending.keys.toList()
        if (keys.isEmpty()) return
        Log.w(TAG, "Failing $keys pending PersonalCloud request(s): $code")
        for (key in keys) {
            // remove returns null when a waiter already finished or timed out, so each deferred is
            // completed at most once here; its awaiting request call then throws this IOException.
            pending.remove(key)?.completeExceptionally(IOException(code))
        }
    }

    /** Start listening for PersonalCloud events and register the incoming-transfer interceptor. */
    fun start() {
        if (started) return
        started = true
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(
            context, receiver,
            IntentFilter("com.mitetro.peer.EVENT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Take over incoming offers that carry PersonalCloud tags.
        transferManager.setPersonalCloudIncomingInterceptor { offer ->
            handleCloudIncoming(
                files = offer.files,
                tag = offer.personalCloud,
                transferId = offer.transferId,
                senderDeviceId = offer.senderDeviceId
            )
        }
        // The single and the multi transfer managers get the same interceptor, so tagged offers
        // are taken over whichever manager delivers them.
        PeerMultiTransferManager.getInstance(context).setPersonalCloudIncomingInterceptor { offer ->
            handleCloudIncoming(
                files = offer.files,
                tag = offer.personalCloud,
                transferId = offer.transferId,
                senderDeviceId = offer.senderDeviceId
            )
        }
    }

    // ------------------------------------------------------------------
    // Public API — requester side
    // ------------------------------------------------------------------

    suspend fun listRootsRemote(targetUserId: Long, targetDeviceId: String?): List<CloudRootWire> {
        // The host has already filtered the roots down to those shared with this device; a missing
        // list is treated as empty.
        val result = request("fs_roots", targetUserId, targetDeviceId, emptyMap())
        if (!result.ok) throw IOException(result.error ?: "fs_roots failed.")
        return result.roots ?: emptyList()
    }

    suspend fun listRemote(
        targetUserId: Long, targetDeviceId: String?, rootId: String, path: String?
    ): List<CloudEntryWire> {
        // A null path is not a String, so request serialises it through gson.toJsonTree; when the
        // host cannot read a path, handleList falls back to the root.
        val result = request(
            "fs_list", targetUserId, targetDeviceId,
            mapOf("root_id" to rootId, "path" to path)
        )
        if (!result.ok) throw IOException(result.error ?: "fs_list failed.")
        return result.entries ?: emptyList()
    }

    suspend fun statRemote(
        targetUserId: Long, targetDeviceId: String?, rootId: String, path: String
    ): CloudEntryWire? {
        val result = request(
            "fs_stat", targetUserId, targetDeviceId,
            mapOf("root_id" to rootId, "path" to path)
        )
        if (!result.ok) throw IOException(result.error ?: "fs_stat failed.")
        // A successful reply without an entry means the path did not resolve on the host, so null
        // is returned rather than an exception.
        return result.entry
    }

    suspend fun createFolderRemote(
        targetUserId: Long, targetDeviceId: String?, rootId: String, path: String, name: String
    ) {
        val result = request(
            "fs_mkdir", targetUserId, targetDeviceId,
            mapOf("root_id" to rootId, "path" to path, "name" to name)
        )
        if (!result.ok) throw IOException(result.error ?: "fs_mkdir failed.")
    }

    suspend fun renameRemote(
        targetUserId: Long, targetDeviceId: String?, rootId: String, path: String, newName: String
    ) {
        val result = request(
            "fs_rename", targetUserId, targetDeviceId,
            mapOf("root_id" to rootId, "path" to path, "new_name" to newName)
        )
        if (!result.ok) throw IOException(result.error ?: "fs_rename failed.")
    }

    suspend fun moveRemote(
        targetUserId: Long, targetDeviceId: String?, rootId: String,
        sourcePath: String, destinationPath: String
    ) {
        val result = request(
            "fs_move", targetUserId, targetDeviceId,
            mapOf("root_id" to rootId, "source_path" to sourcePath, "destination_path" to destinationPath)
        )
        if (!result.ok) throw IOException(result.error ?: "fs_move failed.")
    }

    suspend fun copyRemote(
        targetUserId: Long, targetDeviceId: String?, rootId: String,
        sourcePath: String, destinationPath: String
    ) {
        val result = request(
            "fs_copy", targetUserId, targetDeviceId,
            mapOf("root_id" to rootId, "source_path" to sourcePath, "destination_path" to destinationPath)
        )
        if (!result.ok) throw IOException(result.error ?: "fs_copy failed.")
    }

    suspend fun deleteRemote(
        targetUserId: Long, targetDeviceId: String?, rootId: String, path: String
    ) {
        val result = request(
            "fs_delete", targetUserId, targetDeviceId,
            mapOf("root_id" to rootId, "path" to path)
        )
        if (!result.ok) throw IOException(result.error ?: "fs_delete failed.")
    }

    /**
     * Ask the host for permission to upload [localFileUri] into
     * [destinationFolderPath] under [rootId], then offer the file to the host
     * as a transfer tagged with PersonalCloud metadata.
     */
    suspend fun requestUpload(
        targetUserId: Long, targetDeviceId: String, rootId: String,
        destinationFolderPath: String, localFileUri: Uri
    ) {
        val engine = PeerTransferEngine(context.contentResolver)
        val metadata = engine.metadata(localFileUri)
        // Only the name and size are sent for the permission check; no bytes leave until the host
        // replies ok.
        val result = request(
            "fs_upload_request", targetUserId, targetDeviceId,
            mapOf(
                "root_id" to rootId,
                "path" to destinationFolderPath,
                "file_name" to metadata.name,
                "file_size" to metadata.size
            )
        )
        // A denial, a send failure or a timeout throws before any transfer is queued.
        if (!result.ok) throw IOException(result.error ?: "fs_upload_request denied.")

        // relative_path carries the destination folder path; the host checks
        // that it exists under the root before accepting.
        val cloudTag = PersonalCloudTag(
            root_id = rootId,
            relative_path = destinationFolderPath,
            mode = "upload"
        )
        // Example: destination "/Photos/Trips/" becomes relative_path "Photos/Trips", and "/"
        // becomes null, replacing whatever relative path the file's metadata carried.
        val strippedMetadata = metadata.copy(relative_path = destinationFolderPath.trim('/').ifEmpty { null })
        // The upload tag is what makes the host's interceptor route this offer through
        // handleCloudIncoming instead of its normal flow.
        PeerTransferEngineSelector.enqueueTransfer(
            context = context,
            files = listOf(strippedMetadata),
            sourceUris = listOf(localFileUri.toString()),
            targetUserId = targetUserId,
            targetDeviceId = targetDeviceId,
            personalCloud = cloudTag
        )
    }

    /**
     * Trigger a host-side download: tell the host to offer us the file with
     * tag `mode=download`. The bytes arrive as an incoming transfer that is
     * accepted into the configured receive folder.
     */
    suspend fun requestDownload(
        targetUserId: Long, targetDeviceId: String?, rootId: String, path: String
    ) {
        // Only the go-ahead travels in this exchange; the file arrives later as an offer tagged
        // download, which handleCloudIncoming accepts into the receive folder.
        val result = request(
            "fs_download_request", targetUserId, targetDeviceId,
            mapOf("root_id" to rootId, "path" to path)
        )
        if (!result.ok) throw IOException(result.error ?: "fs_download_request denied.")
    }

    /**
     * Ask the host to send a file from one of its PersonalCloud roots directly
     * to a third device. Pure control event: no file bytes are streamed through
     * this requester device — the host opens the transfer itself from its own
     * local cloud.
     */
    fun requestRemoteSend(
        targetUserId: Long, targetDeviceId: String,
        rootId: String, path: String,
        recipientUserId: Long, recipientDeviceId: String
    ) {
        // The transfer id is chosen here and carried to the host, which uses it only to label its
        // log lines.
        val transferId = "tr_${java.util.UUID.randomUUID()}"
        val payload = JsonObject().apply {
            addProperty("target_user_id", targetUserId)
            addProperty("target_device_id", targetDeviceId)
            addProperty("transfer_id", transferId)
            addProperty("recipient_user_id", recipientUserId)
            addProperty("recipient_device_id", recipientDeviceId)
            addProperty("root_id", rootId)
            addProperty("relative_path", path)
        }
        // Nothing is added to pending and the host sends no result event back, so success is not
        // visible from here.
        PeerTransferEngineSelector.sendPersonalCloudEvent(context, "remote_send_request", payload)
    }

    // ------------------------------------------------------------------
    // Event dispatch
    // ------------------------------------------------------------------

    private suspend fun dispatch(event: String, payload: JsonObject) {
        // Handlers catch their own manager errors and reply; this catch covers the rest, such as
        // asLong failing on a malformed sender_user_id, which is only logged.
        try {
            when (event) {
                "fs_roots" -> handleRoots(payload)
                "fs_list" -> handleList(payload)
                "fs_stat" -> handleStat(payload)
                "fs_mkdir" -> handleMkdir(payload)
                "fs_rename" -> handleRename(payload)
                "fs_move" -> handleMove(payload)
                "fs_copy" -> handleCopy(payload)
                "fs_delete" -> handleDelete(payload)
                "fs_download_request" -> handleDownloadRequest(payload)
                "fs_upload_request" -> handleUploadRequest(payload)
                "remote_send_request" -> handleRemoteSendRequest(payload)
                // *_result events: match against pending requesters
                else -> completePending(payload)
            }
        } catch (e: Exception) {
            Log.e(TAG, "fs_* handler failed for '$event'", e)
        }
    }

    private fun completePending(payload: JsonObject) {
        // Payloads that Gson cannot map to CloudOpResult are ignored.
        val result = runCatching { gson.fromJson(payload, CloudOpResult::class.java) }.getOrNull()
            ?: return
        // Only a still-pending id completes anything; a late reply after the timeout finds no
        // entry and is dropped.
        pending.remove(result.request_id)?.complete(result)
    }

    // ------------------------------------------------------------------
    // Host-side handlers
    // ------------------------------------------------------------------

    private suspend fun handleRoots(payload: JsonObject) {
        // A payload without request id, sender user or sender device gets no reply at all, so the
        // requester waits until its timeout.
        val ctx = readContext(payload) ?: return
        // rootId null skips the per-root check here; roots not shared with the sender are filtered
        // out of the list instead.
        if (!isPermitted(ctx.senderDeviceId, "can_browse", rootId = null)) {
            reply("fs_roots_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        try {
            val roots = localCloud.roots
                .filter { root -> isRootSharedWith(root.rootId, ctx.senderDeviceId) }
                .map { root -> CloudRootWire(root.rootId, root.displayName) }
            reply("fs_roots_result", ctx, ok = true, roots = roots)
        } catch (e: Exception) {
            reply("fs_roots_result", ctx, ok = false, error = e.message)
        }
    }

    private suspend fun handleList(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        // A missing root_id also ends without a reply; a missing path means the root.
        val rootId = payload.str("root_id") ?: return
        val path = payload.str("path") ?: ""
        // isPermitted checks both the can_browse bit and that this root is shared with the
        // sender's device.
        if (!isPermitted(ctx.senderDeviceId, "can_browse", rootId)) {
            reply("fs_list_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        try {
            // Manager errors, such as an unknown root or a dot segment, become an ok=false reply
            // carrying the exception message.
            val entries = localCloud.listEntries(rootId, path).map { entry -> entry.toWire() }
            reply("fs_list_result", ctx, ok = true, entries = entries)
        } catch (e: Exception) {
            reply("fs_list_result", ctx, ok = false, error = e.message)
        }
    }

    private suspend fun handleStat(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        val rootId = payload.str("root_id") ?: return
        val path = payload.str("path") ?: ""
        if (!isPermitted(ctx.senderDeviceId, "can_browse", rootId)) {
            reply("fs_stat_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        try {
            // A path that does not resolve gives ok=true with no entry field, which the requester
            // reads as null rather than as an error.
            val entry = localCloud.getEntry(rootId, path)
            reply(
                "fs_stat_result", ctx, ok = true,
                entry = entry?.toWire()
            )
        } catch (e: Exception) {
            reply("fs_stat_result", ctx, ok = false, error = e.message)
        }
    }

    private suspend fun handleMkdir(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        val rootId = payload.str("root_id") ?: return
        val path = payload.str("path") ?: ""
        val name = payload.str("name") ?: return
        // Changing content needs can_remote_manage rather than can_browse.
        if (!isPermitted(ctx.senderDeviceId, "can_remote_manage", rootId)) {
            reply("fs_mkdir_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        try {
            localCloud.createFolder(rootId, path, name)
            reply("fs_mkdir_result", ctx, ok = true)
        } catch (e: Exception) {
            reply("fs_mkdir_result", ctx, ok = false, error = e.message)
        }
    }

    private suspend fun handleRename(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        val rootId = payload.str("root_id") ?: return
        val path = payload.str("path") ?: ""
        val newName = payload.str("new_name") ?: return
        if (!isPermitted(ctx.senderDeviceId, "can_remote_manage", rootId)) {
            reply("fs_rename_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        try {
            localCloud.rename(rootId, path, newName)
            reply("fs_rename_result", ctx, ok = true)
        } catch (e: Exception) {
            reply("fs_rename_result", ctx, ok = false, error = e.message)
        }
    }

    private suspend fun handleMove(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        val rootId = payload.str("root_id") ?: return
        val src = payload.str("source_path") ?: return
        val dst = payload.str("destination_path") ?: return
        // Both paths are checked by the manager under the same rootId, so a move never crosses
        // roots.
        if (!isPermitted(ctx.senderDeviceId, "can_remote_manage", rootId)) {
            reply("fs_move_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        try {
            localCloud.move(rootId, src, dst)
            reply("fs_move_result", ctx, ok = true)
        } catch (e: Exception) {
            reply("fs_move_result", ctx, ok = false, error = e.message)
        }
    }

    private suspend fun handleCopy(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        val rootId = payload.str("root_id") ?: return
        val src = payload.str("source_path") ?: return
        val dst = payload.str("destination_path") ?: return
        if (!isPermitted(ctx.senderDeviceId, "can_remote_manage", rootId)) {
            reply("fs_copy_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        try {
            localCloud.copy(rootId, src, dst)
            reply("fs_copy_result", ctx, ok = true)
        } catch (e: Exception) {
            reply("fs_copy_result", ctx, ok = false, error = e.message)
        }
    }

    private suspend fun handleDelete(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        val rootId = payload.str("root_id") ?: return
        // An absent path defaults to "", which PersonalCloudManager resolves to the root folder
        // itself.
        val path = payload.str("path") ?: ""
        if (!isPermitted(ctx.senderDeviceId, "can_remote_manage", rootId)) {
            reply("fs_delete_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        try {
            localCloud.delete(rootId, path)
            reply("fs_delete_result", ctx, ok = true)
        } catch (e: Exception) {
            reply("fs_delete_result", ctx, ok = false, error = e.message)
        }
    }

    private suspend fun handleDownloadRequest(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        val rootId = payload.str("root_id") ?: return
        val path = payload.str("path") ?: return
        // Download needs only browse permission, since nothing on the host changes.
        if (!isPermitted(ctx.senderDeviceId, "can_browse", rootId)) {
            reply("fs_download_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        // Only a read grant is required here, unlike uploads, which also need write access.
        if (!localCloud.hasPersistedAccess(rootId)) {
            reply(
                "fs_download_result", ctx, ok = false,
                error = context.getString(R.string.personal_cloud_root_access_lost)
            )
            return
        }
        try {
            // A missing path throws FileNotFoundException, caught below and sent back as the
            // error.
            val uri = localCloud.resolveFileUri(rootId, path)
            val engine = PeerTransferEngine(context.contentResolver)
            val metadata = engine.metadata(uri)
            val cloudTag = PersonalCloudTag(
                root_id = rootId,
                relative_path = path,
                mode = "download"
            )
            // The file is offered back to the requesting device; the download tag lets that
            // device's interceptor accept it automatically.
            PeerTransferEngineSelector.enqueueTransfer(
                context = context,
                files = listOf(metadata),
                sourceUris = listOf(uri.toString()),
                targetUserId = ctx.senderUserId,
                targetDeviceId = ctx.senderDeviceId,
                personalCloud = cloudTag
            )
            // ok=true only means the transfer was queued, not that any bytes have arrived.
            reply("fs_download_result", ctx, ok = true)
        } catch (e: Exception) {
            reply("fs_download_result", ctx, ok = false, error = e.message ?: "File not found.")
        }
    }

    /**
     * Host side of [requestRemoteSend]. We send the file straight out of our
     * own PersonalCloud to the named recipient; the device asking to send
     * (`sender_*`) never participates in the byte stream, only in authorizing it.
     */
    private suspend fun handleRemoteSendRequest(payload: JsonObject) {
        val transferId = payload.str("transfer_id") ?: return
        // This event carries no request_id and is never answered; missing fields end it silently,
        // and only the account and access checks log why.
        val senderUserId = payload.get("sender_user_id")?.takeIf { !it.isJsonNull }?.asLong ?: return
        val senderDeviceId = payload.str("sender_device_id") ?: return

        // A remote_send_request is only trusted when it comes from a device
        // signed into this same account.
        val myAccountId = PeerTransferManager.getInstance(context).getAuthenticatedUserId()
            ?: PeerMultiTransferManager.getInstance(context).authenticatedUserId
        // When neither transfer manager reports a signed-in user, the request is refused.
        if (myAccountId == null || !RemoteSendPolicy.isFromOwnAccount(senderUserId, myAccountId)) {
            Log.w(TAG, "Rejecting remote_send_request $transferId: sender_user_id=$senderUserId is not this account.")
            return
        }

        val recipientUserId = payload.get("recipient_user_id")?.takeIf { !it.isJsonNull }?.asLong ?: return
        val recipientDeviceId = payload.str("recipient_device_id") ?: return
        val rootId = payload.str("root_id") ?: return
        val path = payload.str("relative_path") ?: return

        // Read access is enough since the file is only read and streamed out.
        if (!localCloud.hasPersistedAccess(rootId)) {
            Log.e(TAG, "Cannot serve remote_send_request $transferId: lost access to root $rootId.")
            return
        }
        try {
            val uri = localCloud.resolveFileUri(rootId, path)
            val engine = PeerTransferEngine(context.contentResolver)
            val metadata = engine.metadata(uri)
            // No PersonalCloudTag is attached, so the recipient's handleCloudIncoming returns
            // false and leaves the offer to the normal incoming flow; initiatorDeviceId records
            // which device asked.
            PeerTransferEngineSelector.enqueueTransfer(
                context = context,
                files = listOf(metadata),
                sourceUris = listOf(uri.toString()),
                // Files go to the recipient's device, not back to the requester.
                targetUserId = recipientUserId,
                targetDeviceId = recipientDeviceId,
                initiatorDeviceId = senderDeviceId
            )
        } catch (e: Exception) {
            Log.e(TAG, "remote_send_request $transferId failed to resolve/send $rootId/$path", e)
        }
    }

    private suspend fun handleUploadRequest(payload: JsonObject) {
        val ctx = readContext(payload) ?: return
        val rootId = payload.str("root_id") ?: return
        val path = payload.str("path") ?: ""
        // Upload needs can_upload on a root shared with the sender, and below, a persisted write
        // grant on that root.
        if (!isPermitted(ctx.senderDeviceId, "can_upload", rootId)) {
            reply("fs_upload_result", ctx, ok = false, error = "Permission denied.")
            return
        }
        if (!localCloud.hasPersistedAccess(rootId, true)) {
            reply(
                "fs_upload_result", ctx, ok = false,
                error = context.getString(R.string.personal_cloud_root_access_lost)
            )
            return
        }
        try {
            // An empty path resolves to the root, which counts as an existing folder.
            if (!localCloud.folderExists(rootId, path)) {
                reply("fs_upload_result", ctx, ok = false, error = "Destination folder does not exist.")
                return
            }
            // The file itself arrives later as a tagged incoming offer,
            // accepted in handleCloudIncoming.
            reply("fs_upload_result", ctx, ok = true)
        } catch (e: Exception) {
            reply("fs_upload_result", ctx, ok = false, error = e.message)
        }
    }

    // ------------------------------------------------------------------
    // Incoming-transfer interceptor
    // ------------------------------------------------------------------

    /**
     * Interceptor set on the single and multi transfer managers. Returns
     * `false` for untagged offers, otherwise `true` to indicate we've taken
     * over this offer.
     *
     * Tagged modes:
     * - `upload`: accepted into the root named by `root_id` if the sender has
     *   upload permission, the root is still writable and the destination
     *   folder (if any) exists.
     * - `download` and `backup`: accepted into the device's configured receive folder.
     * - Anything else is rejected.
     */
    private fun handleCloudIncoming(
        files: List<PeerFileMetadata>,
        tag: PersonalCloudTag?,
        transferId: String,
        senderDeviceId: String?
    ): Boolean {
        // Untagged offers return false at once and stay with the transfer manager's own handling.
        if (tag == null) return false
        // The decision is made asynchronously: the interceptor has already returned true, so the
        // offer stays pending until accept or reject runs in this coroutine.
        scope.launch {
            try {
            when {
                tag.mode == "upload" -> {
                    // Require upload permission for the sender, then accept
                    // into the root named by root_id.
                    if (!isPermitted(senderDeviceId, "can_upload", tag.root_id)) {
                        Log.w(TAG, "Rejecting upload $transferId: sender lacks upload permission for this root.")
                        rejectCloudIncoming(transferId)
                        return@launch
                    }
                    if (!localCloud.hasPersistedAccess(tag.root_id, true)) {
                        Log.w(TAG, "Rejecting upload $transferId: root access was revoked, re-add the folder.")
                        rejectCloudIncoming(transferId)
                        return@launch
                    }
                    // A blank relative path means the root itself and skips the existence check.
                    if (tag.relative_path.isNotBlank() && !localCloud.folderExists(tag.root_id, tag.relative_path)) {
                        rejectCloudIncoming(transferId)
                        return@launch
                    }
                    // Every file index in the offer is accepted into the root's tree URI.
                    acceptCloudIncoming(transferId, localCloud.rootTreeUri(tag.root_id), files.indices.toSet())
                }
                // The receive folder is read from shared preferences for each offer, so a changed
                // setting applies to the next transfer.
                tag.mode == "download" || tag.mode == "backup" -> {
                    // Route download-mode offers straight to the device's
                    // configured receive folder.
                    val receiveFolderUri = context.getSharedPreferences("peer_settings", Context.MODE_PRIVATE)
                        .getString("default_receive_folder_uri", null)
                    if (receiveFolderUri == null) {
                        Log.e(TAG, "Cannot auto-accept cloud download $transferId: no receive folder configured.")
                        rejectCloudIncoming(transferId)
                        return@launch
                    }
                    acceptCloudIncoming(transferId, Uri.parse(receiveFolderUri), files.indices.toSet())
                }
                else -> {
                    // Unknown cloud mode — reject.
                    Log.w(TAG, "Rejecting cloud transfer $transferId: unsupported PersonalCloud mode '${tag.mode}'.")
                    rejectCloudIncoming(transferId)
                }
            }
            } catch (e: Exception) {
                // Any failure, including an unknown root from rootTreeUri, rejects the offer so it
                // does not stay pending.
                Log.e(TAG, "Failed to auto-handle cloud transfer $transferId", e)
                rejectCloudIncoming(transferId)
            }
        }
        // Tagged offers are always taken over here.
        return true
    }

    private fun acceptCloudIncoming(transferId: String, destination: Uri, indices: Set<Int>) {
        // The multi manager is asked first; an offer it does not hold is passed to the single
        // transfer manager.
        if (PeerMultiTransferManager.getInstance(context).getPendingOffer(transferId) != null) {
            PeerMultiTransferManager.getInstance(context).acceptIncoming(transferId, destination, indices)
        } else {
            transferManager.acceptIncoming(transferId, destination, indices)
        }
    }

    /**
     * Routes by the same rule as acceptCloudIncoming, so accept and reject always reach the same
     * manager.
     */
    private fun rejectCloudIncoming(transferId: String) {
        if (PeerMultiTransferManager.getInstance(context).getPendingOffer(transferId) != null) {
            PeerMultiTransferManager.getInstance(context).rejectIncoming(transferId)
        } else {
            transferManager.rejectIncoming(transferId)
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private data class RequestContext(
        val requestId: String,
        val senderUserId: Long,
        val senderDeviceId: String
    )

    /**
     * Example: {"request_id":"r","sender_user_id":7,"sender_device_id":"d"} gives a context;
     * dropping any of the three returns null, and the handler then returns without replying.
     */
    private fun readContext(payload: JsonObject): RequestContext? {
        val requestId = payload.str("request_id") ?: return null
        val userId = payload.get("sender_user_id")?.takeIf { !it.isJsonNull }?.asLong ?: return null
        val deviceId = payload.str("sender_device_id") ?: return null
        return RequestContext(requestId, userId, deviceId)
    }

    private fun reply(
        resultEvent: String,
        ctx: RequestContext,
        ok: Boolean,
        error: String? = null,
        entries: List<CloudEntryWire>? = null,
        entry: CloudEntryWire? = null,
        roots: List<CloudRootWire>? = null
    ) {
        // The reply targets the original sender and echoes request_id so completePending on that
        // device can match it; optional fields are written only when non-null.
        val payload = JsonObject().apply {
            addProperty("target_user_id", ctx.senderUserId)
            addProperty("target_device_id", ctx.senderDeviceId)
            addProperty("request_id", ctx.requestId)
            addProperty("ok", ok)
            if (error != null) addProperty("error", error)
            if (entries != null) add("entries", gson.toJsonTree(entries))
            if (entry != null) add("entry", gson.toJsonTree(entry))
            if (roots != null) add("roots", gson.toJsonTree(roots))
        }
        PeerTransferEngineSelector.sendPersonalCloudEvent(context, resultEvent, payload)
    }

    private suspend fun request(
        eventName: String,
        targetUserId: Long,
        targetDeviceId: String?,
        fields: Map<String, Any?>
    ): CloudOpResult {
        // The deferred is registered before the event is sent, so a reply arriving before await
        // starts still completes it.
        val requestId = "req_${java.util.UUID.randomUUID()}"
        val deferred = CompletableDeferred<CloudOpResult>()
        pending[requestId] = deferred
        try {
            val payload = JsonObject().apply {
                addProperty("target_user_id", targetUserId)
                addProperty("target_device_id", targetDeviceId)
                addProperty("request_id", requestId)
                // Scalars become JSON primitives; anything else, including null, goes through
                // gson.toJsonTree.
                for ((k, v) in fields) {
                    when (v) {
                        is String -> addProperty(k, v)
                        is Long -> addProperty(k, v)
                        is Int -> addProperty(k, v)
                        is Boolean -> addProperty(k, v)
                        else -> add(k, gson.toJsonTree(v))
                    }
                }
            }
            // A false return from the send call means the event never left this device.
            if (!PeerTransferEngineSelector.sendPersonalCloudEvent(context, eventName, payload)) {
                throw IOException("Not connected to the Peer signaling channel.")
            }
            // Ends in one of three ways: the matching result, a null after the timeout turned into
            // an IOException, or the exception set by failAllPending.
            return withTimeoutOrNull(REQUEST_TIMEOUT_MS) { deferred.await() }
                ?: throw IOException("Timed out waiting for $eventName.")
        } finally {
            // The entry is removed whether the call returned, threw, timed out or was cancelled,
            // so pending does not grow.
            pending.remove(requestId)
        }
    }

    /**
     * Permission check against the trusted-devices list.
     * Returns `true` only when the peer has the requested capability AND the
     * root (if any) is shared with that peer's device.
     *
     * Fails closed: when the device list is unavailable the request is
     * rejected rather than allowed through.
     */
    private suspend fun isPermitted(deviceId: String?, permissionField: String, rootId: String?): Boolean {
        // A missing or blank device id is denied before any lookup.
        if (deviceId.isNullOrBlank()) return false
        // Enforce root-to-device restrictions as well when rootId is supplied.
        if (rootId != null && !isRootSharedWith(rootId, deviceId)) return false
        // The trusted-devices list is fetched through api on every check, using a valid token from
        // the session store.
        return try {
            val token = api.validAccessToken(sessions)
            val devices = api.listTrustedDevices(token).getAsJsonArray("devices") ?: return false
            // Example: checking can_upload against {"device_id":"d","can_upload":false} gives
            // false, and an entry without the field counts as false too.
            devices.any { el ->
                val obj = el.asJsonObject
                obj.get("device_id")?.asString == deviceId && (obj.get(permissionField)?.asBoolean == true)
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check if a PersonalCloud root is allowed to be shared with a specific device.
     * Returns `true` if:
     * - The root has no device restrictions (allowedDeviceIds == null), or
     * - The device ID is in the root's allowedDeviceIds set.
     */
    private fun isRootSharedWith(rootId: String, deviceId: String): Boolean {
        // Blank ids are never shared, even with an unrestricted root.
        if (deviceId.isBlank()) return false
        // An unknown root id is treated as not shared.
        val root = localCloud.roots.firstOrNull { it.rootId == rootId } ?: return false
        val allowed = root.allowedDeviceIds ?: return true // null = no device restriction
        return deviceId in allowed
    }
}
