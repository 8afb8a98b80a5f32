/*
 * Finds stations on the local network by running DNS-SD service discovery and a repeated UDP
 * broadcast probe at the same time for one fixed window. Both paths write into one shared map
 * keyed by station URL, so a station seen by both appears once. scan takes a Wi-Fi multicast lock
 * first, then starts NSD and launches the UDP probe on the IO dispatcher. It waits out the timeout
 * and stops everything in a finally block before returning the collected hosts.
 */
package com.zenvovan.fm.listener

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LanScanner(private val ctx: Context) {

    /** Scan NSD + UDP broadcast in parallel. Returns all unique stations found. */
    suspend fun scan(timeoutMs: Long = 3500): List<FoundHost> = coroutineScope {
        // Concurrent because NSD resolve callbacks and the IO-thread probe both write here; a
        // later find for the same URL replaces the earlier entry.
        val found = ConcurrentHashMap<String, FoundHost>()
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Multicast lock held for the duration of the scan
        val lock = runCatching {
            // With reference counting off, the single release in the finally block frees the lock;
            // if creating or acquiring it fails, the lock is null and the scan goes on without it.
            wm?.createMulticastLock("arz-discovery")?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()

        val nsd = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager
        var nsdListener: NsdManager.DiscoveryListener? = null
        if (nsd != null) nsdListener = startNsd(nsd, found)

        val udpJob = launch(Dispatchers.IO) { udpProbe(wm, found, timeoutMs) }
        // The scan always lasts the full timeoutMs, even when stations answer early.
        // A cancelled scan still stops discovery and frees the lock.
        try {
            delay(timeoutMs)
        } finally {
            udpJob.cancel()
            if (nsd != null && nsdListener != null) runCatching { nsd.stopServiceDiscovery(nsdListener) }
            runCatching { lock?.release() }
        }
        // An empty list when nothing answered within the window.
        found.values.sortedBy { it.name }
    }

    /**
     * Null when discoverServices throws, which makes scan skip stopServiceDiscovery.
     */
    private fun startNsd(nsd: NsdManager, found: MutableMap<String, FoundHost>): NsdManager.DiscoveryListener? = runCatching {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                runCatching {
                    nsd.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            // Only an IPv4 host yields an address; otherwise null is passed on to
                            // Discovery.fromNsd.
                            val ip = (serviceInfo.host as? Inet4Address)?.hostAddress
                            // A TXT "name" attribute takes priority over the advertised service
                            // name.
                            val name = serviceInfo.attributes["name"]?.let { String(it) } ?: serviceInfo.serviceName
                            Discovery.fromNsd(name, ip, serviceInfo.port)?.let { found[it.url] = it }
                        }
                    })
                }
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        nsd.discoverServices("_alrozofm._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        listener
    }.getOrNull()

    private fun broadcastAddrs(wm: WifiManager?): List<InetAddress> {
        // The limited broadcast address is always sent to, even when the subnet broadcast cannot
        // be worked out.
        val out = mutableListOf<InetAddress>(InetAddress.getByName("255.255.255.255"))
        runCatching {
            val dh = wm!!.dhcpInfo
            val bcast = (dh.ipAddress and dh.netmask) or dh.netmask.inv()
            if (dh.ipAddress != 0) {
                // Takes the lowest byte as the first octet, following the byte order of the packed
                // DHCP integers.
                val quads = ByteArray(4) { k -> ((bcast shr (k * 8)) and 0xFF).toByte() }
                out.add(InetAddress.getByAddress(quads))
            }
        }
        return out
    }

    /**
     * Any socket failure ends the probe quietly, keeping whatever replies were already stored.
     */
    private fun udpProbe(wm: WifiManager?, found: MutableMap<String, FoundHost>, timeoutMs: Long) = runCatching {
        DatagramSocket().use { sock ->
            sock.broadcast = true
            // The short receive timeout lets the loop recheck the deadline and the resend time
            // when no replies come.
            sock.soTimeout = 400
            val probe = "ARZFM_DISCOVER_V1".toByteArray()
            val end = System.currentTimeMillis() + timeoutMs
            var nextSend = 0L
            while (System.currentTimeMillis() < end) {
                // nextSend starts at 0, so the first probe goes at once, then roughly every second.
                if (System.currentTimeMillis() >= nextSend) {
                    for (addr in broadcastAddrs(wm)) {
                        runCatching { sock.send(DatagramPacket(probe, probe.size, addr, Discovery.UDP_PORT)) }
                    }
                    nextSend = System.currentTimeMillis() + 1000
                }
                // Replies longer than 512 bytes are cut off at the buffer size before parsing.
                val buf = ByteArray(512)
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    sock.receive(pkt)
                    val ip = pkt.address.hostAddress ?: continue
                    Discovery.parseReply(ip, String(pkt.data, 0, pkt.length))?.let { found[it.url] = it }
                } catch (_: SocketTimeoutException) { /* keep looping */ }
            }
        }
    }
}
