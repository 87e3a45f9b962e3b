/*
 * Defines the event names for a remote file system exchange. Most operations pair a request name
 * with a matching result name. ALL gathers all twenty-one names into one set.
 */
package com.mitetro.peer

object PersonalCloudEvents {
    const val ROOTS_REQUEST = "fs_roots"
    const val ROOTS_RESULT = "fs_roots_result"
    const val LIST_REQUEST = "fs_list"
    const val LIST_RESULT = "fs_list_result"
    const val STAT_REQUEST = "fs_stat"
    const val STAT_RESULT = "fs_stat_result"
    const val MKDIR_REQUEST = "fs_mkdir"
    const val MKDIR_RESULT = "fs_mkdir_result"
    const val RENAME_REQUEST = "fs_rename"
    const val RENAME_RESULT = "fs_rename_result"
    const val MOVE_REQUEST = "fs_move"
    const val MOVE_RESULT = "fs_move_result"
    const val COPY_REQUEST = "fs_copy"
    const val COPY_RESULT = "fs_copy_result"
    const val DELETE_REQUEST = "fs_delete"
    const val DELETE_RESULT = "fs_delete_result"
    /**
     * Unlike the shorter request names, the download and upload names end in an explicit _request
     * suffix.
     */
    const val DOWNLOAD_REQUEST = "fs_download_request"
    const val DOWNLOAD_RESULT = "fs_download_result"
    const val UPLOAD_REQUEST = "fs_upload_request"
    const val UPLOAD_RESULT = "fs_upload_result"
    /**
     * This is the only event here without a matching result constant.
     */
    const val REMOTE_SEND_REQUEST = "remote_send_request"

    /**
     * Holds every constant above, so a new event name must also be added here to be included.
     */
    val ALL = setOf(
        ROOTS_REQUEST,
        ROOTS_RESULT,
        LIST_REQUEST,
        LIST_RESULT,
        STAT_REQUEST,
        STAT_RESULT,
        MKDIR_REQUEST,
        MKDIR_RESULT,
        RENAME_REQUEST,
        RENAME_RESULT,
        MOVE_REQUEST,
        MOVE_RESULT,
        COPY_REQUEST,
        COPY_RESULT,
        DELETE_REQUEST,
        DELETE_RESULT,
        DOWNLOAD_REQUEST,
        DOWNLOAD_RESULT,
        UPLOAD_REQUEST,
        UPLOAD_RESULT,
        REMOTE_SEND_REQUEST
    )
}
