/*
 * Turns shares from other apps into a hand-off to MainActivity through the "peer_share"
 * SharedPreferences file, followed by a launch intent with a flag extra. Non-blank text is stored
 * under shared_text with open_shared_text, and stream URIs are stored as a JSON array of strings
 * under shared_uris_json with open_shared_file. Both onCreate and onNewIntent route through
 * handleShare, and every path ends in finish().
 */
package com.mitetro.peer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson

/**
 * Trampoline activity that receives ACTION_SEND / ACTION_SEND_MULTIPLE intents
 * from other apps and forwards the shared content to MainActivity.
 * Handles shared text and file streams.
 */
class ShareReceiverActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleShare(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    private fun handleShare(intent: Intent?) {
        if (intent == null) { finish(); return }
        val action = intent.action
        // Unrelated actions close the activity without a toast.
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
            finish(); return
        }

        val type = intent.type
        val uris = mutableListOf<Uri>()

        when (action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                // Only streams are read for multiple shares, so any text extra is ignored, and a
                // null list leads to the error toast.
                val list = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                list?.let { uris.addAll(it) }
            }
            else -> {
                // When both extras are present, the stream takes precedence over the text.
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    @Suppress("DEPRECATION")
                    val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    if (stream != null) uris.add(stream)
                } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
                    // Blank text falls through with no URIs, so the user sees the share error
                    // toast.
                    if (text.isNotBlank()) {
                        // Store text as a pseudo-share
                        val prefs = getSharedPreferences("peer_share", MODE_PRIVATE)
                        // apply() updates the in-memory preferences immediately, so MainActivity
                        // in the same process can read the value right away.
                        prefs.edit().putString("shared_text", text).apply()
                        val main = Intent(this, MainActivity::class.java)
                        main.putExtra("open_shared_text", true)
                        // Together these flags reuse an existing MainActivity instance at the top
                        // and deliver this intent to it rather than stacking a new one.
                        main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(main)
                        finish()
                        return
                    }
                }
            }
        }

        // Removes repeated URIs while keeping first-seen order.
        val sharedUris = uris.distinct()

        if (sharedUris.isEmpty()) {
            Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Try to persist read permissions; failures are ignored
        for (uri in sharedUris) {
            try {
                // This throws a SecurityException when the providing app did not grant a
                // persistable permission, which is the case the catch absorbs.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Throwable) { }
        }

        val prefs = getSharedPreferences("peer_share", MODE_PRIVATE)
        // Overwrites any earlier list, so only the latest share is kept for MainActivity.
        prefs.edit()
            .putString("shared_uris_json", Gson().toJson(sharedUris.map { it.toString() }))
            .apply()

        val main = Intent(this, MainActivity::class.java)
        main.putExtra("open_shared_file", true)
        main.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(main)
        finish()
    }
}
