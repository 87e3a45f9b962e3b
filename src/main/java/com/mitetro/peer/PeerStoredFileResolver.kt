/*
 * Finds a stored transfer's file and a MIME type for it: fileUri yields the URI, and mimeType
 * takes that URI with the same transfer's first file entry to pick a type, falling from provider
 * to metadata to extension.
 */
package com.mitetro.peer

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

/**
 * Resolves the URI and MIME type of a stored transfer's file.
 */
object PeerStoredFileResolver {
    fun fileUri(context: Context, transfer: StoredTransfer): Uri? {
        if (transfer.isOutgoing) {
            // Outgoing transfers point straight at their source; a blank sourceUri gives null.
            return transfer.sourceUri.takeUnless { it.isBlank() }?.let { Uri.parse(it) }
        }

        transfer.destinationUri.takeUnless { it.isBlank() }?.let { return Uri.parse(it) }

        // Without a destination, look the file up under the folder tree in sourceUri.
        val treeUri = transfer.sourceUri.takeUnless { it.isBlank() }?.let { Uri.parse(it) } ?: return null
        val file = transfer.files.firstOrNull() ?: return null
        var folder = DocumentFile.fromTreeUri(context, treeUri) ?: return null

        // Each non-blank segment must exist and be a directory, so "a//b/" walks just a then b;
        // any missing segment gives null.
        for (segment in file.relative_path.orEmpty().split('/').filter { it.isNotBlank() }) {
            val child = folder.findFile(segment) ?: return null
            if (!child.isDirectory) return null
            folder = child
        }

        val document = folder.findFile(file.name) ?: return null
        return document.takeIf { it.isFile }?.uri
    }

    fun mimeType(context: Context, uri: Uri, transfer: StoredTransfer): String {
        val providerMimeType = context.contentResolver.getType(uri).takeUnless { it.isNullOrBlank() }
        if (providerMimeType != null) return providerMimeType

        val file = transfer.files.firstOrNull()
        // The generic octet-stream type is skipped so the extension lookup can still find
        // something better.
        val metadataMimeType = file?.mime?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
        if (metadataMimeType != null) return metadataMimeType

        val extension = file?.name?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)
        val extensionMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        // A null or unmatched extension ends as octet-stream.
        return extensionMimeType.orEmpty().ifBlank { "application/octet-stream" }
    }
}
