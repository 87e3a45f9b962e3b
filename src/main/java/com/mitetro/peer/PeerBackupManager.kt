package com.mitetro.peer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Incremental one-way backup from a locally-selected folder to a peer's
 * "_backup/" space.
 *
 * Change detection is size + lastModified (not a content hash).
 *
 * A tiny "already sent" manifest (path -> size+mtime) is persisted in
 * SharedPreferences to skip files with no change since last run.
 */
class PeerBackupManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("peer_backup", Context.MODE_PRIVATE)
    private val gson = Gson()

    private data class ManifestEntry(val size: Long, val modifiedAt: Long)

    /**
     * Manifests are kept per target device, so a new target receives the whole folder.
     */
    private fun manifestKey(targetDeviceId: String) = "manifest_$targetDeviceId"

    private fun loadManifest(targetDeviceId: String): MutableMap<String, ManifestEntry> {
        val json = prefs.getString(manifestKey(targetDeviceId), null) ?: return mutableMapOf()
        // Unparsable stored JSON yields an empty manifest, so every file is sent again.
        return runCatching {
            gson.fromJson<Map<String, ManifestEntry>>(json,
                object : TypeToken<Map<String, ManifestEntry>>() {}.type)
        }.getOrNull()?.toMutableMap() ?: mutableMapOf()
    }

    private fun saveManifest(targetDeviceId: String, manifest: Map<String, ManifestEntry>) {
        prefs.edit().putString(manifestKey(targetDeviceId), gson.toJson(manifest)).apply()
    }

    private fun walk(root: DocumentFile, prefix: String = ""): List<Pair<String, DocumentFile>> {
        val out = mutableListOf<Pair<String, DocumentFile>>()
        for (child in root.listFiles()) {
            // Children without a name are skipped entirely, along with their subtrees.
            val name = child.name ?: continue
            val path = if (prefix.isEmpty()) name else "$prefix/$name"
            when {
                child.isDirectory -> out += walk(child, path)
                child.isFile -> out += path to child
            }
        }
        return out
    }

    /**
     * lastError keeps only the most recent failure message.
     */
    data class BackupResult(val sent: Int, val skipped: Int, val failed: Int, val lastError: String? = null)

    /**
     * Runs the whole backup on Dispatchers.IO and waits for each file to
     * reach a terminal state before moving on.
     */
    suspend fun runBackupNow(
        sourceTreeUri: Uri,
        targetUserId: Long,
        targetDeviceId: String,
        onProgress: (fileName: String, index: Int, total: Int) -> Unit = { _, _, _ -> }
    ): BackupResult = withContext(Dispatchers.IO) {
        val root = DocumentFile.fromTreeUri(context, sourceTreeUri)
            ?: return@withContext BackupResult(0, 0, 0, "Cannot open the selected folder.")
        val files = walk(root)
        val manifest = loadManifest(targetDeviceId)
        val engine = PeerTransferEngine(context.contentResolver)

        var sent = 0
        var skipped = 0
        var failed = 0
        var lastError: String? = null

        files.forEachIndexed { index, (relPath, docFile) ->
            onProgress(docFile.name ?: relPath, index + 1, files.size)
            val size = docFile.length()
            val mtime = docFile.lastModified()
            val prior = manifest[relPath]
            // Both size and mtime must match to skip. An edit that keeps both unchanged is never
            // sent.
            if (prior != null && prior.size == size && prior.modifiedAt == mtime) {
                skipped++
                return@forEachIndexed
            }

            // The file lands under the target's "_backup/" folder at its path inside the source folder.
            val metadata = runCatching { engine.metadata(docFile.uri).copy(relative_path = "_backup/$relPath".substringBeforeLast('/')) }.getOrNull()
            if (metadata == null) {
                failed++
                lastError = "Could not read $relPath"
                return@forEachIndexed
            }
            val transferId = PeerTransferEngineSelector.enqueueTransfer(
                context = context,
                files = listOf(metadata),
                sourceUris = listOf(docFile.uri.toString()),
                targetUserId = targetUserId,
                targetDeviceId = targetDeviceId,
                personalCloud = PersonalCloudTag("_backup", relPath, "backup")
            )
            val final = awaitTerminal(transferId)
            if (final == TransferState.COMPLETED) {
                // The manifest is saved after each completed file. An interrupted run then never
                // resends finished files, and failed ones stay unrecorded.
                manifest[relPath] = ManifestEntry(size, mtime)
                saveManifest(targetDeviceId, manifest)
                sent++
            } else {
                failed++
                lastError = "Failed to back up $relPath"
            }
        }
        BackupResult(sent, skipped, failed, lastError)
    }

    /** Polls the transfer store until a terminal state is reached (or a safety timeout). */
    private suspend fun awaitTerminal(transferId: String, timeoutMs: Long = 10 * 60_000L): TransferState {
        val store = PeerTransferStore.getInstance(context)
        val terminal = setOf(
            TransferState.COMPLETED, TransferState.CANCELLED,
            TransferState.FAILED, TransferState.EXPIRED
        )
        // With the default, the deadline is 600000 ms away, giving about 600 one-second polls.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val state = store.find(transferId)?.state
            // A null state means the transfer is not in the store yet, and null is never in the
            // terminal set. So polling continues, and the non-null assertion is reached only with
            // a real state.
            if (state in terminal) return state!!
            delay(1000)
        }
        // A timeout reports EXPIRED even if the transfer is still running. The caller then counts
        // it as failed and leaves it out of the manifest, so it is retried next run.
        return TransferState.EXPIRED
    }
}
