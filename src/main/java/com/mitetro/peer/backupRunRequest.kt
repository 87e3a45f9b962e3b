/*
 * Backs up the chosen document tree to the given user's device, showing per-file progress, then
 * the sent, skipped and failed counts.
 */
package com.mitetro.peer

import android.net.Uri
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

suspend fun DevicesActivity.backupRunRequest(dialog: AlertDialog, uri: Uri, userId: Long, deviceId: String, messageView: TextView) {
    runCatching {
        // Progress text goes through runOnUiThread so the TextView is only changed on the UI
        // thread.
        PeerBackupManager(this).runBackupNow(
            sourceTreeUri = uri,
            targetUserId = userId,
            targetDeviceId = deviceId,
            onProgress = { fileName, index, total -> runOnUiThread { messageView.text = getString(R.string.backup_running, fileName, index, total) } }
        )
    }.onSuccess { result ->
        // Posted like the progress lines, so none of them still queued can overwrite the result.
        messageView.post { messageView.text = getString(R.string.backup_result, result.sent, result.skipped, result.failed) }
    }.onFailure { messageView.post { messageView.text = getString(R.string.backup_result_error, it.message.orEmpty()) } }
    // Reached after success or failure because runCatching catches the exception, so both buttons
    // are re-enabled either way.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
}
