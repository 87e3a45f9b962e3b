package com.mitetro.peer

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.system.Os
import android.os.StatFs
import android.util.Log

/**
 * Free space on the storage that holds received files: measured through the
 * receive folder when possible, otherwise on primary shared storage.
 */
object PeerStorageSpace {
    private const val TAG = "PeerStorage"

    /** Returned when free space cannot be measured. */
    const val UNKNOWN = -1L

    /** How many bytes are currently free on the storage that received files land on. */
    fun freeBytes(context: Context, treeUri: Uri): Long =
        fromTreeDescriptor(context, treeUri) ?: fromPrimaryStorage()

    /**
     * Yields null when the descriptor cannot be opened or anything throws, which sends freeBytes
     * to primary storage.
     */
    private fun fromTreeDescriptor(context: Context, treeUri: Uri): Long? {
        return try {
            // Accepts either a tree URI or a document URI inside a tree.
            val documentId = if (DocumentsContract.isTreeUri(treeUri)) {
                DocumentsContract.getTreeDocumentId(treeUri)
            } else {
                DocumentsContract.getDocumentId(treeUri)
            }
            // Built under the tree so the document is reached through the folder's tree grant.
            val documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
            context.contentResolver
                .openFileDescriptor(documentUri, "r")
                ?.use { descriptor ->
                    val stats = Os.fstatvfs(descriptor.fileDescriptor)
                    // Free blocks for unprivileged callers times fragment size, e.g. 1,000 × 4,096
                    // = 4,096,000 bytes.
                    stats.f_bavail * stats.f_frsize
                }
        } catch (e: Throwable) {
            // The folder can't be statted; the caller falls back to primary storage.
            Log.d(TAG, "Cannot stat receive folder, falling back to primary storage: ${e.message}")
            null
        }
    }

    private fun fromPrimaryStorage(): Long =
        runCatching {
            val stats = StatFs(Environment.getExternalStorageDirectory().absolutePath)
            // Same measure as above but on primary shared storage. If this also fails the result
            // is UNKNOWN (-1), so callers must check for it before comparing sizes.
            stats.availableBlocksLong * stats.blockSizeLong
        }.getOrElse {
            Log.w(TAG, "Cannot measure primary storage: ${it.message}")
            UNKNOWN
        }
}
