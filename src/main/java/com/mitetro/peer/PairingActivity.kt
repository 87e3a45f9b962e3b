/*
 * Runs device pairing on screen. The user either creates a pairing, shown as a six-digit code or
 * as a QR holding the pairing id and secret, or joins one by typing a code or scanning a QR. After
 * that, a coroutine polls the server every two seconds for the pairing state. The creator is asked
 * to confirm when the state is joined or when a pairing_request broadcast arrives. Reaching
 * confirmed stops the countdown and broadcasts trust_established inside the app, and the countdown
 * clears the pairing when it runs out.
 */
package com.mitetro.peer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds one current pairingId, which the create, dialog and confirm paths all share, and one
 * polling job at a time.
 */
class PairingActivity : AppCompatActivity() {
    private val api = PeerApiClient()
    /**
     * Set by createCode, createQr or the dialog's confirm button, cleared when the countdown
     * finishes, and restored from saved state. joinCode and joinQrPayload poll their own id
     * without storing it here.
     */
    private var pairingId: String? = null
    private var countDownTimer: CountDownTimer? = null
    private var pairingPollJob: Job? = null
    /**
     * Set only by createQr, which puts it in the QR payload next to the pairing id.
     */
    private var pairingSecret: String? = null
    /**
     * Stops the confirm dialog from showing twice for the same pairing id, whether it comes from a
     * poll (every 2 s while joined) or a broadcast.
     */
    private var pairingRequestShownForId: String? = null
    private lateinit var status: TextView
    private lateinit var codeResult: TextView
    private lateinit var qrImage: ImageView
    private lateinit var timerText: TextView
    private lateinit var sessions: PeerSessionStore
    private lateinit var identity: PeerIdentityStore

    /**
     * Registered as a field because AndroidX requires result launchers to be registered before the
     * activity starts. A cancelled scan gives null contents and is ignored.
     */
    private val qrScanner = registerForActivityResult(ScanContract()) { result: ScanIntentResult? ->
        result?.contents?.let { joinQrPayload(it) }
    }

    /**
     * Only events named pairing_request that carry a payload extra lead to the confirm dialog.
     * Other events, such as trust_established, are ignored here.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val event = intent?.getStringExtra("event")
            intent?.getStringExtra("payload")?.let { raw ->
                val payload = JsonParser.parseString(raw).asJsonObject
                if (payload != null && event == "pairing_request") showPairingRequest(payload)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessions = PeerSessionStore(this)
        identity = PeerIdentityStore(this)
        setContentView(R.layout.activity_pairing)
        status = findViewById(R.id.pairingStatus)
        codeResult = findViewById(R.id.createdCodeText)
        qrImage = findViewById(R.id.pairingQrImage)
        timerText = TextView(this).apply { 
            visibility = View.GONE
        }
        val topAppBar = findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.topAppBar)
        topAppBar.setNavigationOnClickListener { finish() }
        // Only the id is restored, so the confirm button still targets it after recreation. The
        // countdown and polling start again only through a new create or join.
        pairingId = savedInstanceState?.getString("pairing_id")
        findViewById<Button>(R.id.createCodeButton).setOnClickListener { createCode() }
        findViewById<Button>(R.id.joinCodeButton).setOnClickListener { joinCode() }
        findViewById<Button>(R.id.confirmPairingButton).setOnClickListener { confirmPairing() }
        findViewById<Button>(R.id.createQrButton).setOnClickListener { createQr() }
        findViewById<Button>(R.id.scanQrButton).setOnClickListener {
            val options = ScanOptions()
                .setPrompt(getString(R.string.pairing_qr_scanner_prompt))
                .setBeepEnabled(false)
                .setOrientationLocked(true)
            qrScanner.launch(options)
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which includes the
        // package-scoped one sent by broadcastTrustEstablished.
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter("com.mitetro.peer.EVENT"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        PeerTransferEngineSelector.start(this)
        PersonalCloudRemoteService.getInstance(this).start()
        PeerStreamingConnection.getInstance(this).start()
    }

    /**
     * The stored token is used only as a quick emptiness check. Server calls take their token from
     * validToken instead.
     */
    private fun token() = sessions.accessToken()

    private suspend fun validToken(): String = api.validAccessToken(sessions)

