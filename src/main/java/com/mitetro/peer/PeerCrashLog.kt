package com.mitetro.peer

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends captured crashes to app storage so they can be read back on a
 * later start. Called from [PeerApplication]'s uncaught handler.
 */
object PeerCrashLog {

    private const val FILE_NAME = "peer_crash.log"
    // Above this size the log is dropped before the next crash is appended.
    private const val MAX_BYTES = 64 * 1024L

    /** Append one crash block. Never throws: a broken log must never mask
     *  the original crash. */
    fun record(context: Application, thread: Thread, throwable: Throwable) {
        runCatching {
            val file = File(context.filesDir, FILE_NAME)
            // Checked before appending, so the file can exceed MAX_BYTES by one block: a 60 KiB
            // log plus a 10 KiB trace stays at 70 KiB until the next crash.
            if (file.length() > MAX_BYTES) file.delete()
            val trace = StringWriter()
                .also { throwable.printStackTrace(PrintWriter(it)) }
                .toString()
            // Locale.US keeps the digits ASCII whatever the device locale; the time is
            // device-local.
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(Date())
            file.appendText("$stamp [${thread.name}]\n$trace\n")
        }
    }

    /** The pending crash text, or null if none. */
    fun read(context: Application): String? = runCatching {
        // An empty file counts as no crash, and any read error also yields null.
        File(context.filesDir, FILE_NAME).takeIf { it.exists() && it.length() > 0 }?.readText()
    }.getOrNull()

    /** Deletes the stored crash log. */
    fun clear(context: Application) {
        runCatching { File(context.filesDir, FILE_NAME).delete() }
    }
}
