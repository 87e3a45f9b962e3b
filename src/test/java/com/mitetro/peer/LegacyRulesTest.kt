/*
 * Seeds the store with three outgoing WAITING_DEVICE rows and lets the legacy manager's retry poll
 * run on Robolectric's main looper. The row at 25 retries must fail with "Retry limit reached"
 * once the poll fires. The row at 3 must stay waiting with no error. The viaMultiEngine row at 30
 * must be left alone.
 */
package com.mitetro.peer

import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rules of the legacy engine (PeerTransferManager) that need no second device. */
@RunWith(RobolectricTestRunner::class)
class LegacyRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun reset() = Instance.resetSingletons()

    @Test
    fun legacyRowsFailAfter25AutomaticRetriesAndMultiRowsAreLeftAlone() {
        val store = PeerTransferStore.getInstance(app)
        fun row(id: String, retries: Int, multi: Boolean = false) = StoredTransfer(id, "file:///x", targetUserId = 9,
            targetDeviceId = "gone", files = listOf(PeerFileMetadata(name = id)), state = TransferState.WAITING_DEVICE,
            retryCount = retries, isOutgoing = true, viaMultiEngine = multi, rootId = id)
        // tr_worn sits at the 25-retry limit, tr_fresh well under it, and tr_multi above it but
        // marked as the multi engine's.
        store.put(row("tr_worn", 25))
        store.put(row("tr_fresh", 3))
        store.put(row("tr_multi", 30, multi = true))
        // Signaling is down, so the queue only arms the retry poll, which looks every 15 s.
        PeerTransferManager.getInstance(app).dispatchNextQueuedOffer()
        // At 14 s the first 15 s poll has not fired, so the worn row must still be waiting; the
        // next 2 s pass the 15 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals(TransferState.WAITING_DEVICE, store.find("tr_worn")!!.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(TransferState.FAILED, store.find("tr_worn")!!.state)
        assertEquals("Retry limit reached", store.find("tr_worn")!!.error)
        assertEquals(TransferState.WAITING_DEVICE, store.find("tr_fresh")!!.state)
        assertNull(store.find("tr_fresh")!!.error)
        assertEquals(TransferState.WAITING_DEVICE, store.find("tr_multi")!!.state)
    }
}
