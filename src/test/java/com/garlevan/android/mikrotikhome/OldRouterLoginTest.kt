package com.garlevan.android.mikrotikhome

import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.text
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaUserman
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest

/**
 * Logging in to an older router stand-in: it ignores the new key exchange, so the app falls back
 * to the old handshake and the challenge login, or to plain frames when neither handshake answers.
 */
@RunWith(RobolectricTestRunner::class)
class OldRouterLoginTest {
    private var session: RouterSession? = null

    @After
    fun close() {
        session?.close()
    }

    /** The stand-in as a router that knows only the old handshake ("old") or none ("plain"). */
    private fun olderRouter(login: String) =
        RouterSession().also { it.router.settings["login"] = login; session = it }.start()

    @Test
    fun anOlderRouterLogsInThroughTheOldHandshake() {
        val act = olderRouter("old").logIn()
        assertTrue(waitFor(30) { atHome(act) })
        assertTrue(waitFor(10) { text(act, R.id.deviceCountText) == "3 devices connected" })
        assertEquals("hAP ac\u00B2", text(act, R.id.titleText))
    }

    @Test
    fun anOlderRouterRefusesAWrongPassword() {
        val act = olderRouter("old").logIn("wrong")
        assertTrue(waitFor(30) { act.isFinishing })
        assertEquals("wrong username or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aNewRouterStillRefusesAWrongPasswordAtOnceAfterAnOlderRouter() {
        val session = olderRouter("old")
        val old = session.logIn("wrong")
        assertTrue(waitFor(30) { old.isFinishing })
        session.router.settings["login"] = "new"
        val act = session.logIn("wrong")
        assertTrue(waitFor(10) { act.isFinishing })
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRouterWithoutHandshakeLogsInWithPlainFrames() {
        val act = olderRouter("plain").logIn()
        assertTrue(waitFor(45) { atHome(act) })
        assertTrue(waitFor(10) { text(act, R.id.deviceCountText) == "3 devices connected" })
    }

    @Test
    fun aPlainFrameOfOneFullChunkIsStrippedWhole() {
        // 257 bytes: the [255][1] head, then the 2-byte length and 253 message bytes.
        val m2 = ByteArray(253) { it.toByte() }
        val frame = Message.prepareMessage(m2, false, Message.PROTO_MSG)
        assertEquals(257, frame.size)
        assertArrayEquals(byteArrayOf(0, 253.toByte()) + m2, Message.stripData(frame, 0, false))
    }

    @Test
    fun theChallengeResponseIsZeroAndTheMd5OfZeroPasswordAndChallenge() {
        // Challenge bytes above 0x7F count as themselves, one char per byte.
        val challenge = byteArrayOf(0x01, 0x7F, 0x80.toByte(), 0xFF.toByte(), 0x00, 0x41)
        val m = Message.login_message(challenge, "admin", "secret")
        val md5 = MessageDigest.getInstance("MD5").digest(byteArrayOf(0) + "secret".toByteArray() + challenge)
        assertArrayEquals(byteArrayOf(0) + md5, m.get(NovaUserman.USER_RESPONSE, ByteArray(0)))
        assertArrayEquals(challenge, m.get(NovaUserman.USER_CHALLENGE, ByteArray(0)))
        assertEquals("admin", m.get(NovaUserman.USER_NAME, ""))
        assertEquals(1, m.getCmd())
    }
}
