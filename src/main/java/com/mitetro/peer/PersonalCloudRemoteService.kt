package com.mitetro.peer

import com.google.gson.JsonObject

/** Returns the string value of [key], or null when it is absent or JSON null. */
private fun JsonObject.str(key: String): String? =
    get(key)?.takeUnless { it.isJsonNull }?.asString

private fun CloudEntry.toWire(): CloudEntryWire =
    CloudEntryWire(name, relativePath, isDirectory, size, modifiedAt)
