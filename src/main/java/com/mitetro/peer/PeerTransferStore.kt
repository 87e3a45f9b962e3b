/*
 * Persists peer transfer records in one SQLite table, storing each record as a Gson JSON payload
 * keyed by its transfer id, with its creation time kept beside it for ordering. A process-wide
 * instance comes from getInstance, and every public method holds that instance's lock, so calls
 * run one at a time. The first construction copies any records kept in shared preferences into the
 * table. Every fiftieth update that finds its record also runs a trim, which deletes finished
 * records beyond the newest 500.
 */
package com.mitetro.peer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PeerTransferStore private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()
    private val database = TransferDatabase(appContext)
    /**
     * Counts matching updates modulo TRIM_EVERY; it lives only in memory, so it starts again at
     * zero in each process.
     */
    private var trimCounter = 0

    init {
        database.setWriteAheadLoggingEnabled(true)
        migrateLegacyPreferences()
    }

    @Synchronized
    fun all(): List<StoredTransfer> {
        val items = ArrayList<StoredTransfer>()
        database.readableDatabase.query(
            TransferDatabase.TABLE,
            arrayOf("payload"),
            null,
            null,
            null,
            null,
            "created_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A row whose payload cannot be parsed is skipped, so one bad row does not fail
                // the whole list.
                val transfer = runCatching {
                    gson.fromJson(cursor.getString(0), StoredTransfer::class.java)
                }.getOrNull()
                if (transfer != null) items.add(transfer)
            }
        }
        return items
    }

    @Synchronized
    fun put(transfer: StoredTransfer) {
        // transfer_id and created_at repeat fields of the JSON so that SQL can look up by id and
        // sort by time, while payload holds the full record.
        val values = ContentValues().apply {
            put("transfer_id", transfer.transferId)
            put("created_at", transfer.createdAt)
            put("payload", gson.toJson(transfer))
        }
        // CONFLICT_REPLACE replaces any row with the same transfer_id, so put serves as both
        // insert and overwrite.
        database.writableDatabase.insertWithOnConflict(
            TransferDatabase.TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    @Synchronized
    fun update(id: String, transform: (StoredTransfer) -> StoredTransfer) {
        // An unknown id returns without writing and without advancing the trim counter.
        val transfer = find(id) ?: return
        put(transform(transfer))
        // Example: with the counter at 49, it wraps to 0 and the trim runs on this update.
        trimCounter = (trimCounter + 1) % TRIM_EVERY
        if (trimCounter == 0) trimHistory()
    }

    @Synchronized
    fun updateAll(rootId: String, transform: (StoredTransfer) -> StoredTransfer) {
        // Selects the root record and every record whose rootId points at it, by filtering all
        // rows in memory; these writes do not advance the trim counter.
        val records = all().filter { it.rootId == rootId || it.transferId == rootId }
        for (record in records) {
            put(transform(record))
        }
    }

    @Synchronized
    fun remove(id: String) {
        database.writableDatabase.delete(
            TransferDatabase.TABLE,
            "transfer_id = ?",
            arrayOf(id)
        )
    }

    @Synchronized
    fun find(id: String): StoredTransfer? {
        database.readableDatabase.query(
            TransferDatabase.TABLE,
            arrayOf("payload"),
            "transfer_id = ?",
            arrayOf(id),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // A payload that cannot be parsed is reported as null, the same as a missing id.
            return runCatching {
                gson.fromJson(cursor.getString(0), StoredTransfer::class.java)
            }.getOrNull()
        }
    }

    @Synchronized
    fun search(query: String): List<StoredTransfer> {
        // Matching ignores case and checks only file names; a blank query returns every record,
        // newest first.
        val needle = query.lowercase()
        if (needle.isBlank()) return all()
        return all().filter { transfer ->
            transfer.files.any { it.name.lowercase().contains(needle) }
        }
    }

    private fun trimHistory() {
        val terminalStates = setOf(
            TransferState.COMPLETED,
            TransferState.CANCELLED,
            TransferState.FAILED,
            TransferState.EXPIRED
        )
        // Only records in the four terminal states are counted or deleted. Example: with 503 such
        // records, the 3 oldest by createdAt are removed.
        all().filter { it.state in terminalStates }
            .sortedByDescending { it.createdAt }
            .drop(MAX_TERMINAL_RECORDS)
            .forEach { remove(it.transferId) }
    }

    private fun migrateLegacyPreferences() {
        val prefs = appContext.getSharedPreferences("peer_transfers", Context.MODE_PRIVATE)
        // The flag makes the migration run once. Records are written before the flag is set, so a
        // rerun after an interrupted migration overwrites the same ids rather than adding
        // duplicates.
        if (prefs.getBoolean("migrated_to_sqlite", false)) return
        val type = object : TypeToken<List<StoredTransfer>>() {}.type
        val legacy = runCatching {
            // Unreadable legacy data becomes an empty list, and the flag is still set afterwards.
            gson.fromJson<List<StoredTransfer>>(prefs.getString("items", "[]"), type)
        }.getOrNull().orEmpty()
        legacy.forEach { put(it) }
        prefs.edit()
            .remove("items")
            .putBoolean("migrated_to_sqlite", true)
            .apply()
    }

    private class TransferDatabase(context: Context) : SQLiteOpenHelper(
        context,
        "peer_transfers.db",
        null,
        1
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "transfer_id TEXT PRIMARY KEY NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "payload TEXT NOT NULL)"
            )
            // The descending index matches the created_at DESC ordering used by all().
            db.execSQL("CREATE INDEX idx_peer_transfers_created_at ON $TABLE(created_at DESC)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

        companion object {
            const val TABLE = "transfers"
        }
    }

    companion object {
        private const val TRIM_EVERY = 50

        /** Keeps only the most recent 500 terminal (completed/cancelled/failed/expired) records. */
        private const val MAX_TERMINAL_RECORDS = 500

        @Volatile
        private var instance: PeerTransferStore? = null

        fun getInstance(context: Context): PeerTransferStore {
            // The second null check inside the lock stops two racing callers from each building an
            // instance, and @Volatile makes the stored instance visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: PeerTransferStore(context.applicationContext).also { instance = it }
            }
        }
    }
}
