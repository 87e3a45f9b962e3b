package com.mitetro.peer

/**
 * Wire form of a single cloud entry.
 */
data class CloudEntryWire(
    val name: String = "",
    val relative_path: String = "",
    val is_directory: Boolean = false,
    val size: Long = 0,
    val modified_at: Long = 0,
)
