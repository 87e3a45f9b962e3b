/*
 * Receives push callbacks and turns them into two actions: reporting a push registration id to the
 * backend, and waking the transfer service when a control message arrives. Token and registration
 * callbacks both go through registerRegistrationId, which does nothing while no access token is
 * stored and otherwise posts the id with this installation's identifier on a background scope
 * whose failures are only logged. A wake message starts the foreground service before restarting
 * the transfer engine. The companion's registerCurrentToken does the same registration from any
 * context using the current Firebase installation id, then also registers with Firebase Messaging.
 */
package com.mitetro.peer

import android.content.Context
import android.util.Log
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PeerFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed registration from cancelling later launches on this scope,
     * and the handler logs anything that escapes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
        Log.e(TAG, "Push coroutine failed", throwable)
    })

    @Deprecated("Use onRegistered instead", ReplaceWith("onRegistered(installationId)"))
    override fun onNewToken(token: String) {
        registerRegistrationId(token)
    }

    override fun onRegistered(installationId: String) {
        Log.i(TAG, "Successfully registered with FID: $installationId")
        registerRegistrationId(installationId)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Any message whose operation field is not exactly peer_control, including one with no
        // operation at all, is ignored.
        if (message.data["operation"] != "peer_control") return
        Log.i(TAG, "Wake push received (wakeId=${message.data["wakeId"]}), reconnecting signaling")
        PeerTransferForegroundService.startWake(
            applicationContext,
            getString(R.string.notification_waiting_incoming),
        )
        // Restart the transfer engine so signaling reconnects.
        PeerTransferEngineSelector.start(applicationContext)
    }

    private fun registerRegistrationId(registrationId: String) {
        val sessions = PeerSessionStore(this)
        // Without a stored access token there is nothing to authenticate the registration call
        // with, so nothing is sent.
        if (sessions.accessToken().isBlank()) {
            return
        }
        val identity = PeerIdentityStore(this)
        val api = PeerApiClient()
        scope.launch {
            runCatching {
                val token = api.validAccessToken(sessions)
                api.registerPushDevice(token, identity.getInstallationId(), registrationId)
            }.onFailure {
                Log.w(TAG, "Push registration failed: ${it.message}")
            }
        }
    }

    companion object {
        private const val TAG = "PeerFcmService"

        fun registerCurrentToken(context: Context) {
            val sessions = PeerSessionStore(context)
            if (sessions.accessToken().isBlank()) {
                return
            }
            val identity = PeerIdentityStore(context)
            val api = PeerApiClient()
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    // The Firebase installation id, not a messaging token, is what gets sent as
                    // the registration id here.
                    val firebaseInstallationId = FirebaseInstallations.getInstance().id.await()
                    val token = api.validAccessToken(sessions)
                    api.registerPushDevice(token, identity.getInstallationId(), firebaseInstallationId)
                    // Also register with Firebase Messaging itself.
                    FirebaseMessaging.getInstance().register().await()
                }.onFailure {
                    Log.w(TAG, "Push registration failed: ${it.message}")
                }
            }
        }
    }
}
