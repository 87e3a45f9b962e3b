/*
 * Binds a list of file transfers to home-screen rows. Each row shows the file's name, size and
 * creation time, a send or receive icon, speed and duration stats with an ETA, and a status,
 * progress bar and action icon that depend on the state. update swaps the whole list and redraws
 * every row. A tap on the action icon always goes to onAction. A tap on the row goes to
 * onItemClick for completed transfers and to onAction for failed or cancelled ones.
 */
package com.mitetro.peer

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentTransfersAdapter(
        private var items: List<FileTransferItem>,
        private val onAction: (FileTransferItem) -> Unit,
        private val onItemClick: (FileTransferItem) -> Unit,
        private val formatSize: (Long) -> String,
        private val formatSpeed: (Long) -> String
) : RecyclerView.Adapter<RecentTransfersAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_transfer, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context

        val transfer = item.transfer
        holder.fileName.text = item.file.name

        val iconRes = PeerFileIcons.iconForFile(item.file.name)
        holder.fileIcon.setImageResource(iconRes)
        // Removes any tint so the file-type icon keeps its own colours.
        holder.fileIcon.imageTintList = null

        // A new formatter is built on every bind, using the device locale.
        val sdf = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
        val dateStr = sdf.format(Date(transfer.createdAt))
        holder.fileDetail.text = context.getString(R.string.main_file_detail_single, formatSize(item.file.size), dateStr)

        // Direction icon
        val isUpload = transfer.sourceUris.isNotEmpty() ||
                (transfer.sourceUri.isNotBlank() && transfer.destinationUri.isBlank())
        // The row counts as sending when there are several source URIs, or a single source with a
        // blank destination. A source with a destination set counts as receiving.
        val directionIconRes = if (isUpload) R.mipmap.upload_icon_foreground else R.mipmap.download_icon_foreground
        holder.directionIcon.setImageDrawable(ContextCompat.getDrawable(context, directionIconRes))
        holder.directionIcon.contentDescription = context.getString(
            if (isUpload) R.string.transfer_direction_sending else R.string.transfer_direction_receiving
        )

        // Transfer statistics once started, plus ETA while transferring
        if (transfer.startedAt != null) {
            holder.transferStats.visibility = View.VISIBLE
            // Finished transfers measure up to completion and active ones up to now, so an active
            // row's duration only moves when the row is rebound.
            val durationMs = if (transfer.completedAt != null) {
                transfer.completedAt - transfer.startedAt
            } else {
                System.currentTimeMillis() - transfer.startedAt
            }
            // Integer division truncates, so 2,999 ms shows as 2 seconds.
            val durationSec = durationMs / 1000L

            // ETA for in-progress transfers
            var etaStr: String? = null
            // ETA appears only while transferring and once an average speed exists, which also
            // keeps the division below from dividing by zero.
            if (item.state == TransferState.TRANSFERRING && transfer.avgSpeedBps > 0) {
                // Bytes left: the file size minus the bytes already counted for this item.
                val remaining = item.file.size - item.fileBytes
                // Whole seconds, truncated: 5,000,000 bytes left at 1,000,000 B/s gives 5.
                val etaSec = remaining / transfer.avgSpeedBps
                // For example, 45 s uses the seconds text, 125 s gives minutes 2 and seconds 5,
                // and 3,725 s gives hours 1 and minutes 2.
                etaStr = when {
                    etaSec < 60 -> context.getString(R.string.transfer_eta_seconds, etaSec.toInt())
                    etaSec < 3600 -> context.getString(
                        R.string.transfer_eta_minutes,
                        (etaSec / 60).toInt(),
                        (etaSec % 60).toInt()
                    )
                    else -> context.getString(
                        R.string.transfer_eta_hours,
                        (etaSec / 3600).toInt(),
                        ((etaSec % 3600) / 60).toInt()
                    )
                }
            }

            val baseStats = context.getString(
                R.string.transfers_stats,
                formatSpeed(transfer.minSpeedBps),
                formatSpeed(transfer.maxSpeedBps),
                formatSpeed(transfer.avgSpeedBps),
                durationSec.toInt()
            )
            // The ETA text is added after the base stats only when one was computed above.
            holder.transferStats.text = if (etaStr != null) "$baseStats · ETA: $etaStr" else baseStats
        } else {
            // Transfers with no start time show no stats line.
            holder.transferStats.visibility = View.GONE
        }

        // Connection type badge
        val methodBadge =
                when (transfer.connectionType) {
                    "direct" ->
                            " · ${context.getString(R.string.connection_type_direct)}"
                    "server", "relay" ->
                            " · ${context.getString(R.string.connection_type_server)}"
                    "lan" ->
                            " · ${context.getString(R.string.connection_type_lan)}"
                    else -> ""
                }

        // Clear a row click left over from a recycled view
        holder.itemView.setOnClickListener(null)

        // Status, progress, and action icon
        when (item.state) {
            // Only this state shows the connection badge, for example 42% followed by the direct
            // label.
            TransferState.TRANSFERRING -> {
                val pct = item.percent
                holder.transferStatus.text = "$pct%$methodBadge"
                holder.transferStatus.setTextColor(context.getColor(R.color.peer_blue))
                holder.transferProgress.visibility = View.VISIBLE
                // The bar takes the same percent shown in the status text.
                holder.transferProgress.progress = pct
                holder.actionButton.setImageResource(R.drawable.ic_peer_more)
                holder.actionButton.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.peer_muted))
            }
            TransferState.COMPLETED -> {
                holder.transferStatus.text = context.getString(R.string.common_ready)
                holder.transferStatus.setTextColor(context.getColor(R.color.peer_online))
                holder.transferProgress.visibility = View.GONE
                holder.actionButton.setImageResource(R.drawable.ic_check_circle)
                // Clears the muted tint that other states set, so the check icon keeps its own
                // colours.
                holder.actionButton.imageTintList = null
                // Only completed rows send a row tap to onItemClick.
                holder.itemView.setOnClickListener { onItemClick(item) }
            }
            // Failed and cancelled rows share red text, and a row tap goes to onAction like the
            // action icon.
            TransferState.FAILED, TransferState.CANCELLED -> {
                holder.transferStatus.text = if (item.state == TransferState.FAILED) {
                    context.getString(R.string.transfer_status_error)
                } else {
                    context.getString(R.string.transfer_status_cancelled)
                }
                holder.transferStatus.setTextColor(android.graphics.Color.RED)
                holder.transferProgress.visibility = View.GONE
                holder.actionButton.setImageResource(R.drawable.ic_peer_more)
                holder.actionButton.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.peer_muted))
                holder.itemView.setOnClickListener { onAction(item) }
            }
            else -> {
                // Every other state shows waiting and has no row click, since the listener was
                // cleared above.
                holder.transferStatus.text = context.getString(R.string.transfer_status_waiting)
                holder.transferStatus.setTextColor(context.getColor(R.color.peer_muted))
                holder.transferProgress.visibility = View.GONE
                holder.actionButton.setImageResource(R.drawable.ic_peer_more)
                holder.actionButton.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.peer_muted))
            }
        }

        // This listener is set in every state, so the icon always passes the currently bound item.
        holder.actionButton.setOnClickListener { onAction(item) }
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<FileTransferItem>) {
        items = newItems
        // Every row is rebound, which also refreshes durations and ETAs that are computed from the
        // current time.
        notifyDataSetChanged()
    }

    /**
     * Reads the current list, so a position refers to the most recent update.
     */
    fun getItem(position: Int): FileTransferItem = items[position]

    /**
     * Looks up each child view once per inflated row, so rebinding does not search the layout
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fileName: TextView = view.findViewById(R.id.fileName)
        val fileDetail: TextView = view.findViewById(R.id.fileDetail)
        val fileIcon: ImageView = view.findViewById(R.id.fileIcon)
        val transferStatus: TextView = view.findViewById(R.id.transferStatus)
        val transferProgress: ProgressBar = view.findViewById(R.id.transferProgress)
        val transferStats: TextView = view.findViewById(R.id.transferStats)
        val actionButton: ImageView = view.findViewById(R.id.actionButton)
        val directionIcon: ImageView = view.findViewById(R.id.directionIcon)
    }
}
