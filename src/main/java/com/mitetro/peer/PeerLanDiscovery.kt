/*
 * Advertises this device on the LAN over DNS-SD and browses for other devices advertising the same
 * service type, reporting each remote installation id to a Listener. Advertising binds a
 * ServerSocket to a free port and publishes that port with the full id as a TXT attribute. Found
 * services are queued under resolveLock and resolved strictly one at a time. resolveNext takes the
 * head of the queue, and every resolve callback clears the resolving flag and calls resolveNext
 * again. resolvedDeviceIds maps service names to ids, so duplicates are skipped and lost services
 * can be reported by id.
 */
package com.mitetro.peer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets

/**
 * Directe LAN-discovery via mDNS / NSD. Adverteert dit apparaat en zoekt andere
 * peer-apparaten in hetzelfde netwerk.
 */
class PeerLanDiscovery(context: Context) {
    interface Listener {
        fun onDeviceFound(installationId: String)
        fun onDeviceLost(installationId: String)
    }

    /**
     * Null when the system service is not an NsdManager, in which case every start method returns
     * without doing anything.
     */
    private val nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    private var advertisingSocket: ServerSocket? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Maps an NSD service name to the installation id read from its attribute. It is filled only
     * by a successful resolve and emptied by onServiceLost and stopDiscovery.
     */
    private val resolvedDeviceIds = ConcurrentHashMap<String, String>()
    /** Serialiseert [NsdManager.resolveService]: er loopt hooguit één resolve tegelijk. */
    private val resolveLock = Any()
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * Guarded by resolveLock and true while one resolveService call is in flight.
     */
    private var resolving = false

    /**
     * Read inside NSD callbacks without the lock, so writes from stopDiscovery must be visible
     * there.
     */
    @Volatile
    private var discovering = false

    fun startAdvertising(installationId: String) {
        val nsd = nsdManager ?: return
        // A non-null listener means a registration is pending or active. onRegistrationFailed and
        // stopAdvertising reset it so a later call can retry.
        if (registrationListener != null) return
        // Port 0 makes the OS pick a free port, and the open socket backs the advertised port. If
        // binding fails, advertising silently does not start.
        val socket = runCatching { ServerSocket(0) }.getOrNull() ?: return
        advertisingSocket = socket
        val serviceInfo = NsdServiceInfo().apply {
            // An id of "abcdef0123456789" gives "mitetro-peer-abcdef012345", so the full id
            // travels only in the attribute.
            serviceName = "mitetro-peer-" + installationId.take(12)
            serviceType = SERVICE_TYPE
            port = socket.localPort
            setAttribute(ATTR_DEVICE_ID, installationId)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                registrationListener = null
            }

            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
        }
        // Assigned before registering so that stopAdvertising in onFailure can unregister it and
        // close the socket.
        registrationListener = listener
        runCatching {
            nsd.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        }.onFailure {
            stopAdvertising()
        }
    }

    fun stopAdvertising() {
        registrationListener?.let { listener ->
            runCatching { nsdManager?.unregisterService(listener) }
        }
        registrationListener = null
        advertisingSocket?.let { runCatching { it.close() } }
        advertisingSocket = null
    }

    fun startDiscovery(listener: Listener) {
        val nsd = nsdManager ?: return
        if (discoveryListener != null) return
        discovering = true
        val discovery = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceFound(service: NsdServiceInfo) {
                // Ignores callbacks that arrive after stopDiscovery has cleared discovering.
                if (!discovering || service.serviceType != SERVICE_TYPE) return
                synchronized(resolveLock) {
                    // The check and the enqueue share one lock, so two found events for the same
                    // name cannot both queue it.
                    if (resolvedDeviceIds.containsKey(service.serviceName)) return
                    if (resolveQueue.any { it.serviceName == service.serviceName }) return
                    resolveQueue.addLast(service)
                }
                // Called outside the lock, and it returns at once if another resolve is already
                // running.
                resolveNext(listener)
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                // Only resolved services produce onDeviceLost. A lost service that was never
                // resolved is reported nowhere.
                val deviceId = resolvedDeviceIds.remove(service.serviceName) ?: return
                listener.onDeviceLost(deviceId)
            }

            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                discoveryListener = null
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        discoveryListener = discovery
        runCatching {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
        }.onFailure {
            discoveryListener = null
            discovering = false
        }
    }

    private fun resolveNext(listener: Listener) {
        val nsd = nsdManager ?: return
        val info = synchronized(resolveLock) {
            // Returning here leaves resolveNext entirely, so nothing is dequeued while a resolve
            // is running or discovery is stopped.
            if (!discovering || resolving) return
            resolveQueue.removeFirstOrNull()?.also { resolving = true }
        } ?: return
        @Suppress("DEPRECATION")
        runCatching {
            nsd.resolveService(
                info,
                object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        synchronized(resolveLock) { resolving = false }
                        // The failed service is dropped rather than retried, and the next queued
                        // one is resolved.
                        resolveNext(listener)
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        // A service without the attribute is not recorded, so it is resolved again
                        // if it is found again.
                        val remoteId = serviceInfo.attributes[ATTR_DEVICE_ID]?.let { String(it, Charsets.UTF_8) }
                        // discovering is checked again because stopDiscovery may have run during
                        // the resolve.
                        if (remoteId != null && discovering) {
                            resolvedDeviceIds[serviceInfo.serviceName] = remoteId
                            listener.onDeviceFound(remoteId)
                        }
                        synchronized(resolveLock) { resolving = false }
                        resolveNext(listener)
                    }
                },
            )
        }.onFailure {
            // No callback follows a thrown call, so the queue only advances on the next
            // onServiceFound.
            synchronized(resolveLock) { resolving = false }
        }
    }

    fun stopDiscovery() {
        // Cleared before taking the lock so that callbacks already running stop queueing and
        // reporting.
        discovering = false
        synchronized(resolveLock) {
            resolveQueue.clear()
            resolving = false
        }
        discoveryListener?.let { runCatching { nsdManager?.stopServiceDiscovery(it) } }
        discoveryListener = null
        // The cleared ids get no onDeviceLost call.
        resolvedDeviceIds.clear()
    }

    private companion object {
        const val SERVICE_TYPE = "_sizialpeer._tcp."
        const val ATTR_DEVICE_ID = "device_id"
    }
}
