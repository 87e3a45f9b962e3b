package com.mitetro.peer

import com.google.gson.JsonObject

/**
 * Returns null for absent or JSON-null keys. asString throws for nested objects.
 */
private fun JsonObject.str(key: String): String? {
    val element = get(key)
    return if (element == null || element.isJsonNull) null else element.asString
}
