package com.mitetro.peer

import android.content.Context
import android.media.RingtoneManager
import android.util.Log

/**
 * Simple notification sounds for transfer events: each event plays the
 * device's default notification sound or nothing, with one on/off switch per
 * event stored in the "peer_settings" SharedPreferences file.
 */
object PeerSounds {
    /** The transfer events that can each make a sound when they happen. */
    enum class Event(val prefKey: String) {
        INCOMING_OFFER("sound_incoming_offer"),
        TRANSFER_FAILED("sound_transfer_failed"),
        TRANSFER_COMPLETED("sound_transfer_completed"),
    }

    private const val PREFS = "peer_settings"

    /**
     * A switch that was never saved reads as on, so every event sounds until the user turns it
     * off.
     */
    fun isEnabled(context: Context, event: Event): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(event.prefKey, true)

    fun setEnabled(context: Context, event: Event, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(event.prefKey, enabled)
            .apply()
    }

    /** How many of the event switches are currently on. */
    fun enabledCount(context: Context): Int = Event.entries.count { isEnabled(context, it) }

    fun play(context: Context, event: Event) {
        // Checked first so a disabled event never touches RingtoneManager.
        if (!isEnabled(context, event)) return
        try {
            // With no default notification sound set, the event stays silent.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
            RingtoneManager.getRingtone(context, uri)?.play()
        } catch (e: Throwable) {
            Log.w("PeerSounds", "Could not play ${event.name}: ${e.message}")
        }
    }
}