    /**
     * Example: with no expires_in the value is 600 s, giving 600000 ms. A value of 10 is raised to
     * 30, giving 30000 ms, and 7200 is lowered to 3600, giving 3600000 ms.
     */
    private fun pairingLifetimeMs(response: com.google.gson.JsonObject): Long {
        val seconds = response.get("expires_in")?.asLong ?: 600L
        val clamped = seconds.coerceIn(30L, 3600L)
        return clamped * 1000L
    }

    private fun createCode() {
        if (token().isEmpty()) { status.text = getString(R.string.pairing_auth_required); return }
        lifecycleScope.launch {
            runCatching {
                api.createPairing(validToken())
            }.onSuccess {
                pairingId = it.getAsJsonObject("pairing").get("pairing_id").asString
                // A missing short_code shows a dash instead of a code.
                codeResult.text = it.get("short_code")?.asString ?: "—"
                status.text = getString(R.string.pairing_waiting_for_code)
                startTimer(pairingLifetimeMs(it))
                // pairingId was assigned just above in this same callback.
                startPairingPolling(pairingId!!, isCreator = true)
            }.onFailure { status.text = getString(R.string.pairing_create_error, it.friendlyMessage(this@PairingActivity)) }
        }
    }

    /**
     * The old timer is cancelled first so only one countdown writes to status. Example: 125000 ms
     * left gives min 2 and sec 5.
     */
    private fun startTimer(durationMs: Long) {
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(durationMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val min = millisUntilFinished / 60000
                val sec = (millisUntilFinished % 60000) / 1000
                status.text = getString(R.string.pairing_time_remaining, min, sec)
            }
            // Clearing pairingId makes the confirm button show the create-first message.
            // Cancelling the poll stops it from reacting to a pairing that has expired.
            override fun onFinish() {
                status.text = getString(R.string.pairing_code_expired)
                pairingId = null
                pairingPollJob?.cancel()
                codeResult.text = "—"
                qrImage.visibility = View.GONE
            }
        }.start()
    }

    private fun joinCode() {
        val code = findViewById<EditText>(R.id.joinCodeInput).text.toString().trim()
        // Needs exactly six digits after trimming, so " 012345 " passes and "12345" or "12a456"
        // fails.
        if (!code.matches(Regex("^[0-9]{6}$"))) { status.text = getString(R.string.pairing_enter_6_digits); return }
        lifecycleScope.launch {
            runCatching {
                api.joinPairingByCode(validToken(), code)
            }.onSuccess { obj ->
                status.text = getString(R.string.pairing_code_accepted)
                val pairingIdFromJoin = obj.getAsJsonObject("pairing").get("pairing_id").asString
                // isCreator false means this side never gets the confirm dialog from polling. It
                // only waits for confirmed, expired or cancelled.
                startPairingPolling(pairingIdFromJoin, isCreator = false)
            }
            .onFailure { status.text = getString(R.string.pairing_join_error) }
        }
    }

    private fun createQr() {
        if (token().isEmpty()) { status.text = getString(R.string.pairing_auth_required); return }
        lifecycleScope.launch {
            runCatching {
                // The "qr" mode makes the response carry pairing_secret, which the QR payload
                // needs.
                api.createPairing(validToken(), "qr")
            }.onSuccess { response ->
                pairingId = response.getAsJsonObject("pairing").get("pairing_id").asString
                pairingSecret = response.get("pairing_secret").asString
                // joinQrPayload parses this exact layout back out: scheme, host, and the
                // pairing_id and secret query parameters.
                val payload = "mitetro-peer://pair?pairing_id=$pairingId&secret=$pairingSecret"
                qrImage.setImageBitmap(createQrBitmap(payload))
                qrImage.visibility = View.VISIBLE
                codeResult.text = getString(R.string.pairing_qr_ready)
                startTimer(pairingLifetimeMs(response))
                startPairingPolling(pairingId!!, isCreator = true)
            }.onFailure { error ->
                status.text = getString(R.string.pairing_qr_create_error, error.friendlyMessage(this@PairingActivity))
            }
        }
    }

    private fun joinQrPayload(raw: String) {
        val uri = runCatching { Uri.parse(raw) }.getOrNull()
        val pairingIdFromQr = uri?.getQueryParameter("pairing_id")
        val secretFromQr = uri?.getQueryParameter("secret")
        // Accepts only the form built in createQr: scheme mitetro-peer, host pair, and a non-blank
        // pairing_id and secret.
        if (uri?.scheme != "mitetro-peer" || uri.host != "pair" || pairingIdFromQr.isNullOrBlank() || secretFromQr.isNullOrBlank()) {
            status.text = getString(R.string.pairing_qr_invalid)
            return
        }
        lifecycleScope.launch {
            runCatching {
                api.joinPairingByQr(validToken(), pairingIdFromQr, secretFromQr)
            }.onSuccess {
                status.text = getString(R.string.pairing_qr_joined)
                startPairingPolling(pairingIdFromQr, isCreator = false)
            }.onFailure { status.text = getString(R.string.pairing_qr_join_error) }
        }
    }

    /**
     * The device name comes from device_name first, then counterpart_device.name, then a default
     * string. An event without a pairing_id is dropped.
     */
    private fun showPairingRequest(pairing: com.google.gson.JsonObject) {
        val deviceName = pairing.get("device_name")?.asString
            ?: pairing.getAsJsonObject("counterpart_device")?.get("name")?.asString
            ?: getString(R.string.pairing_unknown_device)
        val pairingIdFromEvent = pairing.get("pairing_id")?.asString
        if (pairingIdFromEvent == null || pairingIdFromEvent == pairingRequestShownForId) return
        pairingRequestShownForId = pairingIdFromEvent
        AlertDialog.Builder(this)
            .setTitle(R.string.pairing_request_title)
            .setMessage(getString(R.string.pairing_request_message, deviceName))
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                pairingId = pairingIdFromEvent
                confirmPairing()
            }
            .setNegativeButton(R.string.common_reject, null)
            .show()
    }

    /**
     * A failed request or an unlisted state, such as a pending one, leaves state null or
     * unmatched, so the loop keeps polling. It ends on confirmed, expired or cancelled, or when
     * the job or the lifecycle scope is cancelled.
     */
    private fun startPairingPolling(currentPairingId: String, isCreator: Boolean) {
        pairingPollJob?.cancel()
        // Resetting this lets the new pairing raise a dialog even if an earlier one was shown.
        pairingRequestShownForId = null
        pairingPollJob = lifecycleScope.launch {
            while (true) {
                val pairing = runCatching {
                    api.getPairing(validToken(), currentPairingId).getAsJsonObject("pairing")
                }.getOrNull()
                val state = pairing?.get("state")?.asString
                when (state) {
                    "joined" -> if (isCreator && pairing != null) showPairingRequest(pairing)
                    "confirmed" -> {
                        status.text = getString(R.string.pairing_confirmed_success)
                        countDownTimer?.cancel()
                        broadcastTrustEstablished()
                        break
                    }
                    "expired", "cancelled" -> break
                }
                // This wait is also where cancelling the job interrupts the loop.
                delay(2000)
            }
        }
    }

    private fun broadcastTrustEstablished() {
        // setPackage keeps the broadcast inside this app, matching the non-exported receiver
        // filter.
        sendBroadcast(Intent("com.mitetro.peer.EVENT").setPackage(packageName).apply {
            putExtra("event", "trust_established")
            putExtra("payload", "{}")
        })
    }
    private fun confirmPairing() {
        // With no pairing yet, or after the countdown cleared it, only the status text changes.
        val currentPairingId = pairingId ?: run { status.text = getString(R.string.pairing_create_first); return }
        lifecycleScope.launch {
            runCatching {
                api.confirmPairing(validToken(), currentPairingId)
            }.onSuccess {
                status.text = getString(R.string.pairing_confirmed_success)
                countDownTimer?.cancel()
                // Polling is cancelled because this side has already reached confirmation itself.
                pairingPollJob?.cancel()
                broadcastTrustEstablished()
            }
            .onFailure { status.text = getString(R.string.pairing_confirm_error) }
        }
    }

    override fun onDestroy() { 
        // Pairs with the registration in onCreate. Cancelling the countdown keeps onTick and
        // onFinish from touching views after destruction.
        unregisterReceiver(receiver)
        countDownTimer?.cancel()
        pairingPollJob?.cancel()
        super.onDestroy() 
    }


    private fun createQrBitmap(content: String): Bitmap {
        val size = 720
        // Asks for a 720 by 720 matrix and builds the bitmap from the matrix's own width and
        // height.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                // Pixels are set one at a time: true modules become black and the rest white.
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // A null pairingId is saved as null, so restoring it leaves nothing to confirm.
        outState.putString("pairing_id", pairingId)
        super.onSaveInstanceState(outState)
    }
}
