package com.mitetro.peer

import com.google.gson.JsonObject

/** One signaling message on the relay socket: `{"event": "...", "payload": {...}}`. */
data class PeerEnvelope(val event: String, val payload: JsonObject)
