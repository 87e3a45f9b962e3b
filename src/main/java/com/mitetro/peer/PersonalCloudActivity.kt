/*
 * Builds a personal-cloud screen: the owner adds local folders as roots and chooses which trusted
 * devices may reach each one, and can browse a root on another of their devices to download,
 * forward, stream or upload files. render() is the single rebuild point: it clears both
 * containers, redraws root cards from PersonalCloudManager, and then adds the remote listing once
 * a remote root has been chosen. Remote browsing runs as a chain of dialogs: pickDevice stores the
 * target user and device, pickRemoteRoot stores the root and resets the path, and renderBrowse
 * lists that path through PersonalCloudRemoteService. Trusted-device data comes from
 * PeerApiClient, using a token from PeerSessionStore, and is cached in trustedDeviceNames for
 * labels. A broadcast receiver, registered in onCreate and unregistered in onDestroy, turns
 * offline and protocol-error events into status text.
 */
package com.mitetro.peer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonParser
import kotlinx.coroutines.launch

/**
 * My Personal Cloud: share a local folder with your own trusted devices.
 *
 * The owner registers local roots (one or many, each its own folder). Each
 * root has a per-root access flag — "all my devices" (wildcard) or a specific
 * trusted-device allowlist. The browse-remote part lets you peek a directory
 * of another of your devices, download a file, or send it to a friend.
 */
class PersonalCloudActivity : AppCompatActivity() {

    /**
     * Network client for the trusted-device directory; each call first gets a token through
     * validAccessToken with the session store.
     */
    private val api = PeerApiClient()
    /**
     * Holds the access token; when the token is blank, render stops at a sign-in message.
     */
    private lateinit var sessions: PeerSessionStore
    private lateinit var container: LinearLayout
    /**
     * Shared status line for errors, loading and empty results; it is not private, so code outside
     * this class can also write to it.
     */
    lateinit var status: TextView
    /**
     * Source of local roots; this screen adds roots, removes them and sets their access only
     * through this object.
     */
    private lateinit var localCloud: PersonalCloudManager
    /**
     * Shared instance from getInstance, used to list remote roots and directories and to request
     * remote sends.
     */
    lateinit var remote: PersonalCloudRemoteService

    /**
     * Rebuilt from scratch on every render().
     */
    private lateinit var rootsContainer: LinearLayout
    private lateinit var browseContainer: LinearLayout

    private lateinit var myRootsHeader: View
    private lateinit var browseHeader: View
    /**
     * Collapse state of the roots section; it starts expanded, which matches the chevron's
     * unrotated 0° position.
     */
    private var rootsExpanded = true

    /** Cached local trusted-device directory for access-dialog labels. */
    private var trustedDeviceNames: Map<String, String> = emptyMap()

    /** Pending browse state (one remote source at a time). */
    private var browseTargetUserId: Long? = null
    /**
     * Set together with browseTargetUserId by pickDevice; renderBrowse returns early unless user,
     * device and root are all set.
     */
    private var browseTargetDeviceId: String? = null
    private var browseRootId: String? = null
    private var browseTargetName: String = ""
    private var browseRootName: String = ""
    /**
     * Path inside the chosen remote root, empty at the root's top level; segments are joined with
     * '/', e.g. "a/b".
     */
    var browsePath: String = ""

