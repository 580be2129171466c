/*
 * Tests the More tab's system screen: renaming the router, changing its password, checking for and
 * installing updates, restart and factory reset. Each test starts from system(), which logs in and
 * opens the screen once its identity row shows. Dialogs are driven through Robolectric's latest
 * dialog, and each result is checked both on the router's stored objects and on what the activity
 * shows or whether it is finishing.
 */
package com.garlevan.android.mikrotikhome

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.text
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The system screen (More tab) against the router stand-in: identity, password, update, restart, reset. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class SystemTest {
    /**
     * Built fresh for each test, with the router started at once.
     */
    private val session = RouterSession().start()
    private val router = session.router
    /**
     * The identity field of the router's "24,1" object.
     */
    private val ident = 0x2000000C

    @After
    fun close() = session.close()

    /**
     * If the identity row never shows within 10 seconds, the assertion fails before any test step
     * runs.
     */
    private fun system(): RouterActivity {
        val act = session.logIn()
        assertTrue(waitFor(15) { atHome(act) })
        act.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        waitFor(1) { act.findViewById<View?>(R.id.systemLayout) != null }
        act.findViewById<View>(R.id.systemLayout).performClick()
        assertTrue(waitFor(10) { shown(act, act.getString(R.string.settings_system_identity)) != null })
        return act
    }

    /**
     * This casts to the androidx AlertDialog. The rename test casts its dialog to
     * android.app.AlertDialog itself instead.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps a row of the system screen, then the confirmation's Yes. */
    private fun confirm(act: RouterActivity, row: Int) {
        tap(shown(act, act.getString(row)))
        waitFor(1) { false }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun theBuildTimeShowsThePackagesDate() {
        val act = system()
        // The newest package build wins: 1734000000 is 2024-12-12.
        assertTrue(waitFor(10) { shown(act, act.getString(R.string.settings_system_build_time, "2024-12-12")) != null })
    }

    @Test
    fun renamingTheRouterShowsTheNewName() {
        val act = system()
        tap(shown(act, act.getString(R.string.settings_system_identity)))
        waitFor(1) { false }
        // The identity dialog is a framework AlertDialog, so latestDialog()'s androidx cast is not
        // used here.
        val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        d.findViewById<EditText>(R.id.textInput)!!.setText("Attic")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The name is read on the router first, then on the screen.
        assertTrue(waitFor(10) { router.objects("24,1")[0].get(ident) == "Attic" })
        assertTrue(waitFor(5) { shown(act, "Attic") != null })
    }

    @Test
    fun aNewPasswordLogsInAndTheOldOneNoLonger() {
        val act = system()
        tap(shown(act, act.getString(R.string.settings_system_change_pwd)))
        waitFor(1) { false }
        val d = latestDialog()
        d.findViewById<EditText>(R.id.textInput)!!.setText("n3w")
        d.findViewById<EditText>(R.id.textInputConfirm)!!.setText("n3x")
        // The first Save, with "n3w" and "n3x", must keep the dialog open and send nothing.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Different confirmation: the error shows under the field and nothing is sent.
        assertEquals(act.getString(R.string.settings_sys_password_no_match),
            d.findViewById<TextInputLayout>(R.id.textInputLayoutConfirm)!!.error.toString())
        d.findViewById<EditText>(R.id.textInputConfirm)!!.setText("n3w")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog closes only after the matching pair is sent.
        assertTrue(waitFor(10) { !d.isShowing })
        val next = session.logIn("n3w")
        assertTrue(waitFor(15) { atHome(next) })
        // A login with the old password must end its activity with the router's refusal shown as
        // the toast.
        val old = session.logIn("secret")
        assertTrue(waitFor(15) { old.isFinishing })
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restartReturnsToTheLogin() {
        val act = system()
        confirm(act, R.string.settings_system_restart)
        // After the router is told to restart, the activity finishes and the rebooting toast is
        // the latest one.
        assertTrue(waitFor(10) { act.isFinishing })
        assertEquals(act.getString(R.string.settings_sys_rebooting), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun factoryResetRestoresTheDefaultsAndReturnsToTheLogin() {
        // A non-default name set first, so the reset is seen to restore "Home".
        router.objects("24,1")[0].put(ident, "Attic")
        val act = system()
        confirm(act, R.string.settings_system_reset)
        assertTrue(waitFor(10) { act.isFinishing })
        assertEquals("Home", router.objects("24,1")[0].get(ident))
    }

    /**
     * Opens the update screen and waits for its check button, the sign that the first check has
     * ended.
     */
    private fun update(act: RouterActivity) {
        tap(shown(act, act.getString(R.string.settings_system_update)))
        assertTrue(waitFor(10) { act.findViewById<View?>(R.id.checkButton)?.isShown == true })
    }

    @Test
    fun aNewerVersionInstallsWithProgressThenDisconnects() {
        // A newer version with a changelog, while the router reports "6.49" as current.
        router.objects("24,24")[0].put(0x20000002, "6.50").put(0x20000004, "Faster Wi-Fi")
        val act = system()
        update(act)
        assertEquals(act.getString(R.string.settings_system_cur_ver, "6.49"), text(act, R.id.routerosVersion))
        assertEquals(act.getString(R.string.settings_system_latest_ver, "6.50"), text(act, R.id.latestVersion))
        assertEquals("Faster Wi-Fi", text(act, R.id.changelogText))
        act.findViewById<View>(R.id.installButton).performClick()
        waitFor(1) { false }
        val d = latestDialog()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmation dialog turns into a progress dialog whose message contains a percent
        // sign.
        assertTrue(waitFor(10) { d.findViewById<TextView>(android.R.id.message)?.text?.contains("%") == true })
        // Once the install ends, the connection drops and the activity finishes.
        assertTrue(waitFor(15) { act.isFinishing })
    }

    @Test
    fun aFailedUpdateCheckCanBeRunAgain() {
        // With internet set to "down" the stub fails the check, and the toast shows "server
        // failure".
        router.settings["internet"] = "down"
        val act = system()
        update(act)
        assertEquals("server failure", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, act.findViewById<View>(R.id.checkingProgressBar).visibility)
        // A check whose package query fails is not shown as up to date either.
        router.settings.remove("internet")
        // An empty "24,24" table makes the package query answer "no such path".
        router.objects("24,24").clear()
        act.findViewById<View>(R.id.checkButton).performClick()
        assertTrue(waitFor(10) { ShadowToast.getTextOfLatestToast() == "no such path" && act.findViewById<View>(R.id.checkButton).isShown })
        assertFalse(text(act, R.id.titleText) == act.getString(R.string.settings_system_up_to_date))
    }

    @Test
    fun theSameVersionIsUpToDateAndCancelStopsAnInstall() {
        val act = system()
        update(act)
        // The stub's latest version equals the installed one, so the title reads up to date and
        // Install is hidden.
        assertEquals(act.getString(R.string.settings_system_up_to_date), text(act, R.id.titleText))
        assertFalse(act.findViewById<View>(R.id.installButton).isShown)
        // Any other version offers Install; Cancel stops the download and the connection stays.
        router.objects("24,24")[0].put(0x20000002, "6.48").put(0x20000004, "Older")
        act.findViewById<View>(R.id.checkButton).performClick()
        assertTrue(waitFor(10) { act.findViewById<View>(R.id.installButton).isShown })
        act.findViewById<View>(R.id.installButton).performClick()
        waitFor(1) { false }
        val d = latestDialog()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The negative button turns into Cancel once the download runs.
        assertTrue(waitFor(10) { d.getButton(AlertDialog.BUTTON_NEGATIVE).text == act.getString(R.string.cancel) })
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // After Cancel, the stub's "24,24" field 0x08000005 reads 0.
        assertTrue(waitFor(5) { router.objects("24,24")[0].get(0x08000005) == 0 })
        // Three more seconds give a late disconnect time to show before the activity is checked to
        // still be running.
        waitFor(3) { false }
        assertFalse(act.isFinishing)
    }
}
