/*
 * Reads optional typed fields from a Gson object, returning null when the key is absent or holds
 * JSON null rather than throwing.
 */
package com.mitetro.peer

import com.google.gson.JsonObject

internal fun JsonObject.str(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString

internal fun JsonObject.lng(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asLong

internal fun JsonObject.int32(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asInt

internal fun JsonObject.bool(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asBoolean
