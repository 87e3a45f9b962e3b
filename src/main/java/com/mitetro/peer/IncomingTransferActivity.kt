/*
 * Shows an incoming file-transfer offer, lets the user pick which files to take and where to save
 * them, and then accepts or declines it through one of two transfer managers. The companion posts
 * a high-priority offer notification whose tap intent reopens this activity with the transfer id,
 * sender and engine flag as extras, and it cancels that notification again. onCreate reads those
 * extras, loads the pending offer from the manager chosen by use_multi_transfer, preselects every
 * file, and resolves a destination from saved resume state or a stored default folder. Folder
 * picks and checkbox changes both go through refreshCapacity, which caches the free space that the
 * start button checks. A 30-second countdown declines the offer unless accept, reject or destroy
 * cancels it first.
 */
package com.mitetro.peer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.launch

/**
 * Per-offer state lives in instance fields; transferId and useMultiEngine are set in onCreate
 * before declineAndFinish or onDestroy can read them.
 */
class IncomingTransferActivity : AppCompatActivity() {

    companion object {
        /**
         * The countdown runs this long and ticks once per second.
         */
        private const val AUTO_DECLINE_MS = 30_000L
        private const val CHANNEL_ID = "incoming_transfers"
        private const val CHANNEL_ID_SILENT = "incoming_transfers_silent"
        private const val NOTIFICATION_ID_BASE = 9601
        /**
         * Shared by every instance and thread; an entry stays until cancelOfferNotification
         * removes it.
         */
        private val notificationIds = ConcurrentHashMap<String, Int>()
        /**
         * incrementAndGet increments before returning, so the first id handed out is 9602, not the
         * base value.
         */
        private val nextNotificationId = AtomicInteger(NOTIFICATION_ID_BASE)

        fun postOfferNotification(
            context: Context,
            transferId: String,
            senderUserId: Long,
            senderDeviceId: String,
            fileCount: Int,
            multiEngine: Boolean = false,
        ) {
            // On Android 13 and later without the notification permission, nothing is posted and
            // no id is allocated for the transfer.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // The channels are created before the builder below names one of them.
            ensureChannels(context)
            // Sound is chosen by channel: the silent channel has its sound cleared, and setSilent
            // below also mutes the notification itself.
            val soundEnabled = PeerSounds.isEnabled(context, PeerSounds.Event.INCOMING_OFFER)
            val openIntent = Intent(context, IncomingTransferActivity::class.java).apply {
                // NEW_TASK is required when starting an activity from a non-activity context;
                // CLEAR_TOP clears activities stacked above an existing instance.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
                putExtra("transfer_id", transferId)
                putExtra("sender_user_id", senderUserId)
                putExtra("sender_device_id", senderDeviceId)
                putExtra("use_multi_transfer", multiEngine)
            }
            // The request code is the per-transfer id, so different transfers get separate
            // PendingIntents, while posting the same transfer again replaces the extras through
            // FLAG_UPDATE_CURRENT.
            val contentIntent = PendingIntent.getActivity(
                context,
                notificationId(transferId),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val builder = NotificationCompat.Builder(
                context,
                if (soundEnabled) CHANNEL_ID else CHANNEL_ID_SILENT,
            )
                .setSmallIcon(R.drawable.ic_peer_send)
                .setContentTitle(context.getString(R.string.main_incoming_title))
                .setContentText(
                    if (fileCount > 1) {
                        context.getString(R.string.notification_incoming_many, fileCount)
                    } else {
                        context.getString(R.string.notification_incoming_one)
                    },
                )
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setSilent(!soundEnabled)
                .setContentIntent(contentIntent)
            // The manager is fetched only on Android 14 and later, the only versions where
            // canUseFullScreenIntent is called.
            val nm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.getSystemService(NotificationManager::class.java)
            } else {
                null
            }
            // From Android 14 the full-screen intent needs an explicit grant; without a manager it is still attempted.
            val canFullScreen =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                    (nm?.canUseFullScreenIntent() != false)
            if (canFullScreen) {
                builder.setFullScreenIntent(contentIntent, true)
            }
            // Any exception from notify is swallowed, so the offer simply goes without a
            // notification.
            runCatching {
                NotificationManagerCompat.from(context)
                    .notify(notificationId(transferId), builder.build())
            }
        }

        /**
         * Removing the id first means a later post for the same transfer gets a fresh id; unknown
         * transfer ids are ignored.
         */
        fun cancelOfferNotification(context: Context, transferId: String) {
            notificationIds.remove(transferId)?.let { id ->
                runCatching { NotificationManagerCompat.from(context).cancel(id) }
            }
        }

        // One stable notification id per transfer, so the offer can be cancelled later.
        private fun notificationId(transferId: String): Int =
            notificationIds.computeIfAbsent(transferId) { nextNotificationId.incrementAndGet() }

        /**
         * Both channels share one name and high importance, and only the silent one has its sound
         * cleared. An existing channel is left untouched, so these settings apply only when a
         * channel is first created.
         */
        private fun ensureChannels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val name = context.getString(R.string.notification_incoming_transfers)
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH),
                )
            }
            if (nm.getNotificationChannel(CHANNEL_ID_SILENT) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID_SILENT, name, NotificationManager.IMPORTANCE_HIGH)
                        .apply { setSound(null, null) },
                )
            }
        }
    }

    /**
     * Stays empty if the intent has no id, which lets onDestroy skip the release call for that
     * early finish.
     */
    private var transferId: String = ""
    private var useMultiEngine = false
    private var files: List<PeerFileMetadata> = emptyList()
    /**
     * Positions in files; they are summed for the space check and passed as-is to acceptIncoming.
     */
    private val selectedIndices = mutableSetOf<Int>()
    private var destinationUri: Uri? = null
    private lateinit var selectFolderLauncher: ActivityResultLauncher<Uri?>
    private var autoDeclineTimer: CountDownTimer? = null
    /**
     * Cached by refreshCapacity; while it is UNKNOWN, selectionFits lets any selection through.
     */
    private var freeBytes: Long = PeerStorageSpace.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_transfer)

        val id = intent.getStringExtra("transfer_id") ?: ""
        val senderDeviceId = intent.getStringExtra("sender_device_id") ?: ""
        // Without an id there is no offer to show, so the activity closes before touching any
        // manager.
        if (id.isEmpty()) {
            finish()
            return
        }
        transferId = id
        // The offer is now on screen, so its notification is removed and its id released.
        cancelOfferNotification(this, id)
        useMultiEngine = intent.getBooleanExtra("use_multi_transfer", false)
        // Both manager types expose files and a comment; copying them into OfferView keeps the
        // rest of the activity independent of the engine.
        val offerView = if (useMultiEngine) {
            PeerMultiTransferManager.getInstance(this).getPendingOffer(id)?.let { offer ->
                OfferView(files = offer.files, comment = offer.comment)
            }
        } else {
            PeerTransferManager.getInstance(this).getPendingOffer(id)?.let { offer ->
                OfferView(files = offer.files, comment = offer.comment)
            }
        }
        // The offer is no longer pending. transferId is already set here, so onDestroy still
        // releases the offer UI.
        if (offerView == null) {
            Toast.makeText(this, R.string.incoming_transfer_unavailable, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        files = offerView.files
        files.indices.forEach { selectedIndices.add(it) }
        // A destination stored with resume state takes precedence; the default folder below is
        // used only when there is none.
        val savedDestination = if (useMultiEngine) {
            PeerMultiTransferManager.getInstance(this).incomingResume(id)?.destination
        } else {
            PeerTransferManager.getInstance(this).incomingResume(id)?.destination
        }
        if (savedDestination != null) {
            destinationUri = savedDestination
        }
        if (destinationUri == null) {
            // The stored string is parsed as-is; folder permission is not taken again here.
            getSharedPreferences("peer_settings", MODE_PRIVATE).getString("default_receive_folder_uri", null)?.let {
                destinationUri = Uri.parse(it)
            }
        }

        val nickStore = PeerNicknameStore(this)
        val nameView = findViewById<TextView>(R.id.senderName)
        val savedNick = nickStore.getNickname(senderDeviceId, "")
        // With no saved nickname, the default device label is shown.
        nameView.text = savedNick.ifEmpty { getString(R.string.peer_device_default) }
        if (savedNick.isEmpty() && senderDeviceId.isNotEmpty()) {
            // Without a local nickname, look up the sender's name among the trusted devices.
            lifecycleScope.launch {
                val session = PeerSessionStore(this@IncomingTransferActivity)
                runCatching {
                    val client = PeerApiClient()
                    val accessToken = client.validAccessToken(session)
                    client.listTrustedDevices(accessToken)
                        .getAsJsonArray("devices")
                }.getOrNull()
                    ?.map { element -> element.asJsonObject }
                    ?.firstOrNull { it.get("device_id")?.asString == senderDeviceId }
                    ?.get("name")
                    ?.takeIf { !it.isJsonNull }
                    ?.asString
                    ?.let { nameView.text = it }
            }
        }
        // This total covers every offered file, not only the selected ones.
        val totalBytes = files.sumOf { it.size }
        findViewById<TextView>(R.id.incomingTotalSize).text =
            "${getString(R.string.main_files_count, files.size)} · ${formatSize(totalBytes)}"

        val commentView = findViewById<TextView>(R.id.incomingComment)
        // A null, empty or whitespace-only comment hides the view.
        val comment = offerView.comment?.takeIf { it.isNotBlank() }
        if (comment == null) {
            commentView.visibility = View.GONE
        } else {
            commentView.visibility = View.VISIBLE
            commentView.text = getString(R.string.incoming_comment, comment)
        }
        val recycler = findViewById<RecyclerView>(R.id.filesList)
        recycler.layoutManager = LinearLayoutManager(this)
        // FilesAdapter is an inner class, so it reads files, selectedIndices and destinationUri
        // straight from the activity.
        recycler.adapter = FilesAdapter()

        // The launcher has to be registered during onCreate, before the activity starts. A null
        // uri means the picker was cancelled and nothing changes. The persistable grant keeps read
        // and write access to the tree after a restart.
        selectFolderLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                destinationUri = uri
                // Shows the tree uri's path string, not a display name.
                findViewById<TextView>(R.id.destinationPath).text = uri.path
                // The rows' "already exists" labels follow the new folder.
                recycler.adapter?.notifyDataSetChanged()
                refreshCapacity()
            }
        }
        findViewById<TextView>(R.id.destinationPath).setOnClickListener {
            // Passing null opens the picker without an initial folder.
            selectFolderLauncher.launch(null)
        }
        destinationUri?.let {
            findViewById<TextView>(R.id.destinationPath).text = it.path
        }
        // Runs after the destination has been resolved, so a saved or default folder shows its
        // capacity right away.
        refreshCapacity()

        // The checks run in order: folder chosen, at least one file, enough space. They still
        // apply when refreshCapacity has left the button enabled.
        findViewById<Button>(R.id.btnStartDownload).setOnClickListener {
            if (destinationUri == null) {
                Toast.makeText(this, R.string.main_choose_folder, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (selectedIndices.isEmpty()) {
                Toast.makeText(this, R.string.incoming_select_at_least_one, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!selectionFits()) {
                Toast.makeText(this, R.string.incoming_not_enough_space_toast, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The timer is cancelled before accepting, so an auto-decline cannot follow an accept
            // while finish is still pending.
            autoDeclineTimer?.cancel()
            if (useMultiEngine) {
                // Missing resume state falls back to byte 0 of file index 0, meaning the transfer
                // starts from the beginning.
                val resume = PeerMultiTransferManager.getInstance(this).incomingResume(id)
                PeerMultiTransferManager.getInstance(this).acceptIncoming(
                    id,
                    destinationUri!!,
                    selectedIndices,
                    resume?.bytes ?: 0L,
                    resume?.fileIndex ?: 0,
                )
            } else {
                PeerTransferManager.getInstance(this).acceptIncoming(
                    id,
                    destinationUri!!,
                    selectedIndices,
                    PeerTransferManager.getInstance(this).incomingResume(id)?.bytes ?: 0L,
                    PeerTransferManager.getInstance(this).incomingResume(id)?.fileIndex ?: 0,
                )
            }
            // onDestroy runs after this and releases the offer UI for this transfer.
            finish()
        }

        findViewById<Button>(R.id.btnReject).setOnClickListener {
            declineAndFinish()
        }

        startAutoDeclineTimer()
    }

    private fun startAutoDeclineTimer() {
        val timeoutView = findViewById<TextView>(R.id.incomingTimeout)
        autoDeclineTimer = object : CountDownTimer(AUTO_DECLINE_MS, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // The division rounds down and one is added, so 4,200 ms left shows 5 and the
                // label never reaches 0.
                val seconds = (millisUntilFinished / 1_000L).toInt() + 1
                timeoutView.text = getString(R.string.incoming_auto_decline_timer, seconds)
            }

            // On timeout the user sees a toast, then the same decline path as the reject button.
            override fun onFinish() {
                Toast.makeText(
                    this@IncomingTransferActivity,
                    R.string.incoming_auto_declined,
                    Toast.LENGTH_SHORT,
                ).show()
                declineAndFinish()
            }
        }.start()
    }

    /**
     * Reached from the reject button and from the timer. Cancelling first stops the timer from
     * declining a second time.
     */
    private fun declineAndFinish() {
        autoDeclineTimer?.cancel()
        if (useMultiEngine) {
            PeerMultiTransferManager.getInstance(this).rejectIncoming(transferId)
        } else {
            PeerTransferManager.getInstance(this).rejectIncoming(transferId)
        }
        finish()
    }

    /**
     * The release runs on every destroy once an id is set: after accept, reject, timeout or an
     * unavailable offer.
     */
    override fun onDestroy() {
        autoDeclineTimer?.cancel()
        if (transferId.isNotEmpty()) {
            PeerTransferEngineSelector.releaseIncomingOfferUi(transferId)
        }
        super.onDestroy()
    }

    /**
     * An index with no matching file adds 0.
     */
    private fun selectedBytes(): Long =
        selectedIndices.sumOf { files.getOrNull(it)?.size ?: 0L }

    // -1 means the free space is unknown, so any selection is allowed.
    private fun selectionFits(): Boolean {
        if (freeBytes == PeerStorageSpace.UNKNOWN) return true
        return selectedBytes() <= freeBytes
    }

    /**
     * Without a destination, or when free space cannot be read, the label is hidden and the button
     * enabled; the start click still enforces its own checks. Otherwise the label shows selected
     * versus free bytes, and the button is disabled when the selection does not fit or is empty.
     */
    private fun refreshCapacity() {
        val capacityView = findViewById<TextView>(R.id.incomingCapacity)
        val startButton = findViewById<Button>(R.id.btnStartDownload)
        val uri = destinationUri
        if (uri == null) {
            freeBytes = PeerStorageSpace.UNKNOWN
            capacityView.visibility = View.GONE
            startButton.isEnabled = true
            return
        }
        freeBytes = PeerStorageSpace.freeBytes(this, uri)
        if (freeBytes == PeerStorageSpace.UNKNOWN) {
            capacityView.visibility = View.GONE
            startButton.isEnabled = true
            return
        }
        val selected = selectedBytes()
        // For example, 3 GB selected against 2 GB free gives false: alert color, "space short"
        // text and a disabled button.
        val fits = selected <= freeBytes
        capacityView.visibility = View.VISIBLE
        capacityView.text = if (fits) {
            getString(
                R.string.incoming_space_ok,
                formatSize(selected),
                formatSize(freeBytes),
            )
        } else {
            getString(
                R.string.incoming_space_short,
                formatSize(selected),
                formatSize(freeBytes),
            )
        }
        capacityView.setTextColor(
            getColor(if (fits) R.color.peer_muted else R.color.peer_alert),
        )
        startButton.isEnabled = fits && selectedIndices.isNotEmpty()
        startButton.alpha = if (startButton.isEnabled) 1f else 0.5f
    }

    // Human-readable size with 1024-based units.
    private fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val exp = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt()
        val pre = "KMGTPE"[exp - 1]
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024.0, exp.toDouble()), pre)
    }

    /**
     * Only a file with the same name directly inside the chosen tree counts. No destination, an
     * unreadable tree or any exception all report false.
     */
    private fun checkFileExists(file: PeerFileMetadata): Boolean {
        val uri = destinationUri ?: return false
        return try {
            val tree = DocumentFile.fromTreeUri(this, uri) ?: return false
            tree.findFile(file.name) != null
        } catch (e: Exception) {
            false
        }
    }

    private inner class FilesAdapter : RecyclerView.Adapter<FilesAdapter.FileViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_incoming_file, parent, false)
            return FileViewHolder(view)
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            // The row position indexes both files and selectedIndices, since the list never
            // changes while the activity runs.
            val file = files[position]
            holder.name.text = file.name
            holder.size.text = formatSize(file.size)

            holder.fileIcon.setImageResource(PeerFileIcons.iconForFile(file.name))
            // Clearing the tint lets each file-type icon show its own colors.
            holder.fileIcon.imageTintList = null

            // Both branches set the color and text because holders are recycled; without the else
            // branch, a reused row would keep the "already exists" label.
            val exists = checkFileExists(file)
            if (exists) {
                holder.name.setTextColor(getColor(R.color.peer_folder))
                holder.name.text = getString(R.string.incoming_file_already_exists)
            } else {
                holder.name.setTextColor(getColor(R.color.peer_navy))
                holder.name.text = file.name
            }

            // The old listener is removed before isChecked is set, so binding a recycled row
            // cannot add or remove another position from the selection.
            holder.check.setOnCheckedChangeListener(null)
            holder.check.isChecked = selectedIndices.contains(position)
            holder.check.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) selectedIndices.add(position) else selectedIndices.remove(position)
                // Every toggle recomputes space, so the label and button state follow the current
                // selection.
                refreshCapacity()
            }
        }

        override fun getItemCount(): Int = files.size

        inner class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.fileName)
            val size: TextView = view.findViewById(R.id.fileSize)
            val fileIcon: ImageView = view.findViewById(R.id.fileIcon)
            val check: CheckBox = view.findViewById(R.id.fileCheckbox)
        }
    }

    /**
     * A single shape for offers from either manager, holding only what this screen shows.
     */
    private data class OfferView(
        val files: List<PeerFileMetadata>,
        val comment: String?,
    )
}
