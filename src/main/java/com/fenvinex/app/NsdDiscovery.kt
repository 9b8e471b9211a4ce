/*
 * Discovers boards advertising the `_fenvinex._tcp` DNS-SD service through Android's NsdManager
 * and reports them to the shared BoardList. Found services are queued and resolved one at a time
 * through enqueue, resolveNext and done, which share the pending queue and the resolving flag
 * under this object's lock. Each resolved IPv4 board is recorded by service name, so that a later
 * lost event can be mapped back to its board id. Call start before any results arrive; stop clears
 * all queued and known state.
 */
package com.fenvinex.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.fenvinex.protocol.BoardAnnouncement
import com.fenvinex.protocol.BoardList
import com.fenvinex.protocol.FoundBoard
import java.net.Inet4Address

/**
 * Finds boards over mDNS / DNS-SD. Boards advertise `_fenvinex._tcp`.
 *
 * Results go straight into the shared [BoardList], keyed by board id.
 * IPv4-only: only boards resolved to an IPv4 address are reported.
 */
class NsdDiscovery(context: Context, private val boards: BoardList, private val onChange: () -> Unit) {

    /**
     * The system service may be null, so every use of it is null-guarded.
     */
    private val nsd = context.getSystemService(NsdManager::class.java)
    private var discovery: NsdManager.DiscoveryListener? = null

    // Services are resolved one at a time; queue the rest.
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * Set while one resolve is in flight, so a second resolveService call never overlaps it.
     */
    private var resolving = false
    /**
     * Lost events carry only the service name, so this maps each name to the board id used in
     * BoardList.
     */
    private val idByName = HashMap<String, String>()

    @Synchronized
    fun start() {
        if (discovery != null || nsd == null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "mDNS discovery failed to start: $errorCode")
                // Clearing the listener lets a later start() try again.
                synchronized(this@NsdDiscovery) { discovery = null }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(info: NsdServiceInfo) = enqueue(info)

            override fun onServiceLost(info: NsdServiceInfo) {
                // Only names that resolved to an IPv4 address are present, so lost events for
                // other services are ignored.
                val id = synchronized(this@NsdDiscovery) { idByName.remove(info.serviceName) }
                if (id != null) {
                    boards.onMdnsLost(id)
                    onChange()
                }
            }
        }
        try {
            nsd.discoverServices("_fenvinex._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
            // Assigned only after discoverServices returns without throwing, so a failed call
            // leaves start() retryable.
            discovery = listener
        } catch (e: Exception) { // discovery unavailable on this device/network
            Log.w(TAG, "mDNS discovery not available", e)
        }
    }

    @Synchronized
    fun stop() {
        val d = discovery
        // Any exception from stopping is ignored, and the state below is still reset.
        if (d != null) runCatching { nsd?.stopServiceDiscovery(d) }
        discovery = null
        pending.clear()
        resolving = false
        idByName.clear()
    }

    @Synchronized
    private fun enqueue(info: NsdServiceInfo) {
        pending.addLast(info)
        resolveNext()
    }

    @Synchronized
    private fun resolveNext() {
        // A queued service waits until done() clears this flag after the current resolve.
        if (resolving) return
        val info = pending.removeFirstOrNull() ?: return
        resolving = true
        try {
            nsd?.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    done()
                }

                override fun onServiceResolved(info: NsdServiceInfo) {
                    handleResolved(info)
                    done()
                }
            })
        } catch (e: Exception) { // resolve could not be started
            // Clearing the flag lets the next enqueue start a new resolve.
            resolving = false
        }
    }

    @Synchronized
    private fun done() {
        resolving = false
        resolveNext()
    }

    private fun handleResolved(info: NsdServiceInfo) {
        val address = (info.host as? Inet4Address)?.hostAddress ?: return
        // The TXT `id` attribute wins, and the service name is the fallback.
        val id = info.attributes["id"]?.toString(Charsets.UTF_8) ?: info.serviceName
        // Only the exact value "1" counts as a PIN; a missing or other value gives false.
        val hasPin = info.attributes["pin"]?.toString(Charsets.UTF_8) == "1"
        val ann = BoardAnnouncement(id = id, name = info.serviceName, port = info.port, pin = hasPin)
        boards.onMdnsFound(FoundBoard(ann, address))
        synchronized(this) { idByName[info.serviceName] = id }
        Log.i(TAG, "mDNS found board ${info.serviceName} at $address:${info.port}")
        onChange()
    }

    private companion object {
        const val TAG = "FenviNexNsd"
    }
}
