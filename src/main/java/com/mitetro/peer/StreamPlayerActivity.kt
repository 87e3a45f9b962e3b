/*
 * Plays a file from a peer device, named by the launching intent's user id, device id, root id and
 * path, and closes at once if any of them is missing. Media bytes come from RemoteStreamDataSource
 * over the shared PeerStreamingConnection and pass through a progressive source into one
 * ExoPlayer. The status text reports buffering and failures. A fullscreen toggle, shown only for
 * video extensions, hides the toolbar, status and system bars, and is undone by back or when the
 * screen stops.
 */
package com.mitetro.peer

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.google.android.material.appbar.MaterialToolbar
import java.io.IOException

class StreamPlayerActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_TARGET_USER_ID = "target_user_id"
        const val EXTRA_TARGET_DEVICE_ID = "target_device_id"
        const val EXTRA_ROOT_ID = "root_id"
        const val EXTRA_PATH = "path"
    }
    private var player: ExoPlayer? = null
    private var isFullscreen = false
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        val targetUserId = intent.getLongExtra(EXTRA_TARGET_USER_ID, -1L); val targetDeviceId = intent.getStringExtra(EXTRA_TARGET_DEVICE_ID) ?: ""
        val rootId = intent.getStringExtra(EXTRA_ROOT_ID) ?: ""; val path = intent.getStringExtra(EXTRA_PATH) ?: ""
        // The default of -1 for a missing user id fails this check, and finishing before
        // setContentView means no views or player are ever created.
        if (targetUserId <= 0 || targetDeviceId.isBlank() || rootId.isBlank() || path.isBlank()) { finish(); return }
        setContentView(R.layout.activity_stream_player)
        findViewById<MaterialToolbar>(R.id.streamTopAppBar).setNavigationOnClickListener { finish() }
        val status = findViewById<TextView>(R.id.streamStatus); val playerView = findViewById<PlayerView>(R.id.streamPlayerView); val fullscreenButton = findViewById<ImageButton>(R.id.streamFullscreenButton)
        // For example "clips/a.MP4" gives "mp4" and shows the button, while "notes" has no dot,
        // gives "" and hides it.
        val extension = path.substringAfterLast('.', "").lowercase(); val videoExtensions = setOf("mp4", "mkv", "webm", "mov", "avi"); fullscreenButton.isVisible = extension in videoExtensions
        fullscreenButton.setOnClickListener { setFullscreen(!isFullscreen, fullscreenButton) }
        // Back first leaves fullscreen, so only a second press closes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { if (isFullscreen) setFullscreen(false, fullscreenButton) else finish() } })
        val connection = PeerStreamingConnection.getInstance(applicationContext)
        // ExoPlayer calls this factory each time it needs a reader, and every reader gets the same
        // connection and target.
        val factory = DataSource.Factory { RemoteStreamDataSource(connection, targetUserId, targetDeviceId, rootId, path) }
        // The player starts after 10 s of media is buffered, resumes after 5 s following a stall,
        // keeps at least 15 s and stops loading at 60 s.
        val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(15_000, 60_000, 10_000, 5_000).build()
        val newPlayer = ExoPlayer.Builder(this).setLoadControl(loadControl).build()
        playerView.player = newPlayer
        // Only buffering and ended show text, and ready or idle clear it.
        newPlayer.addListener(object : Player.Listener { override fun onPlaybackStateChanged(playbackState: Int) { status.text = when (playbackState) { Player.STATE_BUFFERING -> getString(R.string.stream_player_buffering); Player.STATE_READY -> ""; Player.STATE_ENDED -> getString(R.string.stream_player_title); else -> "" } }
            override fun onPlayerError(error: PlaybackException) {
                // Walks the whole cause chain, so an IOException wrapped at any depth counts as a
                // network failure.
                val networkFailure = generateSequence<Throwable>(error) { it.cause }.any { it is IOException }
                status.text = if (networkFailure) getString(R.string.stream_player_unavailable) else getString(R.string.stream_player_failed, error.message ?: getString(R.string.error_network_generic))
                // Nulling the player stops onDestroy from releasing it a second time.
                player?.release(); player = null
            } })
        val source = ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri("sizialpeer://stream/$rootId/$path"))
        // The field is set only after prepare, so lifecycle calls before this point see null and
        // do nothing.
        newPlayer.setMediaSource(source); newPlayer.prepare(); newPlayer.playWhenReady = true; player = newPlayer
    }
    // Playback pauses on every stop, with the system bars restored, and plays again on start; the
    // player is released with the screen.
    override fun onStart() { super.onStart(); player?.play() }
    override fun onStop() { super.onStop(); if (isFullscreen) setFullscreen(false, findViewById(R.id.streamFullscreenButton)); player?.pause() }
    override fun onDestroy() { super.onDestroy(); player?.release(); player = null }

    /**
     * Turning decor fitting off lets the video draw under the hidden bars, and swipe behavior
     * brings them back only briefly.
     */
    private fun setFullscreen(enabled: Boolean, button: ImageButton) { isFullscreen = enabled
        val toolbar = findViewById<View>(R.id.streamTopAppBar); val status = findViewById<View>(R.id.streamStatus)
        toolbar.isVisible = !enabled; status.isVisible = !enabled
        button.setImageResource(if (enabled) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen)
        button.contentDescription = getString(if (enabled) R.string.stream_player_exit_fullscreen else R.string.stream_player_fullscreen)
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
        WindowCompat.getInsetsController(window, window.decorView).apply { systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; if (enabled) hide(WindowInsetsCompat.Type.systemBars()) else show(WindowInsetsCompat.Type.systemBars()) } }
}
