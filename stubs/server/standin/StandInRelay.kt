// Stand-in for the Mitetro Peer signaling relay, the WebSocket at /peer?ticket=… (written from
// PeerWebSocketClient and the engines' event handlers). A one-time ticket from StandInApi opens the
// socket; every frame is {event, payload}. `auth{device_id}` (the installation id, as is the
// X-Peer-Device-Id header) binds the socket to the account's device record and answers
// `auth_ok{user_id, device_id}`; `ping` needs no answer. Any other event is routed by payload
// target_user_id / target_device_id (the device_id from the trusted-devices list) to that device's
// socket, with sender_user_id and sender_device_id added and transfer_offer delivered as
// incoming_transfer; the sender gets `device_offline` when no target is connected and
// `protocol_error{code}` (ERR_DEVICE_NOT_TRUSTED, …) when it may not reach the target.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class StandInRelay(private val api: StandInApi) {
    /** Live sockets by device id; state is guarded by the API's lock. */
    private val sockets = HashMap<String, Connection>()

    fun upgrade(request: RecordedRequest, url: HttpUrl): MockResponse {
        val ticket = api.takeTicket(url.queryParameter("ticket"))
            ?: return error(401, "invalid_ticket", "Unknown, used or expired ticket")
        return MockResponse().withWebSocketUpgrade(Connection(ticket, request.getHeader("X-Peer-Device-Id")))
    }

    fun isOnline(deviceId: String): Boolean = synchronized(api) { sockets.containsKey(deviceId) }

    /** Sends an event to a device's socket; false when it is not connected. */
    fun send(deviceId: String, event: String, payload: JsonObject): Boolean =
        synchronized(api) { sockets[deviceId]?.send(event, payload) == true }

    fun disconnect(deviceId: String) {
        synchronized(api) { sockets.remove(deviceId) }?.socket?.close(4001, "device revoked")
    }

    private inner class Connection(val ticket: StandInApi.Ticket, val header: String?) : WebSocketListener() {
        var socket: WebSocket? = null
        var device: StandInApi.Device? = null

        fun send(event: String, payload: JsonObject) = socket?.send(obj("event" to event, "payload" to payload).toString()) == true

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(api) {
            val envelope = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            val event = envelope?.s("event")
            val payload = envelope?.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            when {
                event == null -> refuse("ERR_BAD_ENVELOPE", "", payload)
                event == "auth" -> auth(payload)
                event == "ping" -> Unit
                device == null -> refuse("ERR_NOT_AUTHENTICATED", event, payload)
                else -> route(event, payload)
            }
        }

        private fun auth(payload: JsonObject) {
            val id = payload.s("device_id") ?: header ?: ticket.installationId
            if (id.isNullOrBlank()) return refuse("ERR_NO_DEVICE", "auth", payload)
            // The app sends its installation id; a device id of the same account is taken as well.
            val device = api.devices[id]?.takeIf { it.userId == ticket.userId && it.revokedAt == null }
                ?: api.deviceFor(ticket.userId, id, ticket.deviceName)
            this.device = device
            sockets.put(device.id, this)?.takeIf { it !== this }?.socket?.close(4000, "replaced by a new connection")
            device.lastSeenAt = java.time.Instant.now()
            log("relay: ${device.id} (user ${device.userId}) connected")
            send("auth_ok", obj("user_id" to device.userId, "device_id" to device.id))
        }

        private fun route(event: String, payload: JsonObject) {
            val sender = device!!
            val targetUser = runCatching { payload.get("target_user_id").asLong }.getOrNull()
                ?: return refuse("ERR_NO_TARGET", event, payload)
            val targetId = payload.s("target_device_id")
            val live = api.devices.values.filter { it.userId == targetUser && it.revokedAt == null }
            val targets = if (targetId == null) live.filter { it.id != sender.id }
            else listOfNotNull(live.firstOrNull { it.id == targetId } ?: live.firstOrNull { it.installationId == targetId })
            if (targetId != null && targets.isEmpty()) return refuse("ERR_DEVICE_NOT_FOUND", event, payload)
            val trusted = targets.filter { api.trusted(sender, it) }
            if (targets.isNotEmpty() && trusted.isEmpty()) return refuse("ERR_DEVICE_NOT_TRUSTED", event, payload)
            val delivered = payload.deepCopy().apply {
                addProperty("sender_user_id", sender.userId)
                addProperty("sender_device_id", sender.id)
            }
            val name = if (event == "transfer_offer") "incoming_transfer" else event
            val reached = trusted.count { sockets[it.id]?.send(name, delivered) == true }
            if (reached == 0) {
                send("device_offline", routing(event, payload).apply { addProperty("message", "The device is not connected.") })
            }
        }

        private fun refuse(code: String, event: String, payload: JsonObject) {
            send("protocol_error", routing(event, payload).apply { addProperty("code", code) })
        }

        private fun routing(event: String, payload: JsonObject) = obj(
            "event" to event, "target_user_id" to payload.get("target_user_id"),
            "target_device_id" to payload.get("target_device_id"), "transfer_id" to payload.get("transfer_id"),
        )

        private fun gone() = synchronized(api) {
            device?.let { if (sockets[it.id] === this) sockets.remove(it.id) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            gone()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            gone()
        }
    }
}
