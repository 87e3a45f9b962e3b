package com.mitetro.peer

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings

/**
 * Checks and opens the app's exemption from battery optimization.
 */
object PeerBatteryOptimization {

    /** Exempted? Answers "yes" when it cannot be determined. */
    fun isIgnoring(context: Context): Boolean {
        // Answering true avoids prompting the user when the service or the check is unavailable.
        val pm = context.getSystemService(PowerManager::class.java) ?: return true
        return runCatching { pm.isIgnoringBatteryOptimizations(context.packageName) }
            .getOrDefault(true)
    }

    /**
     * Open the settings screen showing the battery optimization list.
     */
    fun openSettings(context: Context) {
        // Failures, such as no activity handling the intent, are ignored; FLAG_ACTIVITY_NEW_TASK
        // allows starting from a non-Activity context.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
