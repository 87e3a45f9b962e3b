/*
 * Chooses between the legacy single-session manager and the multi-session manager, mostly by a
 * boolean in private SharedPreferences that reads as multi when unset. The first engine to ask
 * about an incoming transfer id owns it until it is released, and a separate set lets only one
 * caller show the offer UI. Changing the flag calls start at once, and on the multi path start
 * first re-flags non-terminal legacy rows. Cancel goes to whichever engine has a live session, and
 * cancel-all goes to both.
 */
package com.mitetro.peer

import android.content.Context
import com.google.gson.JsonObject
import java.util.Collections

/**
 * Routes transfer calls to either [PeerTransferManager] (legacy single-session)
 * or [PeerMultiTransferManager] (session pool) based on a single SharedPreferences
 * flag.
 */
object PeerTransferEngineSelector {
    private const val PREFS = "peer_settings"
    private const val KEY_MULTI = "use_multi_transfer_engine"

    // Transfer ids whose incoming offer UI has already been claimed; only the
    // first claimer for a transfer_id shows it.
    private val shownIncomingOffers: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())

    // Engine (true = multi) that first admitted each incoming transfer id.
    private val incomingOwners = mutableMapOf<String, Boolean>()

    /**
     * Returns true for the first engine to ask about a transfer id and for later calls from that
     * same engine; the other engine gets false until releaseIncomingOffer. Example: multi asks
     * first and gets true, legacy then gets false, multi again gets true.
     */
    @Synchronized
    fun shouldHandleIncomingOffer(
        context: Context,
        transferId: String,
        multiEngine: Boolean
    ): Boolean {
        val owner = incomingOwners[transferId]
        if (owner == null) {
            incomingOwners[transferId] = multiEngine
            return true
        }
        return owner == multiEngine
    }

    /**
     * Drops both the engine ownership and the UI claim, so a later offer with the same id starts
     * fresh.
     */
    @Synchronized
    fun releaseIncomingOffer(transferId: String) {
        incomingOwners.remove(transferId)
        shownIncomingOffers.remove(transferId)
    }

    /**
     * Set add returns false when the id is already present, so only the first call per id gets
     * true until it is released.
     */
    fun claimIncomingOfferUi(transferId: String): Boolean = shownIncomingOffers.add(transferId)

    fun releaseIncomingOfferUi(transferId: String) {
        shownIncomingOffers.remove(transferId)
    }

    /**
     * Defaults to true, so the multi engine is used when the flag was never written.
     */
    fun isMultiEnabled(context: Context): Boolean = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_MULTI, true)

    fun setMultiEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MULTI, enabled)
            .apply()
        // apply() writes to disk asynchronously, but the in-memory value that isMultiEnabled reads
        // already holds the new choice.
        start(context)
    }

    fun start(context: Context) {
        if (isMultiEnabled(context)) {
            // Runs before the multi manager starts, so the rows already carry the flag when it
            // starts.
            migrateStrandedLegacyRows(context)
            PeerMultiTransferManager.getInstance(context).start()
        } else {
            // Multi signaling is turned off only when idle, then the legacy manager starts.
            PeerMultiTransferManager.getInstance(context).deactivateSignalingIfIdle()
            PeerTransferManager.getInstance(context).start()
        }
    }

    /**
     * Marks every non-terminal row that is not yet flagged `viaMultiEngine`
     * as belonging to the multi engine (idempotent).
     */
    private fun migrateStrandedLegacyRows(context: Context) {
        val store = PeerTransferStore.getInstance(context)
        // Rows in these three states keep their flag; a row in any other state that is not yet
        // multi is re-flagged, and rows already flagged are skipped.
        val terminal = setOf(
            TransferState.COMPLETED,
            TransferState.CANCELLED,
            TransferState.EXPIRED
        )
        store.all()
            .filter { !it.viaMultiEngine && it.state !in terminal }
            .forEach { row ->
                store.update(row.transferId) { it.copy(viaMultiEngine = true) }
            }
    }

    fun enqueueTransfer(
        context: Context,
        files: List<PeerFileMetadata>,
        sourceUris: List<String>,
        targetUserId: Long,
        targetDeviceId: String,
        comment: String? = null,
        personalCloud: PersonalCloudTag? = null,
        initiatorDeviceId: String? = null
    ): String = if (isMultiEnabled(context)) {
        PeerMultiTransferManager.getInstance(context).enqueueTransfer(
            files = files,
            sourceUris = sourceUris,
            targetUserId = targetUserId,
            targetDeviceId = targetDeviceId,
            comment = comment,
            personalCloud = personalCloud,
            initiatorDeviceId = initiatorDeviceId
        )
    } else {
        PeerTransferManager.getInstance(context).enqueueTransfer(
            files = files,
            sourceUris = sourceUris,
            targetUserId = targetUserId,
            targetDeviceId = targetDeviceId,
            comment = comment,
            personalCloud = personalCloud,
            initiatorDeviceId = initiatorDeviceId
        )
    }

    /**
     * personalCloud and initiatorDeviceId are not passed on here.
     */
    fun enqueueMultiRecipientTransfer(
        context: Context,
        files: List<PeerFileMetadata>,
        sourceUris: List<String>,
        targetUserId: Long,
        targetDeviceId: String,
        comment: String? = null
    ) {
        // Always handled by the multi engine, whatever the preference.
        PeerMultiTransferManager.getInstance(context).enqueueTransfer(
            files = files,
            sourceUris = sourceUris,
            targetUserId = targetUserId,
            targetDeviceId = targetDeviceId,
            comment = comment
        )
    }

    /**
     * Routes by the transfer's stored engine flag, falling back to the live
     * preference when the transfer is unknown.
     */
    fun resumeCancelledOutgoing(context: Context, transferId: String): Boolean {
        val stored = PeerTransferStore.getInstance(context).find(transferId)
        // A stored row decides by its own flag, so a transfer resumes on the engine that recorded
        // it even if the preference has changed since.
        val multi = stored?.viaMultiEngine ?: isMultiEnabled(context)
        return if (multi) {
            PeerMultiTransferManager.getInstance(context).resumeCancelledOutgoing(transferId)
        } else {
            PeerTransferManager.getInstance(context).resumeCancelledOutgoing(transferId)
        }
    }

    fun sendPersonalCloudEvent(
        context: Context,
        event: String,
        payload: JsonObject
    ): Boolean = if (isMultiEnabled(context)) {
        PeerMultiTransferManager.getInstance(context).sendPersonalCloudEvent(event, payload)
    } else {
        PeerTransferManager.getInstance(context).sendPersonalCloudEvent(event, payload)
    }

    fun cancelTransfer(context: Context, transferId: String) {
        val multi = PeerMultiTransferManager.getInstance(context)
        // Decided by live sessions, not by the preference: an id with no active multi session goes
        // to the legacy manager.
        if (multi.hasActiveSession(transferId)) {
            multi.cancelTransfer(transferId)
        } else {
            PeerTransferManager.getInstance(context).cancelTransfer(transferId)
        }
    }

    fun cancelAllTransfers(context: Context) {
        // Both managers are cancelled whatever the flag, so transfers on either engine stop.
        PeerTransferManager.getInstance(context).cancelAllTransfers()
        PeerMultiTransferManager.getInstance(context).cancelAllTransfers()
    }

    fun dispatchNextQueuedOffer(context: Context) {
        // Routed by the live preference only.
        if (isMultiEnabled(context)) {
            PeerMultiTransferManager.getInstance(context).dispatchNextQueuedOffer()
        } else {
            PeerTransferManager.getInstance(context).dispatchNextQueuedOffer()
        }
    }
}
