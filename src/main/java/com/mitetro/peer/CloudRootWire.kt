package com.mitetro.peer

/**
 * Wire form of a cloud root: its [root_id] and the [display_name] shown for it.
 */
data class CloudRootWire(
    val root_id: String = "",
    val display_name: String = "",
)
