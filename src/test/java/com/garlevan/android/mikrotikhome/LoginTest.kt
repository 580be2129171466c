package com.garlevan.android.mikrotikhome

import RouterStub
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlevan.android.mikrotikhome.modules.home.fragments.HomeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Logging in from the start screen to the router stand-in, as a user does it. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var router: RouterStub
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun startRouter() {
        router = RouterStub(0, "stubs/router/router.txt")
        router.start()
    }

    @After
    fun stopRouter() {
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        router.stop()
    }

    /** Types the address and password on the login screen, taps Connect, starts what it asks. */
    private fun logIn(password: String, remember: Boolean = false): ActivityController<RouterActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        main.findViewById<TextView>(R.id.connectManuallyBtn).performClick()
        ShadowLooper.idleMainLooper()
        val login = main.supportFragmentManager.fragments.last().requireView()
        login.findViewById<EditText>(R.id.addressEditText).setText("127.0.0.1:${router.getPort()}")
        login.findViewById<EditText>(R.id.userEditText).setText("admin")
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<Switch>(R.id.rememberSwitch).isChecked = remember
        login.findViewById<Button>(R.id.connectBtn).performClick()
        val intent: Intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(RouterActivity::class.java, intent).setup().also { started.add(it) }
    }

    private fun waitFor(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun home(act: RouterActivity) =
        act.findViewById<View>(R.id.connectingLayout).visibility == View.GONE &&
            act.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE &&
            act.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment

    @Test
    fun logInShowsTheConnectingScreenThenHome() {
        val act = logIn("secret").get()
        assertEquals("admin@127.0.0.1:${router.getPort()}", act.findViewById<TextView>(R.id.connectionAddress).text.toString())
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.connectingLayout).visibility)
        assertTrue(waitFor(15) { home(act) })
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val act = logIn("wrong").get()
        assertTrue(waitFor(15) { act.isFinishing })
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rememberMePrefillsTheNextStart() {
        val act = logIn("secret", remember = true).get()
        assertTrue(waitFor(15) { home(act) })
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("127.0.0.1:${router.getPort()}", next.findViewById<TextView>(R.id.addressText).text.toString())
        assertEquals("secret", next.findViewById<EditText>(R.id.passwordEditText).text.toString())
        assertEquals(act.findViewById<TextView>(R.id.connectionName).text.toString(),
            next.findViewById<TextView>(R.id.identityText).text.toString())
    }

    @Test
    fun backOnHomeAsksThenDisconnects() {
        val act = logIn("secret").get()
        assertTrue(waitFor(15) { home(act) })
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
        val act = logIn("secret").get()
        // The rates of the internet interface show once its poller runs; that poller notices silence.
        assertTrue(waitFor(15) { act.findViewById<TextView?>(R.id.downloadRate)?.text?.isNotEmpty() == true })
        router.setSilent(true)
        assertTrue(waitFor(15) { act.isFinishing })
        assertEquals(act.getString(R.string.connection_timeod_out), ShadowToast.getTextOfLatestToast())
    }
}
