package com.mitetro.peer

import android.app.Application
import android.content.Context
import android.util.Log

class PeerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Application context, captured by the handler below and valid for the process lifetime.
        val ctx = this
        PeerTransferEngineSelector.start(ctx)
        PeerWebRtcTransport.prewarm(ctx)
        PeerApiClient.sessionStore = PeerSessionStore(ctx)

        // Default handler is captured before we install ours; the wrapper
        // chains to it after recording the crash.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "Uncaught exception on thread '${thread.name}'", throwable)
            // Persist the trace synchronously before the process dies. NEVER
            // throw inside this path — a failed write must not eat the
            // *original* crash that this handler exists to capture.
            PeerCrashLog.record(ctx, thread, throwable)
            // Chaining lets the previous handler finish the crash as usual; with none installed,
            // this handler returns without ending the process.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private companion object {
        const val TAG = "PeerApp"
    }
}
