/*
 * Finds devices on the local network over UDP. start takes a Wi-Fi multicast lock and a
 * high-performance lock, binds a multicast socket with broadcast on, and builds a fixed four-byte
 * request aimed at DISCOVERY_ADDRESS and DISCOVERY_PORT. Two timers then run self-rescheduling
 * tasks. The Tx task sends that request. The Rx task blocks on receive, parses each datagram as a
 * Routerboard and hands qualifying ones to the listener. Both tasks check running, so stop clears
 * it, closes the socket to unblock receive, and releases the locks.
 */
package com.garlevan.android.mikrotikhome

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.garlevan.android.mikrotikhome.modules.common.models.Routerboard
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Timer
import java.util.TimerTask

class DiscoverService(val listener: DiscoveryListener) {
    interface DiscoveryListener {
        fun onDiscovered(rb: Routerboard)
    }

    /**
     * Written by start, stop and the Tx task, and read on both timer threads. When a task sees
     * false, it returns without rescheduling, which ends its chain.
     */
    @Volatile private var running = false
    /**
     * The timers are separate because each Timer runs its tasks on one thread, and the Rx task
     * blocks in receive; sharing a timer would hold up sends.
     */
    private val discoveryTimerRx = Timer()
    private val discoveryTimerTx = Timer()
    private var discoveryTimerTaskRx: TimerTask? = null
    private var discoveryTimerTaskTx: TimerTask? = null
    private var mLock: WifiManager.MulticastLock? = null
    private var wLock: WifiManager.WifiLock? = null
    private var outgoing: DatagramPacket? = null

    private var socket: MulticastSocket? = null

    fun requestUpdate() {
        Log.d("UDP", "Discover request")
        // If start has not created a socket, the safe call skips the send and does not evaluate
        // its argument.
        socket?.send(outgoing!!)
    }

    fun stop() {
        discoveryTimerTaskRx?.cancel()
        discoveryTimerTaskTx?.cancel()
        discoveryTimerTaskRx = null
        discoveryTimerTaskTx = null
        Log.d("Discover service", "Stopped")
        running = false
        // Closing the socket makes a receive blocked in the Rx task throw. The task swallows that,
        // and its next run sees running false and returns.
        socket?.close()
        // The isHeld checks make a repeated stop, or a stop after a partial start, skip the
        // release.
        if(mLock?.isHeld == true) mLock?.release()
        if(wLock?.isHeld == true) wLock?.release()
    }

    fun start(context: Context) {
        Log.d("Discover service", "Started")

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        mLock = wifiManager.createMulticastLock("lock")
        // Without this lock the Wi-Fi stack may drop broadcast and multicast packets before they
        // reach the socket.
        mLock!!.acquire()
        wLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MTDP")
        wLock?.acquire()
        try {
            socket = MulticastSocket(5678)
            socket?.setBroadcast(true)
            val buf = byteArrayOf(0,0,0,0)
            outgoing = DatagramPacket(buf, buf.size,
                    InetAddress.getByName(DISCOVERY_ADDRESS), DISCOVERY_PORT)
            outgoing!!.length = buf.size
            // This is set before scheduling so the first run of each task passes its running
            // check.
            running = true
            scheduleRefresh()
            scheduleDiscover()
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        } catch (e: SocketException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Each run builds a new one-shot task rather than a repeating one. The first send comes 200 ms
     * after start, then one every 10000 ms after each attempt: about 0.2 s, 10.2 s, 20.2 s.
     */
    private fun scheduleRefresh(initialDelay: Long = 200) {
        discoveryTimerTaskTx = object : TimerTask() {
            override fun run() {
                if (!running) return
                try {
                    requestUpdate()
                }
                catch (e: Exception) { // socket closed
                    // Clearing running here also ends the Rx chain at its next run. The reschedule
                    // below still queues one more Tx run, which returns at once.
                    running = false
                    socket = null
                }
                scheduleRefresh(10000)
            }
        }
        discoveryTimerTx.schedule(discoveryTimerTaskTx, initialDelay)
    }

    private fun scheduleDiscover(delay: Long = 25) {

        discoveryTimerTaskRx = object : TimerTask() {
            override fun run() {
                if(!running) return
                // Datagrams longer than 160 bytes are cut to the buffer size.
                val buffer = ByteArray(160)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket?.receive(packet)
                    val rb = Routerboard(packet)
                    Log.d("Discover service", "Found something on discovery port (${packet.length})")
                    // Datagrams of four bytes or fewer, the size of the request this service
                    // sends, are never reported.
                    if(rb.isRouterboard() && packet.length > 4)
                        listener.onDiscovered(rb)
                } catch (e: Exception) {
                    // will be alerted when stopped
                }
                // The task reschedules after every receive or failure, so a closed socket costs
                // one extra run before the running check stops it.
                scheduleDiscover(delay)
            }
        }
        discoveryTimerRx.schedule(discoveryTimerTaskRx, delay)
    }

    fun restart(context: Context) {
        if (running) stop()
        start(context)
    }

    companion object {
        internal var DISCOVERY_PORT = 5678
        /**
         * Where the request goes: the broadcast address, unless the "discovery.address" property
         * points it elsewhere (a run on one machine sets 127.0.0.1).
         */
        internal var DISCOVERY_ADDRESS = System.getProperty("discovery.address") ?: "255.255.255.255"
        internal var DISCOVER_REQUEST_TIMEOUT_SHORT = 2500
        internal var DISCOVER_REQUEST_TIMEOUT = 10000
    }
}
