/*
 * Shows a diagnostics screen: a vertical list of cards for session, identity, transport,
 * signaling, encryption, battery, notification and last-crash status. The cards are rebuilt from
 * scratch by render() each time the activity resumes, so changes made in system settings show on
 * return. Cards for battery, notifications and the crash log can be tapped only when there is
 * something to act on. Tapping them opens settings or clears the log.
 */
package com.mitetro.peer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView

class DiagnosticsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostics)
    }

    /**
     * Rendering here rather than only in onCreate refreshes the battery and notification cards
     * after the user comes back from the settings screens those cards open.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        val identity = PeerIdentityStore(this)
        val session = PeerSessionStore(this)
        val container = findViewById<LinearLayout>(R.id.diagnosticsContainer)
        // render() can run many times, including from the crash card's click handler, so old cards
        // are dropped first to avoid duplicates.
        container.removeAllViews()

        container.addView(
            peerCard(
                getString(R.string.diag_session),
                getString(if (session.accessToken().isBlank()) R.string.diag_not_signed_in else R.string.diag_signed_in),
            )
        )
        container.addView(
            peerCard(
                getString(R.string.diag_identity),
                "${identity.keyAlgorithm()} · ${identity.getInstallationId()}",
            )
        )
        container.addView(
            peerCard(
                getString(R.string.diag_transport),
                getString(R.string.diag_transport_desc),
            )
        )
        container.addView(
            peerCard(
                getString(R.string.diag_signaling),
                PeerServerConfig.signalingUrl,
            )
        )
        container.addView(
            peerCard(
                getString(R.string.diag_encryption),
                getString(R.string.diag_encryption_desc),
            )
        )

        val batteryIgnoring = PeerBatteryOptimization.isIgnoring(this)
        container.addView(
            peerCard(
                getString(R.string.diag_battery),
                getString(if (batteryIgnoring) R.string.diag_battery_ok else R.string.diag_battery_limited),
                onClick = if (batteryIgnoring) null else ({ PeerBatteryOptimization.openSettings(this) }),
            )
        )

        // Before Android 13 there is no POST_NOTIFICATIONS runtime permission, so notifications
        // are treated as allowed on those versions without a check.
        val notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        container.addView(
            peerCard(
                getString(R.string.diag_notifications),
                getString(
                    if (notificationsAllowed) R.string.diag_notifications_ok
                    else R.string.diag_notifications_denied,
                ),
                onClick = if (notificationsAllowed) null else ({ openNotificationSettings() }),
            )
        )

        val crash = PeerCrashLog.read(application)
        container.addView(
            peerCard(
                getString(R.string.diag_last_crash),
                crash?.let { it.takeLast(4000) + "\n\n" + getString(R.string.diag_clear_crash) }
                    ?: getString(R.string.diag_no_crash),
                onClick = if (crash != null) ({
                    PeerCrashLog.clear(application)
                    // Re-rendering after clearing makes the card switch to the no-crash text and
                    // lose its click handler.
                    render()
                }) else null,
            ),
        )
    }

    private fun openNotificationSettings() {
        // Any exception from startActivity, such as no activity handling this settings action, is
        // swallowed, so the tap then does nothing.
        runCatching {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                },
            )
        }
    }

    private fun peerCard(
        title: String,
        detail: String,
        onClick: (() -> Unit)? = null,
    ): MaterialCardView {
        val density = resources.displayMetrics.density
        // Converts dp to pixels by truncation; for example, at density 2.75, dp(18) is 49 px.
        fun dp(value: Int): Int = (value * density).toInt()
        return MaterialCardView(this).apply {
            radius = dp(18).toFloat()
            cardElevation = dp(1).toFloat()
            setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
            strokeColor = ContextCompat.getColor(context, R.color.peer_line)
            // This width is in raw pixels, not dp, so the outline stays one pixel thick on every
            // screen.
            strokeWidth = 1
            isClickable = onClick != null
            isFocusable = onClick != null
            onClick?.let { action -> setOnClickListener { action() } }
            addView(
                LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(15), dp(18), dp(15))
                addView(TextView(context).apply {
                    text = title
                    textSize = 17f
                    setTextColor(ContextCompat.getColor(context, R.color.peer_navy))
                    setTypeface(typeface, Typeface.BOLD)
                })
                addView(TextView(context).apply {
                    text = detail
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.peer_muted))
                    setPadding(0, dp(5), 0, 0)
                })
            },
        )
            // Full-width params with a 10dp bottom margin are meant for the vertical LinearLayout
            // container and space the cards apart.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(10) }
        }
    }
}
