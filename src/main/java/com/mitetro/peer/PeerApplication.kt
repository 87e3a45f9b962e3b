package com.mitetro.peer

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

open class PeerApplication : Application() {
    private val lanDiscovery by lazy { PeerLanDiscovery(this) }

    // Held here: SharedPreferences keeps its listeners only weakly.
    private val sessionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> advertiseWhileSignedIn() }

    override fun onCreate() {
        super.onCreate()
        PeerTransferEngineSelector.start(this)
        PeerWebRtcTransport.prewarm(this)
        PeerApiClient.sessionStore = PeerSessionStore(this)
        // Sign-in and sign-out write the session prefs, so advertising follows them.
        getSharedPreferences("peer_session", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sessionListener)
        advertiseWhileSignedIn()

        // Default handler is captured before we install ours; the wrapper
        // chains to it after recording the crash.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "Uncaught exception on thread '${thread.name}'", throwable)
            // Persist the trace synchronously before the process dies. NEVER
            // throw inside this path — a failed write must not eat the
            // *original* crash that this handler exists to capture.
            PeerCrashLog.record(this, thread, throwable)
            // Chaining lets the previous handler finish the crash as usual; with none installed,
            // this handler returns without ending the process.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    /** Other devices on the LAN see this one nearby while a session is stored. */
    private fun advertiseWhileSignedIn() {
        if (PeerSessionStore(this).accessToken().isBlank()) lanDiscovery.stopAdvertising()
        else lanDiscovery.startAdvertising(PeerIdentityStore(this).getInstallationId())
    }

    private companion object {
        const val TAG = "PeerApp"
    }
}
