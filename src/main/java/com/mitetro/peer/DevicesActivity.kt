/*
 * Lists the Peer account's other devices and manages them. Each load registers this device with
 * the server, fetches the registered and trusted device lists, drops revoked entries and this
 * device itself, and renders an "own" section and a "trusted only" section into the container. LAN
 * discovery callbacks and app-internal broadcasts trigger reloads. Tapping a row opens a popup
 * that leads to the edit dialog (nickname, color, permissions, backup) or to revoke/remove
 * confirmation. The backupTarget fields carry the chosen device through the folder picker round
 * trip, and folder URIs live in "peer_backup" prefs keyed by device id.
 */
package com.mitetro.peer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.gson.JsonObject

import kotlinx.coroutines.launch

/** Список устройств аккаунта Peer (зарегистрированные устройства и созданные пары). */
class DevicesActivity : AppCompatActivity() {
    /**
     * Internal rather than private so code elsewhere in the module can reach the client; it is
     * kept for the activity's lifetime.
     */
    internal val api = PeerApiClient()
    private lateinit var identity: PeerIdentityStore
    private lateinit var nicknames: PeerNicknameStore
    private lateinit var container: LinearLayout
    /**
     * Internal for the same reason as api; load writes both the count and error messages here.
     */
    internal lateinit var status: TextView
    /**
     * Installation ids currently seen on the LAN; renderDevice marks a row nearby only when its
     * installation_id is in this set, and a repeated find is absorbed by the set.
     */
    private val nearbyInstallationIds = mutableSetOf<String>()

    /**
     * Created on first access, which is the startDiscovery call in onCreate.
     */
    private val lanDiscovery by lazy { PeerLanDiscovery(this) }

    /**
     * Picker result callbacks receive only the URI, so the target device, user and name are stored
     * here before each launch and read back in the callback.
     */
    private var backupTargetDeviceId: String? = null
    private var backupTargetUserId: Long = 0
    private var backupTargetName: String = ""

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val backupFolderPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            val deviceId = backupTargetDeviceId ?: return@registerForActivityResult
            // A cancelled picker yields null, so nothing is saved and no dialog opens.
            if (uri != null) {
                // Failure to persist the read grant is swallowed, so the URI string is saved even
                // if the grant could not be kept.
                runCatching {
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
                // Stored under "folder_" plus the device id, e.g. "folder_abc", which
                // showBackupDialog and showBackupRunDialog read back.
                getSharedPreferences("peer_backup", MODE_PRIVATE).edit()
                    .putString("folder_$deviceId", uri.toString())
                    .apply()
                // Picking a folder goes straight on to the run dialog for the same device.
                showBackupRunDialog(deviceId, backupTargetUserId, backupTargetName)
            }
        }

    /**
     * Every find or loss triggers a full reload, including the server calls, and the whole list is
     * rebuilt to update the nearby marks.
     */
    private val nearbyListener = object : PeerLanDiscovery.Listener {
        override fun onDeviceFound(installationId: String) {
            nearbyInstallationIds.add(installationId)
            // load touches views and lifecycleScope, so it is posted to the main thread rather
            // than run on the callback's thread.
            runOnUiThread { load() }
        }
        override fun onDeviceLost(installationId: String) {
            nearbyInstallationIds.remove(installationId)
            runOnUiThread { load() }
        }
    }

    private val peerEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Only these two event values reload the list; a null intent, a missing extra or any
            // other value is ignored.
            when (intent?.getStringExtra("event")) {
                "trust_established", "transfer_rejected" -> load()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)
        identity = PeerIdentityStore(this)
        nicknames = PeerNicknameStore(this)
        container = findViewById(R.id.devicesContainer)
        status = findViewById(R.id.devicesStatus)

        findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.topAppBar)
            .setNavigationOnClickListener { finish() }
        findViewById<ExtendedFloatingActionButton>(R.id.addDeviceFab).setOnClickListener {
            // Pairing happens in another activity; onResume reloads the list when the user comes
            // back.
            startActivity(Intent(this, PairingActivity::class.java))
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // load only launches a coroutine, so the indicator is hidden right away, before the
            // network calls return.
            load()
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }

        // Paired with stopDiscovery and unregisterReceiver in onDestroy, so both live from
        // creation to destruction.
        lanDiscovery.startDiscovery(nearbyListener)
        // Not exported, so only broadcasts from inside this app with the action
        // com.mitetro.peer.EVENT arrive.
        androidx.core.content.ContextCompat.registerReceiver(
            this, peerEventReceiver,
            IntentFilter("com.mitetro.peer.EVENT"),
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up devices paired or changed while another screen was in
        // front.
        load()
    }

    /**
     * Rebuilds the list from the server. Without a stored access token it shows a sign-in message
     * and makes no calls. Otherwise it registers this device, fetches both lists and renders them;
     * any exception in that chain ends in the error text instead.
     */
    internal fun load() {
        val session = PeerSessionStore(this)
        if (session.accessToken().isBlank()) {
            status.text = getString(R.string.devices_signin_required)
            return
        }
        // The coroutine belongs to the activity's lifecycle scope, so it is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            val result = runCatching {
                // The token comes from validAccessToken and is used for all three calls that
                // follow.
                val jwt = api.validAccessToken(session)
                val deviceName = identity.savedDeviceName() ?: PeerDeviceInfo.displayName()
                // This device is registered on every load, under the saved name or else the
                // default display name.
                val registered = api.registerDevice(jwt, identity, deviceName, PeerDeviceInfo.model)
                // The returned id is saved so isCurrentDevice can recognise this device by id in
                // both lists.
                registered.get("device_id")?.asString?.let { registeredId -> 
                    getSharedPreferences("peer_session", MODE_PRIVATE).edit()
                        .putString("peer_device_id", registeredId)
                        .apply()
                }
                
                val regDevices = api.listDevices(jwt).getAsJsonArray("devices")
                val trusted = api.listTrustedDevices(jwt).getAsJsonArray("devices")
                regDevices to trusted
            }
            // Rows are only removed after a successful fetch; the while loop keeps the first two
            // container children and removes everything after them.
            result.onSuccess { (regDevices, trusted) ->
                while (container.childCount > 2) container.removeViewAt(2)
                
                // Hashed once per load and passed in, rather than recomputed through the default
                // argument for every record.
                val currentFingerprint = currentKeyFingerprint()
                
                // Keeps records whose revoked_at is missing or JSON null, drops this device, and
                // keeps the first record for each device_id.
                val ownDevices = regDevices.map { it.asJsonObject }
                    .filter { it["revoked_at"] == null || it["revoked_at"]!!.isJsonNull }
                    .filter { !isCurrentDevice(it, currentFingerprint) }
                    .distinctBy { it["device_id"].asString }
                
                val ownIds = ownDevices.map { it["device_id"].asString }.toSet()
                
                // Same three filters as for the registered list.
                val allTrusted = trusted.map { it.asJsonObject }
                    .filter { it["revoked_at"] == null || it["revoked_at"]!!.isJsonNull }
                    .filter { !isCurrentDevice(it, currentFingerprint) }
                    .distinctBy { it["device_id"].asString }
                
                // Все trusted-связи храним для lookup, но показываем только те,
                // которые НЕ покрыты registered-списком.
                val trustedById = allTrusted.associateBy { it["device_id"].asString }
                // Example: own {A}, trusted {A, B} gives A in the own section with its trust
                // record attached, and B alone in the trusted section.
                val pureTrustedDevices = allTrusted.filter { it["device_id"].asString !in ownIds }

                status.text = if (ownDevices.isEmpty() && pureTrustedDevices.isEmpty()) {
                    getString(R.string.devices_empty)
                } else {
                    // The count is the sum of the rows actually shown in both sections.
                    getString(R.string.devices_list_count, ownDevices.size + pureTrustedDevices.size)
                }

                if (ownDevices.isNotEmpty()) {
                    addSectionHeader(getString(R.string.devices_section_own))
                    // An own device gets its trust record when one exists, which is what enables
                    // the permissions and backup rows in the edit dialog.
                    ownDevices.forEach { renderDevice(it, isOwn = true, trustRecord = trustedById[it["device_id"].asString]) }
                }

                if (pureTrustedDevices.isNotEmpty()) {
                    addSectionHeader(getString(R.string.devices_section_trusted))
                    // For a trusted-only device the same record serves as both the device data and
                    // the trust record.
                    pureTrustedDevices.forEach { renderDevice(it, isOwn = false, trustRecord = it) }
                }
            }.onFailure { error ->
                status.text = getString(R.string.devices_load_error, error.friendlyMessage(this@DevicesActivity))
            }
        }
    }

    private fun addSectionHeader(title: String) {
        val tv = TextView(this).apply {
            text = title
            setTextColor(getColor(R.color.peer_muted))
            textSize = 12f
            // These padding values are raw pixels, not dp.
            setPadding(0, 24, 0, 8)
        }
        container.addView(tv)
    }

    /**
     * Inflates one row and appends it to the container. Name, platform, model and installation id
     * tolerate missing or JSON-null fields; the row's tap opens the context menu with this
     * device's data.
     */
    private fun renderDevice(device: JsonObject, isOwn: Boolean, trustRecord: JsonObject?) {
        val deviceId = device["device_id"]?.asString.orEmpty()
        val name = device["name"]?.takeUnless { it.isJsonNull }?.asString ?: getString(R.string.main_device_label_default)
        val nickname = nicknames.getNickname(deviceId, name)
        val platform = device["platform"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val platformLower = platform.lowercase()
        val model = device["model"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val installationId = device["installation_id"]?.takeUnless { it.isJsonNull }?.asString
        // Live nearby — по LAN-discovery.
        val nearby = installationId != null && installationId in nearbyInstallationIds
        // Being nearby refreshes the stored last-seen time, which is why the last-seen line is
        // hidden for nearby rows.
        if (nearby) {
            // Сохраняем факт "сейчас в сети" в nicknames-prefs для
            // будущих отображений типа "был 5 минут назад".
            nicknames.setLastSeen(deviceId, System.currentTimeMillis())
        }
        val status = when {
            // The nearby label is formatted with an empty argument, then an empty "()" is stripped
            // and whitespace trimmed.
            nearby -> getString(R.string.main_device_label_nearby, "").replace("()", "").trim()
            isOwn -> getString(R.string.devices_own_info)
            else -> "trusted"
        }
        // Blank parts are dropped before joining; e.g. platform "linux", no model, status
        // "trusted" gives "linux · trusted".
        val details = listOf(platform, model, status).filter { it.isNotBlank() }.joinToString(" · ")

        val itemView = LayoutInflater.from(this).inflate(R.layout.item_peer_device, container, false)
        itemView.findViewById<TextView>(R.id.deviceName).text = nickname
        itemView.findViewById<TextView>(R.id.deviceDetail).text = details
        itemView.findViewById<View>(R.id.onlineIndicator).visibility =
            if (nearby) View.VISIBLE else View.GONE

        // Цвет-точка рядом с названием устройства.
        val colorDot = itemView.findViewById<View>(R.id.colorDot)
        // A stored color of 0 means no color and hides the dot.
        val deviceColor = nicknames.getDeviceColor(deviceId, 0)
        if (deviceColor != 0) {
            colorDot.visibility = View.VISIBLE
            colorDot.setBackgroundColor(deviceColor)
        } else {
            colorDot.visibility = View.GONE
        }

        val lastSeenView = itemView.findViewById<TextView>(R.id.deviceLastSeen)
        val lastSeen = nicknames.getLastSeen(deviceId)
        // Example: 150,000 ms gives 2 minutes and 7,200,000 ms gives 2 hours; anything from
        // 86,400,000 ms up shows the long-ago text.
        if (lastSeen > 0L && !nearby) {
            lastSeenView.visibility = View.VISIBLE
            val diff = System.currentTimeMillis() - lastSeen
            lastSeenView.text = when {
                diff < 60_000L -> getString(R.string.device_last_seen_online)
                diff < 3_600_000L -> getString(R.string.device_last_seen_minutes, (diff / 60_000L).toInt())
                diff < 86_400_000L -> getString(R.string.device_last_seen_hours, (diff / 3_600_000L).toInt())
                else -> getString(R.string.device_last_seen_long)
            }
        } else {
            lastSeenView.visibility = View.GONE
        }

        // "darwin" содержит "win", поэтому mac/darwin проверяется раньше win.
        val iconResId = when {
            // Branches are tried in order and the first match wins; an empty or unknown platform
            // falls through to the Android icon.
            platformLower.contains("mac")      || platformLower.contains("darwin") -> R.mipmap.device_mac_foreground
            platformLower.contains("win")      -> R.mipmap.device_win_foreground
            platformLower.contains("linux")    || platformLower.contains("nix") -> R.mipmap.device_nix_foreground
            platformLower.contains("android")  -> R.mipmap.device_android_foreground
            platformLower.contains("ios") || platformLower.contains("iphone") || platformLower.contains("ipad") -> R.mipmap.device_iphone_foreground
            platformLower.contains("nas")      -> R.mipmap.device_nas_foreground
            else                               -> R.mipmap.device_android_foreground
        }
        itemView.findViewById<android.widget.ImageView>(R.id.deviceIcon).setImageResource(iconResId)

        // The menu receives the nickname, not the server name, so dialogs show and pre-fill the
        // local name.
        itemView.setOnClickListener { anchor ->
            showDeviceContextMenu(anchor, deviceId, nickname, device, isOwn, trustRecord)
        }

        container.addView(itemView)
    }

    /**
     * Builds a popup with edit and remove entries. The remove entry revokes the device for own
     * rows and removes the trust link otherwise. It opens below the anchor, or above it when there
     * is too little room below.
     */
    private fun showDeviceContextMenu(anchor: View, deviceId: String, name: String, device: JsonObject, isOwn: Boolean, trustRecord: JsonObject?) {
        val popupWindow = android.widget.PopupWindow(this)
        val view = LayoutInflater.from(this).inflate(R.layout.popup_devices_menu, null)
        
        popupWindow.contentView = view
        popupWindow.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.elevation = 8f
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(null)

        view.findViewById<View>(R.id.editOption).setOnClickListener {
            popupWindow.dismiss()
            showEditDeviceDialog(deviceId, name, device, isOwn, trustRecord)
        }

        if (isOwn) {
            view.findViewById<TextView>(R.id.removeText).text = getString(R.string.devices_revoke_device)
            view.findViewById<View>(R.id.removeOption).setOnClickListener {
                popupWindow.dismiss()
                revokeOwnDevice(deviceId, name)
            }
        } else {
            view.findViewById<TextView>(R.id.removeText).text = getString(R.string.devices_remove_link)
            view.findViewById<View>(R.id.removeOption).setOnClickListener {
                popupWindow.dismiss()
                removeLink(deviceId, name)
            }
        }

        // The popup is measured with no constraints to get its height before it is shown, for the
        // placement check.
        view.measure(
            android.view.View.MeasureSpec.UNSPECIFIED,
            android.view.View.MeasureSpec.UNSPECIFIED
        )
        val menuHeight = view.measuredHeight
        val rect = android.graphics.Rect()
        anchor.getWindowVisibleDisplayFrame(rect)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val anchorBottom = location[1] + anchor.height
        val screenBottom = rect.bottom
        val spaceBelow = screenBottom - anchorBottom
        
        // Example: anchor 120 px tall, menu 300 px, only 100 px free below gives a y offset of
        // -(120 + 300 + 8) = -428, placing the menu above the row.
        if (spaceBelow < menuHeight) {
            popupWindow.showAsDropDown(anchor, -16, -(anchor.height + menuHeight + 8))
        } else {
            popupWindow.showAsDropDown(anchor, -16, 8)
        }

        // The popup closes itself after 10 seconds if the user does nothing.
        view.postDelayed({ popupWindow.dismiss() }, 10000)
    }

    /**
     * Edits a nickname and color as drafts that only Save writes back. Permissions and backup rows
     * appear only when a trust record exists.
     */
    private fun showEditDeviceDialog(deviceId: String, currentName: String, device: JsonObject, isOwn: Boolean, trustRecord: JsonObject?) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device_edit, null)
        val input = dialogView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.nameInput)
        input.setText(currentName)
        input.selectAll()

        val colorRow = dialogView.findViewById<View>(R.id.colorRow)
        val colorPreview = dialogView.findViewById<View>(R.id.colorPreview)
        val colorClear = dialogView.findViewById<android.widget.ImageView>(R.id.colorClear)
        val dividerBeforePermissions = dialogView.findViewById<View>(R.id.dividerBeforePermissions)
        val permissionsRow = dialogView.findViewById<View>(R.id.permissionsRow)
        val backupRow = dialogView.findViewById<View>(R.id.backupRow)

        // The working color draft starts from the stored color, 0 when there is none, and is
        // changed by the picker or the clear icon.
        var tempColorInt = nicknames.getDeviceColor(deviceId, 0)
        refreshColorPreview(tempColorInt, colorPreview, colorClear)

        if (trustRecord == null) {
            dividerBeforePermissions.visibility = View.GONE
            permissionsRow.visibility = View.GONE
            backupRow.visibility = View.GONE
        } else {
            dividerBeforePermissions.visibility = View.VISIBLE
            permissionsRow.visibility = View.VISIBLE
            backupRow.visibility = View.VISIBLE
        }

        colorRow.setOnClickListener {
            // The picker calls back when it is dismissed; only the draft and its preview change
            // here.
            showColorPicker(tempColorInt) { newColorInt ->
                tempColorInt = newColorInt
                refreshColorPreview(tempColorInt, colorPreview, colorClear)
            }
        }

        colorClear.setOnClickListener {
            tempColorInt = 0
            refreshColorPreview(tempColorInt, colorPreview, colorClear)
        }

        permissionsRow.setOnClickListener {
            // Both rows open their dialogs on top of the edit dialog, using the trust record
            // rather than the device record.
            trustRecord?.let { showPermissionsDialog(it, currentName) }
        }

        backupRow.setOnClickListener {
            trustRecord?.let { showBackupDialog(it, currentName) }
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.cancelBtn).setOnClickListener {
            dialog.dismiss()
        }
        // Save writes the drafts and reloads the list; Close and Cancel drop them.
        dialogView.findViewById<View>(R.id.saveBtn).setOnClickListener {
            applyDrafts(input, deviceId, tempColorInt)
            dialog.dismiss()
            load()
        }

        dialog.show()
    }

    /**
     * Shows the chosen color as a flat fill, or the muted circle for 0; the clear icon appears
     * only when there is a color to clear.
     */
    private fun refreshColorPreview(colorInt: Int, colorPreview: View, colorClear: android.widget.ImageView) {
        if (colorInt != 0) {
            colorPreview.background = android.graphics.drawable.ColorDrawable(colorInt)
            colorClear.visibility = View.VISIBLE
        } else {
            colorPreview.setBackgroundResource(R.drawable.bg_circle_muted)
            colorClear.visibility = View.GONE
        }
    }

    /**
     * A blank or whitespace-only name keeps the current nickname. The color is written only when
     * it differs from the stored one, and writing 0 removes the color.
     */
    private fun applyDrafts(input: com.google.android.material.textfield.TextInputEditText, deviceId: String, tempColorInt: Int) {
        val newName = input.text.toString().trim()
        if (newName.isNotBlank()) {
            nicknames.setNickname(deviceId, newName)
        }
        if (tempColorInt != nicknames.getDeviceColor(deviceId, 0)) {
            nicknames.setDeviceColor(deviceId, tempColorInt)
        }
    }

    /**
     * Returns silently if device_id or target_user_id is missing or null. Without a saved folder
     * it opens the picker first, whose callback then opens the run dialog.
     */
    private fun showBackupDialog(trustRecord: JsonObject, deviceName: String) {
        val deviceId = trustRecord["device_id"]?.takeUnless { it.isJsonNull }?.asString ?: return
        val userId = trustRecord["target_user_id"]?.takeUnless { it.isJsonNull }?.asLong ?: return
        backupTargetDeviceId = deviceId
        backupTargetUserId = userId
        backupTargetName = deviceName
        val prefs = getSharedPreferences("peer_backup", MODE_PRIVATE)
        if (prefs.getString("folder_$deviceId", null) == null) {
            backupFolderPicker.launch(null)
            return
        }
        showBackupRunDialog(deviceId, userId, deviceName)
    }

    /**
     * The folder label is the last path segment of the saved tree URI, or the none text when
     * nothing is saved or parsing fails.
     */
    private fun showBackupRunDialog(deviceId: String, userId: Long, deviceName: String) {
        val prefs = getSharedPreferences("peer_backup", MODE_PRIVATE)
        val savedUriStr = prefs.getString("folder_$deviceId", null)
        val folderLabel = savedUriStr?.let {
            runCatching { Uri.parse(it).lastPathSegment }.getOrNull() ?: getString(R.string.backup_folder_none)
        } ?: getString(R.string.backup_folder_none)

        val hintTv = TextView(this).apply {
            text = getString(R.string.backup_folder_selected, folderLabel)
            setPadding(48, 32, 48, 8)
        }

        // The positive button gets a null listener here and its real one in the show listener, so
        // pressing it does not auto-dismiss the dialog while the backup runs.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.backup_dialog_title, deviceName))
            .setView(hintTv)
            .setPositiveButton(R.string.backup_run_now, null)
            .setNeutralButton(R.string.backup_choose_folder) { _, _ ->
                backupTargetDeviceId = deviceId
                backupTargetUserId = userId
                backupTargetName = deviceName
                backupFolderPicker.launch(null)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            val runBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            runBtn.setOnClickListener {
                // The folder is read again on each press, so a folder saved after the dialog
                // opened is still found.
                val uri = prefs.getString("folder_$deviceId", null)?.let { Uri.parse(it) }
                if (uri == null) {
                    backupTargetDeviceId = deviceId
                    backupTargetUserId = userId
                    backupTargetName = deviceName
                    backupFolderPicker.launch(null)
                    return@setOnClickListener
                }
                // Run and Cancel stay disabled while the request runs; the dialog and hint view
                // are handed to backupRunRequest.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                hintTv.text = getString(R.string.backup_folder_selected, folderLabel)
                lifecycleScope.launch {
                    backupRunRequest(dialog, uri, userId, deviceId, hintTv)
                }
            }
        }
        dialog.show()
    }

    /**
     * Shared confirm dialog. Confirm dismisses first and then runs the action; Close and Cancel
     * only dismiss.
     */
    private fun showConfirmDialog(
        title: String,
        message: String,
        confirmText: String = getString(R.string.common_confirm),
        onConfirm: () -> Unit
    ) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null)
        dialogView.findViewById<TextView>(R.id.dialogTitle).text = title
        dialogView.findViewById<TextView>(R.id.messageText).text = message
        dialogView.findViewById<TextView>(R.id.confirmBtn).apply {
            text = confirmText
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.cancelBtn).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.confirmBtn).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }

        dialog.show()
    }

    /**
     * Asks before revoking this account's own device, and the confirm button uses the
     * common_reject text.
     */
    private fun revokeOwnDevice(deviceId: String, name: String) {
        showConfirmDialog(
            getString(R.string.devices_revoke_confirm_title, name),
            getString(R.string.devices_revoke_confirm_message),
            getString(R.string.common_reject)
        ) {
            lifecycleScope.launch { revokeOwnDeviceRequest(deviceId) }
        }
    }

    /**
     * SHA-256 of the encoded public key written as lowercase hex, two digits per byte, so 32 bytes
     * become 64 characters.
     */
    private fun currentKeyFingerprint(): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        return digest.digest(identity.keyPair().public.encoded).joinToString("") { "%02x".format(it) }
    }

    /**
     * A record counts as this device if any one of three matches: the saved device id, the
     * installation id, or the lowercased key fingerprint.
     */
    private fun isCurrentDevice(
        device: JsonObject,
        currentFingerprint: String = currentKeyFingerprint()
    ): Boolean {
        val deviceId = device["device_id"]?.takeUnless { it.isJsonNull }?.asString
        val installationId = device["installation_id"]?.takeUnless { it.isJsonNull }?.asString
        val keyFingerprint = device["key_fingerprint"]?.takeUnless { it.isJsonNull }?.asString?.lowercase()

        return deviceId == getSharedPreferences("peer_session", MODE_PRIVATE).getString("peer_device_id", null)
                || installationId == identity.getInstallationId()
                || keyFingerprint == currentFingerprint
    }

    /**
     * A blank id returns without showing any dialog.
     */
    private fun removeLink(deviceId: String, name: String) {
        if (deviceId.isBlank()) return
        showConfirmDialog(
            getString(R.string.devices_remove_confirm_title, name),
            getString(R.string.devices_remove_confirm_message),
            getString(R.string.common_reject)
        ) {
            lifecycleScope.launch { removeLinkRequest(deviceId) }
        }
    }

    /**
     * Five switch rows start from the record's flags, where a missing or null flag counts as
     * false. Save sends only the flags that changed, e.g. just can_browse false to true sends
     * {"can_browse": true}; with no changes, no request is made.
     */
    private fun showPermissionsDialog(device: JsonObject, deviceName: String) {
        val deviceId = device["device_id"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        if (deviceId.isBlank()) return

        val permList = listOf(
            "can_auto_receive" to R.string.devices_perm_auto_receive,
            "can_browse" to R.string.devices_perm_browse,
            "can_upload" to R.string.devices_perm_upload,
            "can_stream" to R.string.devices_perm_stream,
            "can_remote_manage" to R.string.devices_perm_remote_manage,
        )

        val initialValues = permList.map { (key, _) ->
            device[key]?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        }.toBooleanArray()
        // The switches edit this copy, so initialValues stays as the baseline that Save compares
        // against.
        val checkedValues = initialValues.copyOf()

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permissions, null)
        dialogView.findViewById<TextView>(R.id.dialogTitle).text = getString(R.string.devices_permissions_for, deviceName)

        val permissionsList = dialogView.findViewById<LinearLayout>(R.id.permissionsList)
        permList.forEachIndexed { index, (_, labelResId) ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_permission_row, permissionsList, false)
            row.findViewById<TextView>(R.id.permLabel).text = getString(labelResId)
            val toggle = row.findViewById<com.google.android.material.switchmaterial.SwitchMaterial>(R.id.permSwitch)
            toggle.isChecked = checkedValues[index]
            toggle.setOnCheckedChangeListener { _, isChecked ->
                checkedValues[index] = isChecked
            }
            permissionsList.addView(row)
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.cancelBtn).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.saveBtn).setOnClickListener {
            val changed = checkedValues.indices.filter { i -> checkedValues[i] != initialValues[i] }
            if (changed.isNotEmpty()) {
                val payload = changed.associate { i -> permList[i].first to checkedValues[i] }
                lifecycleScope.launch { permissionsUpdateRequest(deviceId, payload) }
            }
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Shows 13 swatches in 4 columns, where entry 0 means no color. Any dismissal, Close and
     * Cancel included, reports selectedColor, so the draft takes the last swatch tapped, or
     * initialColor if none was tapped.
     */
    private fun showColorPicker(initialColor: Int, onColorPicked: (Int) -> Unit) {
        val colors = intArrayOf(
            0, // 0: "Нет цвета"
            0xFF4285F4.toInt(), // 1: Синий
            0xFFEA4335.toInt(), // 2: Красный
            0xFF34A853.toInt(), // 3: Зелёный
            0xFFFBBC05.toInt(), // 4: Жёлтый
            0xFF9C27B0.toInt(), // 5: Фиолетовый
            0xFFFF6D00.toInt(), // 6: Оранжевый
            0xFF00BCD4.toInt(), // 7: Голубой
            0xFFE91E63.toInt(), // 8: Розовый
            0xFF607D8B.toInt(), // 9: Серый
            0xFF795548.toInt(), // 10: Коричневый
            0xFF000000.toInt(), // 11: Чёрный
            0xFF9E9E9E.toInt(), // 12: Светло-серый
        )
        var selectedColor = initialColor

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_color_picker, null)
        val grid = dialogView.findViewById<android.widget.GridLayout>(R.id.colorGrid)
        grid.columnCount = 4

        colors.forEachIndexed { index, color ->
            val circle = View(this)
            // The cell size and margin come from dimension resources and are read again for each
            // cell.
            val size = resources.getDimensionPixelSize(R.dimen.color_cell_size)
            val margin = resources.getDimensionPixelSize(R.dimen.color_cell_margin)
            val params = android.widget.GridLayout.LayoutParams().apply {
                width = size
                height = size
                setMargins(margin, margin, margin, margin)
            }
            circle.layoutParams = params

            // Entry 0 is drawn with the muted circle; the others get an oval filled with their
            // color.
            if (color == 0) {
                circle.setBackgroundResource(R.drawable.bg_circle_muted)
            } else {
                val drawable = android.graphics.drawable.GradientDrawable()
                drawable.shape = android.graphics.drawable.GradientDrawable.OVAL
                drawable.setColor(color)
                circle.background = drawable
            }

            circle.setOnClickListener {
                selectedColor = color
                updateGridSelection(grid, colors, selectedColor)
            }

            // Only a color that is in the palette starts highlighted; any other initial color
            // highlights nothing.
            if (color == initialColor) {
                circle.scaleX = 1.15f
                circle.scaleY = 1.15f
                circle.elevation = 4f
            }

            grid.addView(circle)
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.cancelBtn).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setOnDismissListener {
            onColorPicked(selectedColor)
        }
        dialog.show()
    }

    /**
     * Child i matches colors[i] because cells were added in palette order; the selected cell is
     * scaled by 1.15 and raised, and all others are reset.
     */
    private fun updateGridSelection(grid: android.widget.GridLayout, colors: IntArray, selected: Int) {
        for (i in 0 until grid.childCount) {
            val child = grid.getChildAt(i)
            if (colors[i] == selected) {
                child.scaleX = 1.15f
                child.scaleY = 1.15f
                child.elevation = 4f
            } else {
                child.scaleX = 1.0f
                child.scaleY = 1.0f
                child.elevation = 0f
            }
        }
    }

    override fun onDestroy() {
        // Stops discovery and unregisters the receiver before super, undoing what onCreate
        // started.
        lanDiscovery.stopDiscovery()
        unregisterReceiver(peerEventReceiver)
        super.onDestroy()
    }
}
