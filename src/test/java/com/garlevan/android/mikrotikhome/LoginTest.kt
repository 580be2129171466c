package com.garlevan.android.mikrotikhome

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.text
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.api.message.Message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.ConcurrentHashMap

/** Logging in from the start screen to the router stand-in, as a user does it. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val session = RouterSession().start()

    @After
    fun close() = session.close()

    @Test
    fun logInShowsTheConnectingScreenThenHome() {
        val act = session.logIn()
        assertEquals("admin@127.0.0.1:${session.router.getPort()}", text(act, R.id.connectionAddress))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.connectingLayout).visibility)
        assertTrue(waitFor(15) { atHome(act) })
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val act = session.logIn("wrong")
        assertTrue(waitFor(15) { act.isFinishing })
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rememberMePrefillsTheNextStart() {
        val act = session.logIn(remember = true)
        assertTrue(waitFor(15) { atHome(act) })
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("127.0.0.1:${session.router.getPort()}", next.findViewById<TextView>(R.id.addressText).text.toString())
        assertEquals("secret", next.findViewById<EditText>(R.id.passwordEditText).text.toString())
        assertEquals(text(act, R.id.connectionName), next.findViewById<TextView>(R.id.identityText).text.toString())
    }

    @Test
    fun backOnHomeAsksThenDisconnects() {
        val act = session.logIn()
        assertTrue(waitFor(15) { atHome(act) })
        act.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(act.getString(R.string.disconnect_confirm),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(act.isFinishing)
    }

    @Test
    fun aSilentRouterTimesOut() {
        val act = session.logIn()
        // The rates of the internet interface show once its poller runs; that poller notices silence.
        assertTrue(waitFor(15) { text(act, R.id.downloadRate).isNotEmpty() })
        session.router.setSilent(true)
        assertTrue(waitFor(15) { act.isFinishing })
        assertEquals(act.getString(R.string.connection_timeod_out), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun requestsBuiltOnTwoThreadsAtOnceNeverShareAnId() {
        val ids = ConcurrentHashMap.newKeySet<Int>()
        val threads = List(2) { Thread { repeat(200_000) { ids.add(Message().apply { setReplyExp() }.requsetId) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(400_000, ids.size)
    }
}
