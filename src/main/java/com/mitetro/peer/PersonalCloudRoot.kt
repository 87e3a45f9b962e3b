/*
 * One saved root: id, name, tree URI, add time, optional device set.
 */
package com.mitetro.peer

data class PersonalCloudRoot(
    val rootId: String = "",
    val displayName: String = "",
    val treeUri: String = "",
    val addedAt: Long = System.currentTimeMillis(),
    val allowedDeviceIds: Set<String>? = null
)