    /**
     * Folder picker for new local roots; a null uri means the user cancelled, and nothing changes.
     */
    private val addRootPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // Persists read and write access to the tree before the root is recorded, so the folder
        // stays reachable later.
        contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // Failures from addRoot are shown in the status line instead of triggering a redraw.
        runCatching {
            // The label is the text after the segment's final '/', e.g. segment "x/Photos" gives
            // "Photos"; "Folder" is used when the uri has no last path segment.
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "Folder"
            localCloud.addRoot(uri, name)
        }.onSuccess { render() }
            .onFailure { err ->
                status.text = getString(
                    R.string.personal_cloud_add_root_error,
                    err.friendlyMessage(this)
                )
            }
    }

    /**
     * Single-file picker for uploads into the browsed folder; it only hands the uri to
     * pendingUploadAction, which renderBrowse sets just before launching it.
     */
    private val uploadFilePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) { pendingUploadAction = null; return@registerForActivityResult }
        // Read access is requested on a best-effort basis; a refusal is swallowed and the upload
        // still proceeds.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // The action is cleared after one use, so a later pick cannot reuse an earlier target
        // folder.
        pendingUploadAction?.invoke(uri)
        pendingUploadAction = null
    }
    /**
     * Declared after uploadFilePicker but read only when the picker returns, so declaration order
     * does not matter here.
     */
    private var pendingUploadAction: ((Uri) -> Unit)? = null

    /**
     * Listens for in-app peer events; every event other than protocol_error and device_offline is
     * ignored.
     */
    private val peerEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val event = intent.getStringExtra("event") ?: return
            if (event != "protocol_error" && event != "device_offline") return
            // Payload parsing is lenient: missing or malformed JSON gives null, and the code then
            // shows as "unknown".
            val payload = runCatching {
                JsonParser.parseString(intent.getStringExtra("payload")).asJsonObject
            }.getOrNull()
            // The status write goes through runOnUiThread so that it always runs on the main
            // thread.
            runOnUiThread {
                status.text = when (event) {
                    "device_offline" -> getString(R.string.error_device_offline)
                    else -> {
                        val code = payload?.get("code")?.asString
                        // A not-trusted code gets its own message; any other code, or none, uses
                        // the generic protocol-error text.
                        if (code == "ERR_DEVICE_NOT_TRUSTED") getString(R.string.main_error_not_trusted)
                        else getString(R.string.main_protocol_error, code ?: "unknown")
                    }
                }
            }
        }
    }

    /**
     * Wires views and services once; roots and browse content are drawn in onResume through
     * render(), not here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_cloud)
        sessions = PeerSessionStore(this)
        localCloud = PersonalCloudManager(this)
        remote = PersonalCloudRemoteService.getInstance(this)
        container = findViewById(R.id.personalCloudContainer)
        status = findViewById(R.id.personalCloudStatus)
        rootsContainer = findViewById(R.id.rootsContainer)
        browseContainer = findViewById(R.id.browseContainer)

        myRootsHeader = findViewById(R.id.myRootsHeader)
        browseHeader = findViewById(R.id.browseHeader)
        // Both section headers use the same child ids, so each view is looked up inside its own
        // header; only the roots header gets a visible chevron and a click toggle.
        myRootsHeader.findViewById<TextView>(R.id.sectionTitle).text = getString(R.string.personal_cloud_my_roots)
        myRootsHeader.findViewById<ImageView>(R.id.sectionIcon).setImageResource(R.drawable.ic_peer_folder)
        myRootsHeader.findViewById<ImageView>(R.id.sectionChevron).visibility = View.VISIBLE
        myRootsHeader.setOnClickListener { toggleRootsSection() }
        browseHeader.findViewById<TextView>(R.id.sectionTitle).text = getString(R.string.personal_cloud_browse_section)
        browseHeader.findViewById<ImageView>(R.id.sectionIcon).setImageResource(R.drawable.ic_peer_search)

        findViewById<MaterialToolbar>(R.id.topAppBar).setNavigationOnClickListener { finish() }
        findViewById<View>(R.id.addFolderButton).setOnClickListener {
            // With null, the tree picker opens at its default starting location.
            addRootPicker.launch(null)
        }
        findViewById<View>(R.id.pickDeviceButton).setOnClickListener { pickDevice() }

        // Registered as not exported, so only broadcasts from this app reach the receiver.
        androidx.core.content.ContextCompat.registerReceiver(
            this, peerEventReceiver, IntentFilter("com.mitetro.peer.EVENT"),
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(peerEventReceiver)
        super.onDestroy()
    }

    /**
     * Switches the roots section between visible and gone, and rotates the chevron over 200 ms to
     * -180° when collapsed and back to 0° when expanded.
     */
    private fun toggleRootsSection() {
        rootsExpanded = !rootsExpanded
        rootsContainer.visibility = if (rootsExpanded) View.VISIBLE else View.GONE
        myRootsHeader.findViewById<ImageView>(R.id.sectionChevron)
            .animate()
            .rotation(if (rootsExpanded) 0f else -180f)
            .setDuration(200)
    }

    override fun onResume() {
        super.onResume()
        // Redraws each time the screen returns, so the view reflects the current session and
        // roots.
        render()
    }

    /**
     * Full redraw: without a token it only sets the sign-in message and leaves the existing views
     * in place; otherwise it clears the status and both containers and rebuilds them.
     */
    private fun render() {
        if (sessions.accessToken().isBlank()) {
            status.text = getString(R.string.personal_cloud_signin_required)
            return
        }
        status.text = ""
        rootsContainer.removeAllViews()
        browseContainer.removeAllViews()

        val roots = localCloud.roots
        if (roots.isEmpty()) {
            rootsContainer.addView(emptyStateCard())
        } else {
            for (root in roots) rootsContainer.addView(rootCard(root))
            // Warm the device-name cache so the access summary renders device
            // names instead of truncated ids on the first paint.
            if (trustedDeviceNames.isEmpty()) loadTrustedDeviceNames()
        }

        // Browse content appears only after a remote root has been picked; each call adds a new
        // placeholder and starts a new listing.
        if (browseRootId != null) {
            renderBrowse()
        }
    }

    /**
     * Reads this device's id from the peer_session preferences; returns null when none is stored,
     * and the device filters then keep every device.
     */
    private fun ownDeviceId(): String? {
        val prefs = getSharedPreferences("peer_session", MODE_PRIVATE)
        return prefs.getString("peer_device_id", null)
    }

    /**
     * Loads the trusted-device directory and offers the other devices as browse targets; the
     * choice is stored in the browse fields and leads straight into pickRemoteRoot.
     */
    private fun pickDevice() {
        val myDeviceId = ownDeviceId()
        lifecycleScope.launch {
            runCatching {
                val token = api.validAccessToken(sessions)
                api.listTrustedDevices(token).getAsJsonArray("devices")
            }.onSuccess { arr ->
                val devices = arr.map { it.asJsonObject }.filter {
                    // Keeps entries whose revoked_at is absent or JSON null; entries without
                    // target_user_id are dropped, because that field is read as a Long on
                    // selection.
                    it.get("revoked_at")?.let { r -> r.isJsonNull } ?: true
                }.filter { it.get("target_user_id") != null }
                val candidates = devices.filter {
                    // When this device's id is unknown, no device is excluded.
                    myDeviceId == null || it.get("device_id")?.asString != myDeviceId
                }
                if (candidates.isEmpty()) {
                    status.text = getString(R.string.personal_cloud_no_devices)
                    return@onSuccess
                }
                // A label falls back to the default device string when name is absent or null; the
                // indexes of names match candidates one to one.
                val names = candidates.map {
                    it.get("name")?.let { n -> if (n.isJsonNull) null else n.asString }
                        ?: getString(R.string.peer_device_default)
                }.toTypedArray()
                AlertDialog.Builder(this@PersonalCloudActivity)
                    .setTitle(R.string.personal_cloud_pick_device_title)
                    .setItems(names) { _, which ->
                        val selected = candidates[which]
                        // Both fields are present on every candidate because of the filters above.
                        browseTargetUserId = selected.get("target_user_id").asLong
                        browseTargetDeviceId = selected.get("device_id").asString
                        browseTargetName = names[which]
                        pickRemoteRoot()
                    }
                    .show()
            }.onFailure { err ->
                status.text = getString(R.string.personal_cloud_error, err.friendlyMessage(this@PersonalCloudActivity))
            }
        }
    }

    /**
     * Asks the chosen device for its shared roots and lets the user pick one; returns silently if
     * no target device has been chosen yet.
     */
    private fun pickRemoteRoot() {
        val userId = browseTargetUserId ?: return
        val deviceId = browseTargetDeviceId ?: return
        lifecycleScope.launch {
            // The loading text is cleared on success and replaced by the error text on failure.
            status.text = getString(R.string.personal_cloud_loading)
            runCatching {
                remote.listRootsRemote(userId, deviceId)
            }.onSuccess { roots ->
                status.text = ""
                if (roots.isEmpty()) {
                    status.text = getString(R.string.personal_cloud_no_remote_roots)
                    return@onSuccess
                }
                // The indexes of names match roots, so which selects roots[which].
                val names = roots.map { it.display_name }.toTypedArray()
                AlertDialog.Builder(this@PersonalCloudActivity)
                    .setTitle(R.string.personal_cloud_pick_root_title)
                    .setItems(names) { _, which ->
                        browseRootId = roots[which].root_id
                        browseRootName = roots[which].display_name
                        // A newly chosen root always starts at its top level.
                        browsePath = ""
                        render()
                    }
                    .show()
            }.onFailure { err ->
                status.text = getString(R.string.personal_cloud_error, err.friendlyMessage(this@PersonalCloudActivity))
            }
        }
    }

    private fun renderBrowse() {
        val userId = browseTargetUserId ?: return
        val deviceId = browseTargetDeviceId ?: return
        val rootId = browseRootId ?: return

        // The breadcrumb reads target / root / path, e.g. "Tablet / Music / live/set1" for
        // browsePath "live/set1"; the path part is left out at the top level.
        val breadcrumb = StringBuilder().apply {
            append(browseTargetName)
            append(" / "); append(browseRootName)
            if (browsePath.isNotEmpty()) { append(" / "); append(browsePath) }
        }
        browseContainer.addView(breadcrumbText(breadcrumb.toString()))
        if (browsePath.isNotEmpty()) {
            // Row that navigates to the parent folder
            browseContainer.addView(rowCard(getString(R.string.personal_cloud_up),
                ContextCompat.getDrawable(this@PersonalCloudActivity, R.mipmap.back_folder_icon_foreground)) {
                // Drops the last segment: "a/b/c" becomes "a/b", and "a" becomes "" because the
                // default is returned when there is no '/'.
                browsePath = browsePath.substringBeforeLast('/', "")
                render()
            })
        }

        browseContainer.addView(buttonRow(
            getString(R.string.personal_cloud_upload_here),
            ContextCompat.getDrawable(this@PersonalCloudActivity, R.drawable.ic_peer_send)
        ) {
            // The upload target is captured in this closure now and runs when the file picker
            // returns.
            pendingUploadAction = { uri ->
                lifecycleScope.launch {
                    requestBrowseUpload(userId, deviceId, rootId, uri)
                }
            }
            uploadFilePicker.launch(arrayOf("*/*"))
        })

        // The placeholder also serves as the staleness marker for the listing started below.
        val loading = hintText(getString(R.string.personal_cloud_loading))
        browseContainer.addView(loading)

        // A render made since the request has cleared the container, placeholder included; the
        // listing is then stale and is dropped.
        lifecycleScope.launch {
            // takeIf sees the result only after the call finishes; if render() ran in the
            // meantime, removeAllViews has detached the placeholder, its parent is null, and both
            // onSuccess and onFailure are skipped.
            runCatching {
                remote.listRemote(userId, deviceId, rootId, browsePath)
            }.takeIf { loading.parent != null }?.onSuccess { entries ->
                browseContainer.removeView(loading)
                if (entries.isEmpty()) {
                    browseContainer.addView(hintText(getString(R.string.personal_cloud_empty_folder)))
                    return@onSuccess
                }
                // Folders come first, since descending order on is_directory puts true before
                // false, then entries sort by name case-sensitively: e.g. folder "b", then
                // "Z.txt", then "a.txt".
                val sorted = entries.sortedWith(compareByDescending<CloudEntryWire> { it.is_directory }.thenBy { it.name })
                for (entry in sorted) {
                    if (entry.is_directory) {
                        browseContainer.addView(rowCard(entry.name,
                            ContextCompat.getDrawable(this@PersonalCloudActivity, R.drawable.ic_peer_folder)) {
                            // Opening a folder replaces the path with the entry's relative_path
                            // instead of appending its name.
                            browsePath = entry.relative_path
                            render()
                        })
                    } else {
                        browseContainer.addView(rowCard(entry.name,
                            ContextCompat.getDrawable(this@PersonalCloudActivity, R.drawable.ic_peer_file),
                            getString(R.string.personal_cloud_more_actions)) {
                            // File rows use an action button instead of a row tap; the relative
                            // path identifies the file to the remote device.
                            showFileActionsDialog(userId, deviceId, rootId, entry.relative_path, entry.name)
                        })
                    }
                }
            }?.onFailure { err ->
                browseContainer.removeView(loading)
                browseContainer.addView(hintText(getString(R.string.personal_cloud_error, err.friendlyMessage(this@PersonalCloudActivity))))
            }
        }
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(18) is 49.5 and becomes 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Small muted text used for the loading, empty and error messages in the browse list.
     */
    private fun hintText(text: String): TextView {
        val t = TextView(this)
        t.text = text
        t.textSize = 13f
        t.setTextColor(getColor(R.color.peer_muted))
        t.setPadding(0, dp(4), 0, dp(8))
        return t
    }

    /**
     * A full-width rounded pill whose background drawable is built in code rather than loaded from
     * a resource.
     */
    private fun breadcrumbText(text: String): TextView {
        val t = TextView(this)
        t.text = text
        t.textSize = 12f
        t.setTextColor(getColor(R.color.peer_muted))
        t.setPadding(dp(12), dp(6), dp(12), dp(8))
        t.background = android.graphics.drawable.GradientDrawable().apply {
            setColor(getColor(R.color.peer_background))
            cornerRadius = dp(10).toFloat()
        }
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(4); lp.bottomMargin = dp(4)
        t.layoutParams = lp
        return t
    }

    /**
     * An outlined button themed through a ContextThemeWrapper; the background tint is made
     * transparent, so only the blue stroke and text show.
     */
    private fun buttonRow(label: String, icon: android.graphics.drawable.Drawable? = null, onClick: () -> Unit): MaterialButton = MaterialButton(
        ContextThemeWrapper(this, com.google.android.material.R.style.Widget_MaterialComponents_Button_OutlinedButton)
    ).apply {
        backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(context, android.R.color.transparent)
        text = label
        isAllCaps = false
        setTextColor(getColor(R.color.peer_blue))
        strokeWidth = dp(1)
        strokeColor = androidx.core.content.ContextCompat.getColorStateList(context, R.color.peer_blue)
        cornerRadius = dp(14)
        // Clears any icon first, so a null icon leaves a text-only button.
        setIconResource(0)
        if (icon != null) {
            // this@apply is needed because the parameter named icon shadows the button's icon
            // property.
            this@apply.icon = icon
            iconTint = androidx.core.content.ContextCompat.getColorStateList(context, R.color.peer_blue)
            iconSize = dp(18)
        }
        setOnClickListener { onClick() }
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48))
        lp.topMargin = dp(4); lp.bottomMargin = dp(4)
        layoutParams = lp
    }

    /**
     * Placeholder shown instead of root cards when no local root exists.
     */
    private fun emptyStateCard(): MaterialCardView {
        val card = MaterialCardView(this).apply {
            radius = dp(16).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(getColor(R.color.peer_background))
            strokeWidth = 0
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(dp(24), dp(32), dp(24), dp(32))
        }
        val icon = ImageView(this).apply {
            setImageResource(R.drawable.ic_peer_folder)
            setColorFilter(getColor(R.color.peer_muted))
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                gravity = android.view.Gravity.CENTER
            }
        }
        content.addView(icon)
        content.addView(TextView(this).apply {
            text = getString(R.string.personal_cloud_no_roots)
            textSize = 14f
            setTextColor(getColor(R.color.peer_muted))
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
        })
        card.addView(content)
        card.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(8) }
        return card
    }

    // ── Friendly per-root access dialog ────────────────────────────────

    private fun loadTrustedDeviceNames() {
        // Refreshes the id-to-name cache from the directory; unlike pickDevice, it does not
        // require target_user_id and keeps this device, and it skips entries without a device_id.
        lifecycleScope.launch {
            runCatching {
                val token = api.validAccessToken(sessions)
                api.listTrustedDevices(token).getAsJsonArray("devices")
            }.onSuccess { arr ->
                val map = arr.map { it.asJsonObject }
                    .filter { it.get("revoked_at")?.let { r -> r.isJsonNull } ?: true }
                    .mapNotNull { obj ->
                        val id = obj.get("device_id")?.let { if (it.isJsonNull) null else it.asString } ?: return@mapNotNull null
                        val name = obj.get("name")?.let { if (it.isJsonNull) null else it.asString } ?: getString(R.string.peer_device_default)
                        id to name
                    }.toMap()
                // Redraws only when the map has changed; render() calls this while the cache is
                // empty, so an empty result that matches the empty cache ends the cycle instead of
                // looping.
                if (map != trustedDeviceNames) {
                    trustedDeviceNames = map
                    render()
                }
            }.onFailure { err ->
                status.text = getString(R.string.personal_cloud_error, err.friendlyMessage(this@PersonalCloudActivity))
            }
        }
    }

    /**
     * A null allowlist means all devices and an empty one means none; otherwise ids are looked up
     * in the cache, falling back to their first 8 characters, and sorted: a known "Laptop" and an
     * unknown "abcdef123456" give "Laptop, abcdef12", because uppercase sorts first.
     */
    private fun accessSummary(root: PersonalCloudRoot): String {
        val allowed = root.allowedDeviceIds ?: return getString(R.string.personal_cloud_access_all)
        if (allowed.isEmpty()) return getString(R.string.personal_cloud_access_none)
        val names = allowed.map { trustedDeviceNames[it] ?: it.take(8) }
        return getString(R.string.personal_cloud_access_list, names.sorted().joinToString(", "))
    }

    private fun rootCard(root: PersonalCloudRoot): MaterialCardView {
        // Inflated against container only to get layout params, with attachToRoot false; render
        // adds the card to rootsContainer.
        val view = android.view.LayoutInflater.from(this)
            .inflate(R.layout.item_root_card, container, false) as MaterialCardView
        view.findViewById<TextView>(R.id.rootName).text = root.displayName
        view.findViewById<TextView>(R.id.rootAccessSummary).text = accessSummary(root)
        // Tap opens the access dialog (the whole card is the entry point).
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener { showRootAccessDialog(root) }
        // Delete goes through a confirmation; the access icon opens the same dialog as tapping the
        // card.
        view.findViewById<ImageView>(R.id.rootDelete).setOnClickListener { confirmRemoveRoot(root) }
        view.findViewById<ImageView>(R.id.rootAccessButton).setOnClickListener { showRootAccessDialog(root) }
        return view
    }

    /**
     * The root is removed only on the positive button, followed by a full redraw.
     */
    private fun confirmRemoveRoot(root: PersonalCloudRoot) {
        AlertDialog.Builder(this)
            .setTitle(R.string.personal_cloud_remove_root_title)
            .setMessage(getString(R.string.personal_cloud_remove_root_msg, root.displayName))
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                localCloud.removeRoot(root.rootId)
                render()
            }
            .show()
    }

    /**
     * Offers one checkbox per cached trusted device; with an empty cache it shows the no-devices
     * message, starts a refetch and returns, so the user has to open the dialog again.
     */
    private fun showRootAccessDialog(root: PersonalCloudRoot) {
        // Sorted by device id, so the rows keep a stable order.
        val devices = trustedDeviceNames.entries.sortedBy { it.key }
        if (devices.isEmpty()) {
            status.text = getString(R.string.personal_cloud_no_devices)
            loadTrustedDeviceNames() // cache was empty — refetch.
            return
        }

        val dialogView = android.view.LayoutInflater.from(this)
            .inflate(R.layout.dialog_root_access, null)
        dialogView.findViewById<TextView>(R.id.dialogTitle).text =
            getString(R.string.personal_cloud_access_title, root.displayName)
        dialogView.findViewById<TextView>(R.id.dialogHint).text =
            getString(R.string.personal_cloud_access_hint)

        val listContainer = dialogView.findViewById<LinearLayout>(R.id.deviceList)
        // allowedDeviceIds == null means "all": start every checkbox checked.
        val checks = devices.map { (id, name) ->
            val row = android.view.LayoutInflater.from(this)
                .inflate(R.layout.item_device_check, listContainer, false)
            row.findViewById<TextView>(R.id.deviceName).text = name
            row.findViewById<com.google.android.material.checkbox.MaterialCheckBox>(R.id.deviceCheck).apply {
                // A device starts checked when the root allows all devices or lists its id.
                isChecked = root.allowedDeviceIds?.contains(id) ?: true
            }.also { listContainer.addView(row) }
            // Each pair links a device id to its checkbox, so Save can read the final state.
            id to row.findViewById<com.google.android.material.checkbox.MaterialCheckBox>(R.id.deviceCheck)
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.dialogClose).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.cancelBtn).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.saveBtn).setOnClickListener {
            // Only devices shown in the dialog can enter the saved set. With 3 listed devices,
            // ticking all 3 saves null, ticking 2 saves those 2 ids, and ticking none saves an
            // empty set.
            val selected = checks.filter { it.second.isChecked }.map { it.first }.toSet()
            // Every device ticked === wildcard (null). Otherwise the explicit
            // allowlist — possibly empty, meaning "nobody".
            localCloud.setRootAccess(root.rootId,
                if (selected.size == devices.size) null else selected)
            // Redraws before dismissing, so the card's access summary updates.
            render()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * A row with a title and an optional icon; with a non-null actionLabel the callback is bound
     * only to the action button, otherwise to a tap on the whole row. The label text itself is not
     * set on any view here.
     */
    private fun rowCard(
        title: String,
        icon: android.graphics.drawable.Drawable? = null,
        actionLabel: String? = null,
        onAction: () -> Unit
    ): MaterialCardView {
        val inflater = android.view.LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.item_cloud_file_row, container, false) as MaterialCardView
        view.findViewById<TextView>(R.id.fileTitle).text = title
        if (icon != null) {
            view.findViewById<ImageView>(R.id.fileIcon).setImageDrawable(icon)
        }
        val actionButton = view.findViewById<ImageView>(R.id.fileActionButton)
        if (actionLabel != null) {
            actionButton.setOnClickListener { onAction() }
            actionButton.visibility = View.VISIBLE
        } else {
            // Tap the row to dispatch its primary action.
            view.isClickable = true
            view.isFocusable = true
            view.setOnClickListener { onAction() }
        }
        return view
    }

    /** Rough check by file extension. */
    private fun looksLikeStreamableMedia(name: String): Boolean {
        // Takes the extension after the last dot, lowercased: "clip.MP4" gives "mp4", while a name
        // without a dot gives "" and never matches.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in setOf("mp4", "m4v", "m4a", "mp3", "aac", "ogg", "opus", "wav", "flac",
            "mkv", "webm", "mov", "avi", "ts")
    }

    /** File-row actions menu. */
    private fun showFileActionsDialog(
        sourceUserId: Long,
        sourceDeviceId: String,
        rootId: String,
        path: String,
        name: String
    ) {
        // Play is appended only for media names, so index 2 in the click handler exists only in
        // that case.
        val canStream = looksLikeStreamableMedia(name)
        val options = mutableListOf<String>().apply {
            add(getString(R.string.personal_cloud_download))
            add(getString(R.string.personal_cloud_remote_send))
            if (canStream) add(getString(R.string.personal_cloud_play))
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(options) { _, which ->
                when (which) {
                    // The download runs in a coroutine tied to this activity's lifecycle.
                    0 -> lifecycleScope.launch {
                        requestFileDownload(sourceUserId, sourceDeviceId, rootId, path)
                    }
                    1 -> pickRecipientForRemoteSend(sourceUserId, sourceDeviceId, rootId, path)
                    // Opens the player, passing the source ids, root and path as extras.
                    2 -> startActivity(Intent(this, StreamPlayerActivity::class.java).apply {
                        putExtra("target_user_id", sourceUserId)
                        putExtra("target_device_id", sourceDeviceId)
                        putExtra("root_id", rootId)
                        putExtra("path", path)
                    })
                }
            }
            .show()
    }

    /**
     * Lists trusted devices that can receive the file, excluding the device that holds it and this
     * device, and asks the source device to send the file straight to the chosen recipient.
     */
    private fun pickRecipientForRemoteSend(
        sourceUserId: Long,
        sourceDeviceId: String,
        rootId: String,
        path: String
    ) {
        val myDeviceId = ownDeviceId()
        lifecycleScope.launch {
            runCatching {
                val token = api.validAccessToken(sessions)
                api.listTrustedDevices(token).getAsJsonArray("devices")
            }.onSuccess { arr ->
                val devices = arr.map { it.asJsonObject }
                    .filter { it.get("revoked_at")?.isJsonNull ?: true }
                    .filter { it.get("target_user_id") != null }
                // The source device is always excluded; this device is excluded only when its id
                // is known.
                val targets = devices
                    .filter { it.get("device_id")?.asString != sourceDeviceId }
                    .filter { myDeviceId == null || it.get("device_id")?.asString != myDeviceId }
                if (targets.isEmpty()) {
                    status.text = getString(R.string.personal_cloud_no_devices)
                    return@onSuccess
                }
                val names = targets.map {
                    it.get("name")?.let { n -> if (n.isJsonNull) null else n.asString }
                        ?: getString(R.string.peer_device_default)
                }.toTypedArray()
                AlertDialog.Builder(this@PersonalCloudActivity)
                    .setTitle(R.string.personal_cloud_pick_recipient_title)
                    .setItems(names) { _, which ->
                        val recipient = targets[which]
                        // The request names the source device as target and the chosen device as
                        // recipient; the status line only confirms that the request was made, not
                        // that the transfer finished.
                        remote.requestRemoteSend(
                            targetUserId = sourceUserId,
                            targetDeviceId = sourceDeviceId,
                            rootId = rootId,
                            path = path,
                            recipientUserId = recipient.get("target_user_id").asLong,
                            recipientDeviceId = recipient.get("device_id").asString
                        )
                        status.text = getString(R.string.personal_cloud_remote_send_requested)
                    }
                    .show()
            }.onFailure { err ->
                status.text = getString(R.string.personal_cloud_error, err.friendlyMessage(this@PersonalCloudActivity))
            }
        }
    }
}
