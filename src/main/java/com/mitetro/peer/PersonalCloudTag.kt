/*
 * Record of a root id, a relative path and a mode string.
 */
package com.mitetro.peer

data class PersonalCloudTag(
    val root_id: String = "",
    val relative_path: String = "",
    val mode: String = ""
)
