/*
 * Keeps user-chosen Storage Access Framework folders as named virtual roots and performs file
 * operations inside them by path. Root records live in PersonalCloudRootStore and are re-read on
 * each lookup, so nothing about roots is cached here. Every operation first turns a root id plus a
 * slash-separated relative path into a DocumentFile by walking the tree one segment at a time in
 * resolve. Listing and stat turn the results into CloudEntry values, while the changing calls
 * validate names and check for clashes before touching the provider. Move and copy both go through
 * a recursive byte copy, and move then deletes the source.
 */
package com.mitetro.peer

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Server-side PersonalCloud filesystem: user-managed virtual roots over SAF folders.
 *
 * All paths are relative to a root ([PersonalCloudRoot.rootId]) using `/` separators.
 * Path segments `.` and `..` are rejected.
 */
class PersonalCloudManager(private val context: Context) {

    /**
     * Backing store for root records; every read below goes back to it, so a save is seen by the
     * next call.
     */
    private val store = PersonalCloudRootStore(context)

    val roots: List<PersonalCloudRoot>
        get() = store.getAll()

    /** Replace the set of device ids allowed to access this virtual root. */
    fun setRootAccess(rootId: String, allowed: Set<String>?) {
        store.setAllowedDevices(rootId, allowed)
    }

    /**
     * Registers [treeUri] as a virtual root. A blank [displayName] falls back to the
     * folder's name, or "Root".
     */
    fun addRoot(treeUri: Uri, displayName: String): PersonalCloudRoot {
        val tree = DocumentFile.fromTreeUri(context, treeUri)
            ?: throw IllegalArgumentException("Cannot open folder: $treeUri")
        if (!tree.isDirectory) throw IllegalArgumentException("Not a folder: $treeUri")
        val existing = store.getAll()
        // Duplicates are found by exact string comparison of the tree URI, so one folder is
        // registered at most once.
        if (existing.any { it.treeUri == treeUri.toString() }) {
            throw IllegalStateException("This folder is already a PersonalCloud root.")
        }
        // Example: a displayName of "  " trims to empty, so the folder's own name is used, and
        // "Root" only when the provider reports no name.
        val root = PersonalCloudRoot(
            rootId = store.newRootId(),
            displayName = displayName.trim().ifEmpty { tree.name ?: "Root" },
            treeUri = treeUri.toString(),
        )
        store.save(existing + root)
        return root
    }

    fun removeRoot(rootId: String) {
        store.save(store.getAll().filter { it.rootId != rootId })
    }

    /** List direct children of [relativePath] under [rootId] ("" = root). */
    fun listEntries(rootId: String, relativePath: String): List<CloudEntry> {
        // A missing path, or one naming a file, yields an empty list instead of an error; an
        // unknown root id still throws from requireRoot.
        val dir = resolve(rootId, relativePath) ?: return emptyList()
        if (!dir.isDirectory) return emptyList()
        // Children with a null name are dropped; each entry's relativePath is the given path plus
        // its name, so "Docs" and "a.txt" give "Docs/a.txt".
        return dir.listFiles().mapNotNull { child ->
            toEntryOrNull(child, relativePath)
        }
    }

    fun getEntry(rootId: String, relativePath: String): CloudEntry? {
        val doc = resolve(rootId, relativePath) ?: return null
        return toEntryOrNull(doc, parentOf(relativePath))
    }

    @Throws(IOException::class)
    fun createFolder(rootId: String, relativePath: String, name: String) {
        validateName(name)
        val parent = requireResolve(rootId, relativePath)
        if (!parent.isDirectory) throw IllegalArgumentException("Not a folder.")
        // An existing entry of either kind with that name is refused, rather than letting the
        // provider choose another name.
        if (parent.findFile(name) != null) throw IOException("Already exists: $name")
        parent.createDirectory(name) ?: throw IOException("Could not create folder: $name")
    }

