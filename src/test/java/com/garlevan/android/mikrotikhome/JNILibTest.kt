/*
 * Each test opens a native proxy handle, runs the key exchange against RouterCrypto, and then
 * checks the proxy's state and the frames it sends or accepts.
 */
package com.garlevan.android.mikrotikhome

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import RouterCrypto

/** The native library's key exchange and data frames against the router stand-in's side. */
class JNILibTest {
    private val router = RouterCrypto(mapOf("admin" to "secret"))

    private fun login(password: String): Long {
        val h = JNILib.createProxy()
        // These three steps must run in this order on one handle: the client's first frame, the
        // router's answer to it, and the proof that processFrame builds from that answer.
        val proof = JNILib.processFrame(router.answer(JNILib.startKeyExchange("admin", password, h)), h)
        // A wrong password still gives a proof frame, which the router refuses.
        assertEquals(JNILib.proxyStateGood(h), router.checkProof(proof))
        return h
    }

    /**
     * A 602-byte payload; toByte wraps the indexes past 127, so the body cycles through every byte
     * value.
     */
    private val message = "M2".toByteArray() + ByteArray(600) { it.toByte() }

    @Test
    fun exchangeReachesState3AndLongMessagesRoundTrip() {
        val h = login("secret")
        assertTrue(JNILib.proxyStateGood(h))
        assertEquals(-1, JNILib.getRelayID(h))
        val out = JNILib.handle(message, h)
        assertEquals(0xFF, out[0].toInt() and 0xFF)
        assertArrayEquals(message, router.unwrap(out))
        assertArrayEquals(message, JNILib.processFrame(router.wrap(message), h))
        assertArrayEquals(message.copyOf(10), JNILib.processFrame(router.wrap(message.copyOf(10)), h))
    }

    @Test
    fun wrongPasswordEndsInState4() {
        assertTrue(JNILib.proxyStateBad(login("wrong")))
    }

    @Test
    fun tamperedFrameGivesEmptyArray() {
        val h = login("secret")
        val frame = router.wrap(message)
        // Flipping one bit deep inside the frame must make processFrame refuse the frame and
        // return an empty array, never altered data.
        frame[300] = (frame[300].toInt() xor 1).toByte()
        assertEquals(0, JNILib.processFrame(frame, h).size)
    }
}
