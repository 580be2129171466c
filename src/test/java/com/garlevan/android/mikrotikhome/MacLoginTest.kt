package com.garlevan.android.mikrotikhome

import RouterMac
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.text
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.api.connection.FrameQueue
import com.garlevan.android.mikrotikhome.api.connection.mac.MacConnection
import com.garlevan.android.mikrotikhome.api.connection.mac.MacIOCommand
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

/** Logging in by MAC address over UDP (MacConnection) to the router stand-in's MAC side. */
@RunWith(RobolectricTestRunner::class)
class MacLoginTest {
    private val session = RouterSession().start()
    private val standIn = RouterMac(session.router).start(0).also { MacIOCommand.MTCP_DST_PORT = it.getPort() }
    private var router: ActivityController<RouterActivity>? = null
    private val routerMac = session.router.settings["mac"]!!

    @After
    fun close() {
        // A failed login finishes the activity, so it may already be destroyed; the lifecycle
        // calls are made only on one that is not.
        router?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        standIn.stop()
        session.close()
        MacIOCommand.MTCP_DST_PORT = MacConnection.MTCP_PORT.toInt()
    }

    /** The user types a MAC address as the address on the login screen and connects. */
    private fun logInByMac(mac: String, password: String = "secret"): RouterActivity {
        // The discovery screen is set up and the looper idled. The manual-connect click and a
        // second idle then bring in the login form, which is the last fragment in the manager.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        main.findViewById<TextView>(R.id.connectManuallyBtn).performClick()
        ShadowLooper.idleMainLooper()
        val login = main.supportFragmentManager.fragments.last().requireView()
        login.findViewById<EditText>(R.id.addressEditText).setText(mac)
        login.findViewById<EditText>(R.id.userEditText).setText("admin")
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<Button>(R.id.connectBtn).performClick()
        // Robolectric records the intent MainActivity starts instead of launching it, so
        // RouterActivity is built from that intent. It is kept in router so close() can tear it
        // down.
        router = Robolectric.buildActivity(RouterActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return router!!.get()
    }

    @Test
    fun aMacAddressLogsInAndShowsHome() {
        val act = logInByMac(routerMac)
        assertEquals("admin@$routerMac", text(act, R.id.connectionAddress))
        assertTrue(waitFor(20) { atHome(act) })
        assertTrue(waitFor(10) { text(act, R.id.deviceCountText) == "3 devices connected" })
        assertEquals("hAP ac\u00B2", text(act, R.id.titleText))
    }

    @Test
    fun aWrongPasswordIsRefusedOverMac() {
        val act = logInByMac(routerMac, "wrong")
        assertTrue(waitFor(20) { act.isFinishing })
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aMacNobodyAnswersCannotBeReached() {
        val act = logInByMac("02:00:00:00:88:99")
        assertTrue(waitFor(20) { act.isFinishing })
        assertEquals("Could not connect to 02:00:00:00:88:99", ShadowToast.getTextOfLatestToast())
    }

    // ---- MacIOCommand's rules, against a peer socket that plays the router by hand

    private val phone = byteArrayOf(2, 0, 0, 0, 0x11, 0x22)
    private val peerMac = byteArrayOf(2, 0, 0, 0, 0x33, 0x44)

    /**
     * Plays the router by hand. The socket is bound to loopback, and to is the port of
     * MacIOCommand's socket. A packet is 22 header bytes: a 1, the type, the source MAC, the
     * destination MAC, two fixed shorts and a big-endian int seq at offset 18. The payload
     * follows.
     */
    private class Peer(val socket: DatagramSocket, val to: Int) {
        /** The next packet: type, seq and payload, or null when none comes within the time. */
        fun next(ms: Int = 2000): Triple<Int, Int, ByteArray>? {
            socket.soTimeout = ms
            val p = DatagramPacket(ByteArray(2048), 2048)
            try { socket.receive(p) } catch (e: SocketTimeoutException) { return null }
            val b = ByteBuffer.wrap(p.data, 0, p.length)
            // ByteBuffer reads big-endian by default, which matches putInt in send. The payload is
            // copied out because p.data is the whole 2048-byte buffer.
            return Triple(p.data[1].toInt(), b.getInt(18), p.data.copyOfRange(22, p.length))
        }

        fun send(type: Int, seq: Int, src: ByteArray, dst: ByteArray, payload: ByteArray = ByteArray(0)) {
            val b = ByteBuffer.allocate(22 + payload.size).put(1).put(type.toByte()).put(src).put(dst)
                .putShort(3984).putShort(1).putInt(seq).put(payload).array()
            socket.send(DatagramPacket(b, b.size, InetAddress.getLoopbackAddress(), to))
        }
    }

    /** A running MacIOCommand that has done its SYN with the peer; its queues and the peer. */
    private fun synced(block: (MacIOCommand, FrameQueue, FrameQueue, Peer) -> Unit) {
        val sock = MulticastSocket(0).apply { soTimeout = 50 }
        val peerSocket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        MacIOCommand.MTCP_DST_PORT = peerSocket.localPort
        val inBuf = FrameQueue(24)
        // Every hook passes data through unchanged, so the bytes given to addB are exactly what
        // the peer expects on the wire.
        val outBuf = FrameQueue(24).apply {
            setOnDataAdded(object : FrameQueue.OnDataAdded {
                override fun preProcess(data: ByteArray) = data
                override fun processSingle(data: ByteArray) = false
                override fun processMulti(inBuf: FrameQueue) {}
                override fun postProcess(data: ByteArray) = data
            })
        }
        val io = MacIOCommand(sock, inBuf, outBuf, phone, peerMac)
        val peer = Peer(peerSocket, sock.localPort)
        Thread(io).apply { isDaemon = true }.start()
        try {
            // Handshake order: the peer must first see a SYN, then answers with type 2 at seq 0,
            // and isSync must turn true before block runs.
            io.sendSyn()
            assertEquals(MacConnection.MTCP_TYPE_SYN.toInt(), peer.next()!!.first)
            peer.send(2, 0, peerMac, phone)
            assertTrue(waitFor(2) { io.isSync })
            block(io, inBuf, outBuf, peer)
        } finally {
            // This is in finally so the thread and both sockets are released even when an
            // assertion inside block fails.
            io.stop("")
            sock.close()
            peerSocket.close()
        }
    }

    @Test
    fun sentBytesGoIn1450ByteChunksCountedByByteAndAreResentUntilAcknowledged() {
        // 3000 bytes go out as 1450 + 1450 + 100, with seq 0, 1450 and 2900, the byte offset of
        // each chunk. Each chunk follows only after the ACK for the one before it.
        synced { _, _, outBuf, peer ->
            val data = ByteArray(3000) { it.toByte() }
            outBuf.addB(data)
            val first = peer.next()!!
            assertEquals(1 to 0, first.first to first.second)
            assertArrayEquals(data.copyOfRange(0, 1450), first.third)
            // No ACK: after 500 ms the same packet comes again.
            val again = peer.next()!!
            assertEquals(0, again.second)
            assertArrayEquals(first.third, again.third)
            // An ACK names the next byte expected; the next chunk follows it.
            peer.send(2, 1450, peerMac, phone)
            assertEquals(1450, peer.next()!!.second)
            peer.send(2, 2900, peerMac, phone)
            val last = peer.next()!!
            assertEquals(2900, last.second)
            assertArrayEquals(data.copyOfRange(2900, 3000), last.third)
            peer.send(2, 3000, peerMac, phone)
            // The ACK at 3000 covers all the data, so no resend arrives within 800 ms.
            assertEquals(null, peer.next(800))
        }
    }

    @Test
    fun receivedDataIsTakenOnlyAtTheNextByteAndAcknowledged() {
        // A 5-byte frame at seq 0 is in order, so the type 2 ACK names 0 + 5 = 5 and the frame
        // reaches inBuf whole.
        synced { _, inBuf, _, peer ->
            val frame = byteArrayOf(3, 1, 7, 8, 9)
            peer.send(1, 0, peerMac, phone, frame)
            assertEquals(2 to 5, peer.next()!!.let { it.first to it.second })
            assertArrayEquals(frame, inBuf.pollB(2, java.util.concurrent.TimeUnit.SECONDS))
            // Data at another offset is not taken; the ACK still names byte 5.
            peer.send(1, 100, peerMac, phone, frame)
            assertEquals(5, peer.next()!!.second)
            // Packets addressed to another MAC are not read at all.
            peer.send(1, 5, peerMac, peerMac, frame)
            // The packet sent to another MAC gets no ACK. inBuf stays empty because the first
            // frame was polled and the two later ones were not taken.
            assertEquals(null, peer.next(500))
            assertEquals(0, inBuf.size)
        }
    }
}
