/*
 * Shows a list of peer devices, each a JSON object paired with a Long that this adapter never
 * reads, as rows with a nickname, a platform/model detail line, an optional color dot and a
 * platform icon. A tap either reports the row position through onDeviceSelected or, in
 * multi-select mode, toggles that position in selectedPositions and reports a copy of the set
 * through onSelectionChanged. Selection is kept as indices into targets, so selectedTargets maps
 * those indices back to entries.
 */
package com.mitetro.peer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject

class SelectDeviceAdapter(
    private val targets: List<Pair<JsonObject, Long>>,
    private val nicknames: PeerNicknameStore,
    private val onDeviceSelected: (Int) -> Unit,
    private val onSelectionChanged: (Set<Int>) -> Unit = {}
) : RecyclerView.Adapter<SelectDeviceAdapter.ViewHolder>() {

    // Holds indices into targets rather than the objects themselves, so it only stays meaningful
    // while the list order is unchanged.
    private val selectedPositions = mutableSetOf<Int>()
    var isMultiSelectMode: Boolean = false
        set(value) {
            // The listener fires on every assignment, even when switching on, and the full rebind
            // swaps checkboxes and chevrons on every visible row.
            field = value
            if (!value) selectedPositions.clear()
            onSelectionChanged(selectedPositions.toSet())
            notifyDataSetChanged()
        }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deviceIcon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val deviceDetail: TextView = itemView.findViewById(R.id.deviceDetail)
        val onlineIndicator: View = itemView.findViewById(R.id.onlineIndicator)
        val colorDot: View = itemView.findViewById(R.id.colorDot)
        val chevron: ImageView = itemView.findViewById(R.id.deviceChevron)
        val checkbox: CheckBox = itemView.findViewById(R.id.deviceCheckbox)
    }

    fun selectedTargets(): List<Pair<JsonObject, Long>> {
        // Sorting returns entries in list order, not tap order: tapping row 3 and then row 1
        // yields targets[1], then targets[3].
        return selectedPositions.sorted().map { targets[it] }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_peer_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (peer, _) = targets[position]
        val context = holder.itemView.context
        // A missing id becomes an empty string, which is still used as the key for the nickname
        // and color lookups.
        val deviceId = peer.get("device_id")?.asString ?: ""
        val platform = peer.get("platform")?.asString ?: ""
        val peerRawName = peer.get("name")?.asString ?: context.getString(R.string.main_device_label_default)
        val nickname = nicknames.getNickname(deviceId, peerRawName)
        // JsonNull is checked explicitly because Gson's asString throws on a JsonNull element.
        val model = peer.get("model")?.let { if (it.isJsonNull) "" else it.asString } ?: ""
        // Blank parts are dropped, so "linux" with an empty model gives "linux", while both parts
        // give "linux · box".
        val detailStr = listOf(platform, model).filter { it.isNotBlank() }.joinToString(" · ")

        holder.deviceName.text = nickname
        holder.deviceDetail.text = detailStr
        holder.onlineIndicator.visibility = View.GONE

        // Color dot
        val colorInt = nicknames.getDeviceColor(deviceId, 0)
        // 0 is the fallback passed to getDeviceColor, so a stored value of 0 cannot be told apart
        // from no color and hides the dot.
        if (colorInt != 0) {
            holder.colorDot.visibility = View.VISIBLE
            holder.colorDot.setBackgroundColor(colorInt)
        } else {
            holder.colorDot.visibility = View.GONE
        }

        // Device icon based on platform
        val iconRes = when {
            // Branches are substring tests checked in order, and the first match wins, so a string
            // containing several keys gets the earliest icon; "darwin" is not taken for Windows.
            platform.contains("win", ignoreCase = true) && !platform.contains("darwin", ignoreCase = true) -> R.mipmap.device_win_foreground
            platform.contains("mac", ignoreCase = true) || platform.contains("darwin", ignoreCase = true) -> R.mipmap.device_mac_foreground
            platform.contains("linux", ignoreCase = true) || platform.contains("nix", ignoreCase = true) -> R.mipmap.device_nix_foreground
            platform.contains("android", ignoreCase = true) -> R.mipmap.device_android_foreground
            platform.contains("ios", ignoreCase = true) || platform.contains("iphone", ignoreCase = true) || platform.contains("ipad", ignoreCase = true) -> R.mipmap.device_iphone_foreground
            // A platform string that matches no key, including an empty one, falls through to the
            // Android icon.
            platform.contains("nas", ignoreCase = true) -> R.mipmap.device_nas_foreground
            else -> R.mipmap.device_android_foreground
        }
        holder.deviceIcon.setImageResource(iconRes)

        // Multi-select mode
        holder.chevron.visibility = if (isMultiSelectMode) View.GONE else View.VISIBLE
        holder.checkbox.visibility = if (isMultiSelectMode) View.VISIBLE else View.GONE
        // Set on every bind because recycled rows would otherwise keep the check state of a
        // different position.
        holder.checkbox.isChecked = selectedPositions.contains(position)

        holder.itemView.setOnClickListener {
            if (isMultiSelectMode) {
                if (selectedPositions.contains(position)) {
                    selectedPositions.remove(position)
                } else {
                    selectedPositions.add(position)
                }
                // Rebinding the row is what refreshes its checkbox, since the click only changes
                // the set.
                notifyItemChanged(position)
                onSelectionChanged(selectedPositions.toSet())
            } else {
                onDeviceSelected(position)
            }
        }
    }

    override fun getItemCount() = targets.size
}
