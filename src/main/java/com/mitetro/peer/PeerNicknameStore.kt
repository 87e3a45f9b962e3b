package com.mitetro.peer

import android.content.Context

/** Local names, colours and last-seen times that this device keeps for other devices, by device id. */
class PeerNicknameStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("peer_nicknames", Context.MODE_PRIVATE)

    /** The saved nickname, or [default] when none (or a blank one) is saved. */
    fun getNickname(deviceId: String, default: String): String =
        prefs.getString("nickname_$deviceId", null)?.takeIf { it.isNotBlank() } ?: default

    /** A blank name removes the nickname. */
    fun setNickname(deviceId: String, name: String) {
        val editor = prefs.edit()
        if (name.isBlank()) editor.remove("nickname_$deviceId") else editor.putString("nickname_$deviceId", name.trim())
        editor.apply()
    }

    fun getDeviceColor(deviceId: String, default: Int): Int = prefs.getInt("color_$deviceId", default)

    /** 0 means no colour. */
    fun setDeviceColor(deviceId: String, color: Int) {
        val editor = prefs.edit()
        if (color == 0) editor.remove("color_$deviceId") else editor.putInt("color_$deviceId", color)
        editor.apply()
    }

    fun getLastSeen(deviceId: String): Long = prefs.getLong("last_seen_$deviceId", 0L)

    fun setLastSeen(deviceId: String, millis: Long) {
        prefs.edit().putLong("last_seen_$deviceId", millis).apply()
    }
}
