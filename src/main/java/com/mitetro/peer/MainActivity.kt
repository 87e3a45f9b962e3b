package com.mitetro.peer

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The home screen. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PeerSessionStore(this).accessToken().isBlank()) {
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
            return
        }
    }
}
