package com.mitetro.peer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One row per file of every stored transfer, newest transfer first. */
fun transferItems(rows: List<StoredTransfer>): List<FileTransferItem> = rows.flatMap { t ->
    t.files.mapIndexed { i, file ->
        val done = t.state == TransferState.COMPLETED || i < t.completedFileIndex
        val bytes = if (done) file.size else if (i == t.completedFileIndex) t.completedBytes else 0L
        FileTransferItem(t, i, file, bytes, done)
    }
}

/** True when every file of the transfer can still be opened for reading. */
suspend fun Context.readableSourceFiles(t: StoredTransfer): Boolean = withContext(Dispatchers.IO) {
    t.files.indices.all { i ->
        runCatching { contentResolver.openInputStream(Uri.parse(t.sourceUriFor(i)))?.use { true } ?: false }
            .getOrDefault(false)
    }
}

/**
 * What a transfer row offers (open, pause, resume, cancel, cancel all, delete), for the home screen
 * and the full list. onChanged redraws the list after a change.
 */
class TransferRowActions(
    private val activity: AppCompatActivity,
    private val onChanged: () -> Unit,
    private val sourcesReadable: suspend (StoredTransfer) -> Boolean,
) {
    private val store get() = PeerTransferStore.getInstance(activity)

    fun show(item: FileTransferItem) {
        val t = item.transfer
        val options = mutableListOf<Pair<Int, () -> Unit>>()
        // Only the legacy engine's sender waits while paused.
        val pausable = t.isOutgoing && !t.viaMultiEngine
        when (item.state) {
            TransferState.COMPLETED -> options += R.string.transfers_open to { open(item) }
            TransferState.TRANSFERRING -> if (pausable) options += R.string.transfers_pause to { pause(t) }
            TransferState.PAUSED -> if (pausable) options += R.string.transfers_resume to { resume(t) }
            TransferState.CANCELLED -> if (t.isOutgoing) options += R.string.transfers_resume to { resumeCancelled(t) }
            else -> Unit
        }
        if (item.state in FINISHED) {
            options += R.string.common_delete to { confirmDelete(t) }
        } else {
            options += R.string.common_cancel to { confirmCancel(t) }
            options += R.string.common_cancel_all to { confirmCancelAll() }
        }
        val view = activity.layoutInflater.inflate(R.layout.dialog_options, null)
        view.findViewById<TextView>(R.id.dialogTitle).text = item.file.name
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<RecyclerView>(R.id.optionsList).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = DialogOptionsAdapter(options.map { activity.getString(it.first) to null }) { i ->
                dialog.dismiss()
                options[i].second()
            }
        }
        dialog.show()
    }

    /** Opens the received or sent file in another app. */
    fun open(item: FileTransferItem) {
        val t = item.transfer
        val uri = PeerStoredFileResolver.fileUri(activity, t)
            ?: return Toast.makeText(activity, R.string.transfers_no_folder_access, Toast.LENGTH_SHORT).show()
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, PeerStoredFileResolver.mimeType(activity, uri, t))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.transfers_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    private fun pause(t: StoredTransfer) {
        PeerTransferControl.pause(t.transferId)
        store.update(t.transferId) { if (it.state == TransferState.TRANSFERRING) it.copy(state = TransferState.PAUSED) else it }
        onChanged()
    }

    private fun resume(t: StoredTransfer) {
        PeerTransferControl.resume(t.transferId)
        store.update(t.transferId) { if (it.state == TransferState.PAUSED) it.copy(state = TransferState.TRANSFERRING) else it }
        onChanged()
    }

    /** Sends a cancelled transfer again, once every file of its batch can still be read. */
    private fun resumeCancelled(t: StoredTransfer) {
        val rootId = t.rootId.ifBlank { t.transferId }
        activity.lifecycleScope.launch {
            val rows = store.all().filter { it.transferId == rootId || it.rootId == rootId }.ifEmpty { listOf(t) }
            if (rows.all { sourcesReadable(it) }) {
                // The engine resumes the batch from the tapped cancelled row; the root row may be completed.
                PeerTransferEngineSelector.resumeCancelledOutgoing(activity, t.transferId)
                onChanged()
            } else {
                confirm(R.layout.dialog_resume_unavailable, R.id.confirmBtn) {}
            }
        }
    }

    private fun confirmCancel(t: StoredTransfer) {
        confirm(R.layout.dialog_cancel_transfer, R.id.confirmBtn) {
            PeerTransferEngineSelector.cancelTransfer(activity, t.rootId.ifBlank { t.transferId })
            onChanged()
        }
    }

    private fun confirmCancelAll() {
        confirm(R.layout.dialog_cancel_all_transfers, R.id.cancelAllBtn) {
            PeerTransferEngineSelector.cancelAllTransfers(activity)
            onChanged()
        }
    }

    /** Removes the row; a received file can also be deleted from the disk. */
    private fun confirmDelete(t: StoredTransfer) {
        val dialog = confirm(R.layout.dialog_delete_transfer, R.id.removeHistoryBtn) {
            store.remove(t.transferId)
            onChanged()
        }
        val deleteFromDisk = dialog.findViewById<View>(R.id.deleteFromDiskBtn)!!
        deleteFromDisk.visibility = if (t.isOutgoing) View.GONE else View.VISIBLE
        deleteFromDisk.setOnClickListener {
            PeerStoredFileResolver.fileUri(activity, t)?.let { uri ->
                runCatching { DocumentFile.fromSingleUri(activity, uri)?.delete() }
            }
            dialog.dismiss()
            store.remove(t.transferId)
            onChanged()
        }
    }

    /** Shows a layout whose confirm button runs action; any cancelBtn just closes it. */
    private fun confirm(layout: Int, confirmId: Int, action: () -> Unit): AlertDialog {
        val view = activity.layoutInflater.inflate(layout, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<View>(R.id.cancelBtn)?.setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(confirmId).setOnClickListener {
            dialog.dismiss()
            action()
        }
        dialog.show()
        return dialog
    }

    private companion object {
        val FINISHED = setOf(TransferState.COMPLETED, TransferState.CANCELLED, TransferState.FAILED, TransferState.EXPIRED)
    }
}
