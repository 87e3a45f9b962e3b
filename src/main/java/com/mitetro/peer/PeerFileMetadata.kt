/*
 * Holds a shared file's details; every field defaults, with hash and relative path null when
 * absent.
 */
package com.mitetro.peer

data class PeerFileMetadata(
    val file_id: String = "",
    val name: String = "",
    val size: Long = 0,
    val mime: String = "",
    val modified_at: Long = 0,
    val hash_algorithm: String = "sha256",
    val hash: String? = null,
    val relative_path: String? = null,
)
