package com.mitetro.peer

/**
 * Metadata for a file or directory inside a cloud root. [relativePath] is the entry's path
 * relative to that root.
 */
data class CloudEntry(
    val name: String,
    val relativePath: String,
    val isDirectory: Boolean,
    val size: Long,
    val modifiedAt: Long,
)
