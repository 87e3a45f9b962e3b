/*
 * Keeps the whole list of roots as one Gson JSON string under a single key in private shared
 * preferences. Every change reads the list, alters it and writes all of it back.
 */
package com.mitetro.peer

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

class PersonalCloudRootStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("personal_cloud_roots", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getAll(): List<PersonalCloudRoot> {
        val json = prefs.getString("roots", null) ?: return emptyList()
        val type = object : TypeToken<List<PersonalCloudRoot>>() {}.type
        // Any decoding error gives an empty list instead of an exception.
        return try { gson.fromJson<List<PersonalCloudRoot>>(json, type) } catch (_: Throwable) { emptyList() }
    }

    fun save(roots: List<PersonalCloudRoot>) {
        // apply() writes to disk later, but the in-memory preferences change at once, so a getAll
        // right after sees the new list.
        prefs.edit().putString("roots", gson.toJson(roots)).apply()
    }

    fun setAllowedDevices(rootId: String, allowed: Set<String>?) {
        // An unknown rootId leaves every entry as it was, yet the list is still written back.
        val updated = getAll().map { if (it.rootId == rootId) it.copy(allowedDeviceIds = allowed) else it }
        save(updated)
    }

    /**
     * Gives 32 hex characters: a random UUID string with its four hyphens removed.
     */
    fun newRootId(): String = UUID.randomUUID().toString().replace("-", "")
}
