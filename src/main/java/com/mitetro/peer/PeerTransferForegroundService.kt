/*
 * Keeps peer transfers alive as a foreground service while mirroring their progress in
 * notifications. Callers use the companion functions start, progress, stop and startWake. These
 * update a process-wide map of active transfers, take or drop a partial wake lock and a
 * high-performance Wi-Fi lock, and send action intents to the service. onStartCommand then
 * reflects each change in the service's foreground notification, promoting a remaining entry when
 * one ends. A reserved wake entry shows a waiting notification until a 90-second handler timeout
 * removes it, and the locks are released once the map is empty.
 */
package com.mitetro.peer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Servizio in primo piano che mantiene attivi i trasferimenti peer, mostrando
 * una notifica di avanzamento e tenendo acquisiti wake lock e Wi‑Fi lock.
 */
class PeerTransferForegroundService : Service() {
  /**
   * One map entry per transfer. Both writers clamp progress to 0..100, and a waiting entry renders
   * its title alone with no progress bar.
   */
  private data class ActiveTransfer(
    val title: String,
    val progress: Int = 0,
    val waiting: Boolean = false,
  )
  override fun onCreate() {
    super.onCreate()
    /**
     * progress() reads this flag to decide whether the service must be started again before it
     * posts a notification.
     */
    serviceRunning = true
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL_ID, getString(R.string.notification_peer_transfers), NotificationManager.IMPORTANCE_LOW),
    )
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val manager = getSystemService(NotificationManager::class.java)
    when (intent?.action) {
      ACTION_START -> {
        // A START without an id returns without calling startForeground.
        val id = intent.getStringExtra(EXTRA_TRANSFER_ID) ?: return START_NOT_STICKY
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // compute keeps any entry that start() already inserted, so progress recorded before this
        // intent arrives is not reset to zero.
        val transfer = activeTransfers.compute(id) { _, old ->
          old ?: ActiveTransfer(title = title, progress = 0)
        }!!
        startForeground(notificationIdFor(id), notification(transfer))
      }
      ACTION_STOP -> {
        val id = intent.getStringExtra(EXTRA_TRANSFER_ID) ?: return START_NOT_STICKY
        // The notification id is read before its mapping is removed, because calling
        // notificationIdFor afterwards would allocate a new number.
        val notificationId = notificationIdFor(id)
        activeTransfers.remove(id)
        notificationIds.remove(id)
        // ConcurrentHashMap iteration order is not insertion order, so any remaining transfer may
        // be picked here.
        val next = activeTransfers.entries.firstOrNull()
        if (next == null) {
          stopForeground(STOP_FOREGROUND_REMOVE)
          manager.cancel(notificationId)
          stopSelf()
        } else {
          // The next notification is promoted before the old one is cancelled, so the service
          // keeps a foreground notification throughout.
          startForeground(notificationIdFor(next.key), notification(next.value))
          manager.cancel(notificationId)
        }
      }
      ACTION_WAKE -> {
        val transfer = ActiveTransfer(
          title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
          progress = 0,
          waiting = true,
        )
        // A repeated wake overwrites the entry, which refreshes its title.
        activeTransfers[WAKE_ID] = transfer
        startForeground(notificationIdFor(WAKE_ID), notification(transfer))
        // Removing the pending runnable before posting restarts the 90-second window instead of
        // stacking several timeouts.
        mainHandler.removeCallbacks(wakeTimeout)
        mainHandler.postDelayed(wakeTimeout, WAKE_TIMEOUT_MS)
      }
      ACTION_PROGRESS -> {
        val id = intent.getStringExtra(EXTRA_TRANSFER_ID) ?: return START_NOT_STICKY
        // computeIfPresent drops progress for ids that are already stopped, and a missing extra
        // keeps the old percentage.
        val transfer = activeTransfers.computeIfPresent(id) { _, old ->
          old.copy(progress = intent.getIntExtra(EXTRA_PROGRESS, old.progress).coerceIn(0, 100))
        } ?: return START_NOT_STICKY
        manager.notify(notificationIdFor(id), notification(transfer))
      }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    mainHandler.removeCallbacks(wakeTimeout)
    serviceRunning = false
    // The locks are kept while entries remain, so a later start() can reuse them.
    if (activeTransfers.isEmpty()) releaseTransferLocks()
    super.onDestroy()
  }

  private fun notification(item: ActiveTransfer): Notification =
    buildNotification(this, item)

  companion object {
    private const val CHANNEL_ID = "peer_transfers"
    private const val WAKE_LOCK_TAG = "MitetroPeer:transfer"
    private const val WIFI_LOCK_TAG = "MitetroPeer:wifi"
    private const val WAKE_ID = "__wake__"
    private const val WAKE_TIMEOUT_MS = 90_000L
    private const val NOTIFICATION_ID_BASE = 9401
    private const val ACTION_START = "com.mitetro.peer.transfer.START"
    private const val ACTION_PROGRESS = "com.mitetro.peer.transfer.PROGRESS"
    private const val ACTION_STOP = "com.mitetro.peer.transfer.STOP"
    private const val ACTION_WAKE = "com.mitetro.peer.transfer.WAKE"
    private const val EXTRA_TRANSFER_ID = "transfer_id"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_PROGRESS = "progress"

    // This companion state is shared by the calling code and the running service instance, and it
    // lasts for the whole process.
    @Volatile private var serviceRunning = false
    @Volatile private var wakeLock: PowerManager.WakeLock? = null
    @Volatile private var wifiLock: WifiManager.WifiLock? = null
    private val activeTransfers = ConcurrentHashMap<String, ActiveTransfer>()
    private val notificationIds = ConcurrentHashMap<String, Int>()
    private val nextNotificationId = AtomicInteger(NOTIFICATION_ID_BASE)

    // The lock object serialises acquire and release across threads.
    @Synchronized
    private fun acquireTransferLocks(context: Context) {
      val app = context.applicationContext
      if (wakeLock?.isHeld != true) {
        app.getSystemService(PowerManager::class.java)?.let { power ->
          runCatching {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
              // Without reference counting, one release frees the lock however many times it was
              // acquired.
              setReferenceCounted(false)
              acquire()
            }
          }.onFailure { android.util.Log.w("PeerForeground", "wake lock unavailable: ${it.message}") }
        }
      }
      if (wifiLock?.isHeld != true) {
        app.getSystemService(WifiManager::class.java)?.let { wifi ->
          runCatching {
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_TAG).apply {
              setReferenceCounted(false)
              acquire()
            }
          }.onFailure { android.util.Log.w("PeerForeground", "wifi lock unavailable: ${it.message}") }
        }
      }
    }

    @Synchronized
    private fun releaseTransferLocks() {
      wakeLock?.let { lock ->
        wakeLock = null
        runCatching { if (lock.isHeld) lock.release() }
      }
      wifiLock?.let { lock ->
        wifiLock = null
        runCatching { if (lock.isHeld) lock.release() }
      }
    }

    /**
     * Mostra subito una notifica di attesa e acquisisce i lock finché non
     * arriva la trasferta reale o scade il timeout.
     */
    fun startWake(context: Context, title: String) {
      // Placing the entry in the map first means stop() on another transfer will not release the
      // locks while the wake is pending.
      activeTransfers[WAKE_ID] = ActiveTransfer(title = title, progress = 0, waiting = true)
      acquireTransferLocks(context)
      runCatching {
        val intent = Intent(context, PeerTransferForegroundService::class.java).setAction(ACTION_WAKE)
          .putExtra(EXTRA_TITLE, title)
        ContextCompat.startForegroundService(context, intent)
      }.onFailure {
        android.util.Log.w("PeerForeground", "Wake protection service start refused: ${it.message}")
        // If the system refuses the start, the wake entry is rolled back. The locks are dropped
        // only when no other transfer is active.
        activeTransfers.remove(WAKE_ID)
        notificationIds.remove(WAKE_ID)
        if (activeTransfers.isEmpty()) releaseTransferLocks()
      }
    }

    fun start(context: Context, id: String, title: String) {
      // putIfAbsent keeps the stored progress when progress() calls this function to restart the
      // service.
      activeTransfers.putIfAbsent(id, ActiveTransfer(title = title, progress = 0))
      acquireTransferLocks(context)
      runCatching {
        val intent = Intent(context, PeerTransferForegroundService::class.java)
          .setAction(ACTION_START)
          .putExtra(EXTRA_TRANSFER_ID, id)
          .putExtra(EXTRA_TITLE, title)
        ContextCompat.startForegroundService(context, intent)
      }.onFailure {
        android.util.Log.w("PeerForeground", "startForegroundService refused for $id: ${it.message}")
      }
    }

    /**
     * Aggiorna la notifica di progresso di una trasferta attiva; se il servizio
     * non è in esecuzione lo riavvia con i dati in memoria.
     */
    fun progress(context: Context, id: String, percent: Int) {
      val oldTransfer = activeTransfers[id] ?: return
      val lastProgress = oldTransfer.progress
      val value = percent.coerceIn(0, 100)
      // Unchanged values are skipped. For example, 42 followed by 42 posts once, and 150 followed
      // by 100 both clamp to 100, so the second is skipped.
      if (lastProgress == value) return
      val newTransfer = oldTransfer.copy(progress = value)
      activeTransfers[id] = newTransfer
      if (!serviceRunning) {
        start(context, id, newTransfer.title)
      }
      runCatching {
        // The notification is posted directly from the caller's context without going through the
        // service.
        ContextCompat.getSystemService(context, NotificationManager::class.java)
          ?.notify(notificationIdFor(id), buildNotification(context, newTransfer))
      }
    }

    fun stop(context: Context, id: String) {
      // Ids that are unknown or already stopped are ignored.
      if (!activeTransfers.containsKey(id)) return
      val notificationId = notificationIdFor(id)
      activeTransfers.remove(id)
      notificationIds.remove(id)
      ContextCompat.getSystemService(context, NotificationManager::class.java)?.cancel(notificationId)
      // For the last transfer, the locks are released and the service is stopped directly instead
      // of through ACTION_STOP.
      if (activeTransfers.isEmpty()) {
        releaseTransferLocks()
        context.stopService(Intent(context, PeerTransferForegroundService::class.java))
      } else {
        runCatching {
          val intent = Intent(context, PeerTransferForegroundService::class.java)
            .setAction(ACTION_STOP)
            .putExtra(EXTRA_TRANSFER_ID, id)
          ContextCompat.startForegroundService(context, intent)
        }
      }
    }

    // Runs on the main looper after WAKE_TIMEOUT_MS. Starting a real transfer does not remove the
    // wake entry, so this timeout and the startWake rollback are what clear it.
    private fun onWakeTimeout(service: PeerTransferForegroundService) {
      val notificationId = notificationIdFor(WAKE_ID)
      if (activeTransfers.remove(WAKE_ID) != null) {
        service.getSystemService(NotificationManager::class.java).cancel(notificationId)
        notificationIds.remove(WAKE_ID)
      }
      val next = activeTransfers.entries.firstOrNull()
      if (next == null) {
        service.stopForeground(STOP_FOREGROUND_REMOVE)
        releaseTransferLocks()
        service.stopSelf()
      } else {
        // The service stays in the foreground under a surviving transfer's notification.
        service.startForeground(notificationIdFor(next.key), service.notification(next.value))
      }
    }

    // Ids come from incrementAndGet, so the first id maps to 9402. An id keeps its number until it
    // is removed, and reusing a removed id gets a new number.
    private fun notificationIdFor(id: String): Int =
      notificationIds.computeIfAbsent(id) { nextNotificationId.incrementAndGet() }

    private fun buildNotification(context: Context, item: ActiveTransfer): Notification {
      val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_peer_send)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(if (item.waiting) item.title else "${item.title} · ${item.progress}%")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
      // A determinate bar is shown, with text such as "Photo · 42%".
      if (!item.waiting) builder.setProgress(100, item.progress, false)
      return builder.build()
    }
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single Runnable instance lets removeCallbacks match the one that was posted earlier.
   */
  private val wakeTimeout = Runnable { onWakeTimeout(this) }
}
