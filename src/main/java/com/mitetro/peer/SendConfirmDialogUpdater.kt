/*
 * Polls every 100 ms while the send-confirmation dialog is open, showing file-preparation progress
 * until the preparing job finishes. On success it hides the progress area and enables the confirm
 * button; on failure it shows the error text in place of the progress message. Progress comes from
 * the shared bytesRead counter, which this class only reads.
 */
package com.mitetro.peer

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

class SendConfirmDialogUpdater(
    private val dialog: Dialog,
    private val preparing: Deferred<List<MainActivity.PreparedFile>>,
    private val prepContainer: View,
    private val confirmBtn: TextView,
    private val prepProgress: LinearProgressIndicator,
    private val prepText: TextView,
    private val activity: MainActivity,
    private val totalBytes: Long,
    private val bytesRead: AtomicLong
) {
    suspend fun run() {
        while (dialog.isShowing) {
            if (preparing.isCompleted) {
                // Reading the result rethrows any failure from the preparation job
                runCatching { preparing.getCompleted() }
                    .onSuccess {
                        prepContainer.visibility = View.GONE
                        confirmBtn.isEnabled = true
                        confirmBtn.alpha = 1f
                    }
                    .onFailure { e ->
                        prepProgress.isIndeterminate = false
                        prepText.text = activity.getString(R.string.main_file_read_error, e.message)
                    }
                // Stops after either outcome so later polling cannot overwrite the final state; if
                // the dialog closes first, the loop simply ends.
                return
            }
            if (totalBytes > 0) {
                // E.g. 3,000 of 12,000 bytes read gives 25; the clamp keeps a count past
                // totalBytes at 100.
                val pct = (bytesRead.get() * 100L / totalBytes).toInt().coerceIn(0, 100)
                prepProgress.isIndeterminate = false
                prepProgress.progress = pct
                prepText.text = activity.getString(R.string.main_preparing_files, pct)
            } else {
                // With no known total, an indeterminate bar is shown instead of a percentage.
                prepProgress.isIndeterminate = true
                prepText.text = activity.getString(R.string.main_preparing_files_indeterminate)
            }
            delay(100)
        }
    }
}
