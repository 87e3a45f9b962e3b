package com.mitetro.peer

import android.os.Build

/** What this device tells the server about itself. */
object PeerDeviceInfo {
    val model: String
        get() = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() && it != Build.UNKNOWN }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android" }

    /** The device name that sign-in sends; the server shows it in the account's session list. */
    fun authSessionName(): String = "$model (Android ${Build.VERSION.RELEASE})"

    fun displayName(): String = model
}