    @Throws(IOException::class)
    fun rename(rootId: String, relativePath: String, newName: String) {
        validateName(newName)
        val doc = requireResolve(rootId, relativePath)
        val parent = doc.parentFile ?: throw IllegalStateException("No parent for $relativePath")
        if (parent.findFile(newName) != null) throw IOException("Already exists: $newName")
        // renameTo reports failure by returning false, which is turned into an IOException.
        if (!doc.renameTo(newName)) throw IOException("Rename failed for $relativePath")
    }

    @Throws(IOException::class)
    fun move(rootId: String, sourceRelativePath: String, destinationRelativePath: String) {
        val src = requireResolve(rootId, sourceRelativePath)
        val (destParent, destName) = requireDestination(rootId, destinationRelativePath, sourceRelativePath)
        copyRecursive(src, destParent, destName)
        // The source is removed only after the whole tree is copied; if the delete fails, the copy
        // stays at the destination and the call still throws.
        if (!src.delete()) throw IOException("Could not remove source after move: $sourceRelativePath")
    }

    @Throws(IOException::class)
    fun copy(rootId: String, sourceRelativePath: String, destinationRelativePath: String) {
        val src = requireResolve(rootId, sourceRelativePath)
        val (destParent, destName) = requireDestination(rootId, destinationRelativePath, sourceRelativePath)
        copyRecursive(src, destParent, destName)
    }

    @Throws(IOException::class)
    fun delete(rootId: String, relativePath: String) {
        val doc = requireResolve(rootId, relativePath)
        if (!doc.delete()) throw IOException("Could not delete $relativePath")
    }

    @Throws(FileNotFoundException::class)
    fun resolveFileUri(rootId: String, relativePath: String): Uri {
        val doc = requireResolve(rootId, relativePath)
        return doc.uri
    }

    fun rootTreeUri(rootId: String): Uri {
        val root = requireRoot(rootId)
        return Uri.parse(root.treeUri)
    }

    /**
     * Whether a persisted read grant (and, if [requireWrite], a write grant) exists
     * for the root's tree URI.
     */
    fun hasPersistedAccess(rootId: String, requireWrite: Boolean = false): Boolean {
        // An unknown root or an unparsable stored URI counts as no access instead of throwing.
        val root = runCatching { requireRoot(rootId) }.getOrNull() ?: return false
        val treeUri = runCatching { Uri.parse(root.treeUri) }.getOrNull() ?: return false
        // Only a grant on exactly the root's tree URI counts; with requireWrite false any read
        // grant is enough.
        return context.contentResolver.persistedUriPermissions.any { perm ->
            perm.uri == treeUri &&
                perm.isReadPermission &&
                (!requireWrite || perm.isWritePermission)
        }
    }

    /**
     * False when the path is missing or names a file; an empty path means the root itself.
     */
    fun folderExists(rootId: String, relativePath: String): Boolean =
        resolve(rootId, relativePath)?.isDirectory == true

    private fun requireRoot(rootId: String): PersonalCloudRoot =
        store.getAll().find { it.rootId == rootId }
            ?: throw IllegalStateException("Unknown PersonalCloud root '$rootId'.")

    private fun rootDocument(rootId: String): DocumentFile {
        val root = requireRoot(rootId)
        return DocumentFile.fromTreeUri(context, Uri.parse(root.treeUri))
            ?: throw IllegalStateException("PersonalCloud root is no longer accessible: ${root.displayName}")
    }

    private fun resolve(rootId: String, relativePath: String): DocumentFile? {
        val base = rootDocument(rootId)
        if (relativePath.isBlank()) return base
        var current: DocumentFile? = base
        for (segment in relativePath.split('/').filter { it.isNotEmpty() }) {
            // Dot segments throw instead of returning null, but segments after a missing one are
            // never reached, so "x/../y" returns null when x does not exist.
            if (segment == "." || segment == "..") {
                throw SecurityException("Invalid path segment '$segment'.")
            }
            // Each segment is looked up among the current folder's children; any missing segment
            // ends the walk with null. Empty segments were dropped, so "a//b/" walks a then b.
            current = current?.findFile(segment) ?: return null
        }
        return current
    }

