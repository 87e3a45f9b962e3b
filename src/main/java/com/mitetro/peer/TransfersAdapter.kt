/*
 * Binds a list of file transfer items into RecyclerView rows, each showing the file name and icon,
 * a detail line built from state, connection channel, size and date, an optional stats line with
 * speeds, duration and ETA, and a progress bar while transferring. The two callbacks passed in
 * receive the bound item, one for the action button and one for the whole row. Calling update
 * replaces the list and redraws every row, and getItem reads from that same list.
 */
package com.mitetro.peer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.progressindicator.LinearProgressIndicator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TransfersAdapter(
    private var items: List<FileTransferItem>,
    private val onAction: (FileTransferItem) -> Unit,
    private val onItemClick: (FileTransferItem) -> Unit
) : RecyclerView.Adapter<TransfersAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fileIcon: ImageView = view.findViewById(R.id.fileIcon)
        val fileName: TextView = view.findViewById(R.id.fileName)
        val detail: TextView = view.findViewById(R.id.transferDetail)
        val stats: TextView = view.findViewById(R.id.transferStats)
        val progress: LinearProgressIndicator = view.findViewById(R.id.transferProgress)
        val action: ImageView = view.findViewById(R.id.actionButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transfer, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val t = item.transfer

        val ctx = holder.itemView.context

        holder.fileName.text = item.file.name

        holder.fileIcon.setImageResource(PeerFileIcons.iconForFile(item.file.name))

        // Clearing the tint lets the drawable show its own colors instead of any tint set on the
        // view.
        holder.fileIcon.imageTintList = null

        // The formatter is built on each bind and uses the device locale; the shown time is the
        // completion time once set, otherwise the creation time.
        val sdf = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
        val dateStr = sdf.format(Date(t.completedAt ?: t.createdAt))
        val sizeStr = formatSize(item.file.size)

        // States not listed here fall back to the waiting text, the same as WAITING_RECEIVER.
        val status = when (item.state) {
            TransferState.TRANSFERRING -> ctx.getString(R.string.transfer_status_sending)
            TransferState.COMPLETED -> ctx.getString(R.string.common_ready)
            TransferState.FAILED -> ctx.getString(R.string.transfer_status_error)
            // A cancellation is told apart only by the error string, so any other or null error
            // shows the generic cancelled text.
            TransferState.CANCELLED -> when (t.error) {
                "declined_by_receiver" -> ctx.getString(R.string.transfer_status_declined_remote)
                "declined_locally" -> ctx.getString(R.string.transfer_status_declined_local)
                else -> ctx.getString(R.string.transfer_status_cancelled)
            }
            TransferState.WAITING_RECEIVER -> ctx.getString(R.string.transfer_status_waiting)
            TransferState.NEGOTIATING -> ctx.getString(R.string.transfer_status_connecting)
            else -> ctx.getString(R.string.transfer_status_waiting)
        }

        // Server and relay share one label; any other or null type adds no channel segment to the
        // detail line.
        val channel = when (t.connectionType) {
            "lan" -> " · ${ctx.getString(R.string.connection_type_lan)}"
            "direct" -> " · ${ctx.getString(R.string.connection_type_direct)}"
            "server", "relay" -> " · ${ctx.getString(R.string.connection_type_server)}"
            else -> ""
        }

        holder.detail.text = "$status$channel · ${ctx.getString(R.string.main_file_detail_single, sizeStr, dateStr)}"

        if (t.startedAt != null) {
            holder.stats.visibility = View.VISIBLE
            // While a transfer runs, the end is the current time, so the duration grows on each
            // rebind; integer division drops partial seconds.
            val endMs = t.completedAt ?: System.currentTimeMillis()
            val durationSec = (endMs - t.startedAt) / 1000
            var etaText: String? = null
            // The ETA is computed only while transferring with a positive average speed, which
            // keeps the division below from dividing by zero.
            if (item.state == TransferState.TRANSFERRING && t.avgSpeedBps > 0) {
                val remainingBytes = item.file.size - item.fileBytes
                // Example: 5,000,000 bytes left at 40,000 B/s gives 125 s, which takes the minutes
                // branch as 2 min 5 s.
                val etaSec = remainingBytes / t.avgSpeedBps
                if (etaSec < 60) etaText = ctx.getString(R.string.transfer_eta_seconds, etaSec.toInt())
                else if (etaSec < 3600) etaText = ctx.getString(R.string.transfer_eta_minutes, (etaSec / 60).toInt(), (etaSec % 60).toInt())
                else etaText = ctx.getString(R.string.transfer_eta_hours, (etaSec / 3600).toInt(), ((etaSec % 3600) / 60).toInt())
            }
            var statsLine = ctx.getString(
                R.string.transfers_stats,
                formatSpeed(t.minSpeedBps),
                formatSpeed(t.maxSpeedBps),
                formatSpeed(t.avgSpeedBps),
                durationSec.toInt()
            )
            if (etaText != null) statsLine += " · ETA: $etaText"
            holder.stats.text = statsLine
        } else {
            holder.stats.visibility = View.GONE
        }

        if (item.state == TransferState.TRANSFERRING) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.setProgressCompat(item.percent, true)
        } else {
            holder.progress.visibility = View.GONE
        }

        // Listeners are set again on every bind so a recycled row reports the item it now shows.
        holder.action.setOnClickListener { onAction(item) }
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size

    fun getItem(position: Int) = items[position]

    fun update(newItems: List<FileTransferItem>) {
        items = newItems
        // notifyDataSetChanged rebinds all rows, since no per-item changes are computed.
        notifyDataSetChanged()
    }

    private fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        // exp is the whole power of 1024 in the size; values under 1024 returned above, so exp is
        // at least 1 and indexes the unit letter from K. Example: 1536 gives exp 1, K, and 1.5 KB.
        val exp = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt()
        val pre = "KMGTPE"[exp - 1]
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024.0, exp.toDouble()), pre)
    }

    private fun formatSpeed(bps: Long): String {
        // Zero or negative speeds show as 0 B/s; other speeds reuse the size format with a
        // per-second suffix.
        if (bps <= 0) return "0 B/s"
        return "${formatSize(bps)}/s"
    }
}