    @Throws(FileNotFoundException::class)
    private fun requireResolve(rootId: String, relativePath: String): DocumentFile =
        resolve(rootId, relativePath) ?: throw FileNotFoundException("Not found: $relativePath")

    @Throws(IOException::class)
    private fun requireDestination(rootId: String, destinationRelativePath: String, sourceRelativePath: String): Pair<DocumentFile, String> {
        // A folder never goes inside itself: the copy would be listed among its own children.
        val (source, destination) = listOf(sourceRelativePath, destinationRelativePath).map { path -> path.split('/').filter { it.isNotEmpty() }.joinToString("/") }
        // Example: source "A" and destination "A/B" normalise to "A" and "A/B", which starts with
        // "A/" and is rejected, while "AB/x" passes. An empty source names the root and is refused
        // too.
        if (source.isEmpty() || destination.startsWith("$source/")) throw IllegalArgumentException("Cannot place a folder inside itself.")
        // Taken from the raw destination, so a trailing slash gives an empty name that
        // validateName rejects.
        val destName = destinationRelativePath.substringAfterLast('/')
        validateName(destName)
        val destParent = requireResolve(rootId, parentOf(destinationRelativePath))
        if (!destParent.isDirectory) throw IllegalArgumentException("Destination parent is not a folder.")
        // An existing destination of any kind is refused, so nothing is overwritten or merged.
        if (destParent.findFile(destName) != null) throw IOException("Destination already exists: $destinationRelativePath")
        return destParent to destName
    }

    @Throws(IOException::class)
    private fun copyRecursive(source: DocumentFile, destParent: DocumentFile, destName: String) {
        if (source.isDirectory) {
            // Folders are created first and then filled child by child, depth first; a failure
            // midway leaves the partial copy in place. Children without a name are skipped.
            val dest = destParent.createDirectory(destName)
                ?: throw IOException("Could not create folder: $destName")
            for (child in source.listFiles()) {
                copyRecursive(child, dest, child.name ?: continue)
            }
        } else {
            val mime = source.type ?: "application/octet-stream"
            val dest = destParent.createFile(mime, destName)
                ?: throw IOException("Could not create file: $destName")
            // use closes both streams after copyTo; a null input stream falls through to the elvis
            // and is reported as an unreadable source.
            context.contentResolver.openInputStream(source.uri)?.use { input ->
                val output = context.contentResolver.openOutputStream(dest.uri)
                    ?: throw IOException("Could not open destination: $destName")
                output.use { input.copyTo(it) }
            } ?: throw IOException("Could not open source: ${source.name}")
        }
    }

    private fun toEntryOrNull(doc: DocumentFile, parentRelativePath: String): CloudEntry? {
        val name = doc.name ?: return null
        val relative = if (parentRelativePath.isEmpty()) name else "$parentRelativePath/$name"
        // Folders report size 0; lastModified is in milliseconds and is divided down to whole
        // seconds, so 5250 ms becomes 5.
        return CloudEntry(
            name = name,
            relativePath = relative,
            isDirectory = doc.isDirectory,
            size = if (doc.isDirectory) 0L else doc.length(),
            modifiedAt = doc.lastModified() / 1000L,
        )
    }

    private fun parentOf(relativePath: String): String {
        // Examples: "a/b/c" gives "a/b", "/a/b/" gives "a", and "a" gives "", meaning the root.
        val trimmed = relativePath.trim('/')
        val idx = trimmed.lastIndexOf('/')
        return if (idx < 0) "" else trimmed.substring(0, idx)
    }

    private fun validateName(name: String) {
        if (name.isBlank() || name == "." || name == ".." || name.contains('/')) {
            throw IllegalArgumentException("Invalid name: $name")
        }
    }
}
