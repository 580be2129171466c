package com.garlevan.android.mikrotikhome

import RouterStub
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.text
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.modules.more.fragments.EnumFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Quick setup (region, LTE, Wi-Fi, router password, summary, save) against the router stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuickSetupTest {
    private val session = RouterSession().start()
    private val router = session.router
    private val qs get() = router.objects("120,7")[0]

    @After
    fun close() = session.close()

    private fun inQs(act: RouterActivity) = act.supportFragmentManager.findFragmentById(R.id.fragment_container) is MtQsFragment

    private fun click(act: RouterActivity, id: Int) {
        act.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The page's row with that title and the given part (a text field, a choice or a summary line). */
    private fun row(act: RouterActivity, title: String, part: Int = R.id.background): View {
        val fields = act.findViewById<LinearLayout>(R.id.fieldsContainer)
        return (0 until fields.childCount).map { fields.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.titleText)?.text?.toString() == title && it.findViewById<View?>(part) != null }
    }

    private fun type(act: RouterActivity, title: String, value: String) {
        row(act, title).findViewById<EditText>(R.id.editText).setText(value)
        ShadowLooper.idleMainLooper()
    }

    private fun value(act: RouterActivity, title: String) = row(act, title, R.id.valueText).findViewById<TextView>(R.id.valueText).text.toString()

    /** Logs in and opens quick setup from the More tab's row. */
    private fun fromMore(): RouterActivity {
        val act = session.logIn().also { act -> assertTrue(waitFor(15) { atHome(act) && act.qsmsg.fields.isNotEmpty() }) }
        click(act, R.id.navigation_more)
        click(act, R.id.qsLayout)
        assertTrue(waitFor(5) { inQs(act) })
        return act
    }

    /** Next until the page with that title shows. */
    private fun nextTo(act: RouterActivity, title: String) {
        while (text(act, R.id.titleText) != title) click(act, R.id.nextButton)
    }

    @Test
    fun opensFromTheMoreTabAndFromHome() {
        // On a router with its default configuration quick setup opens by itself after login.
        router.objects("24,8")[0].put(0x00000001, true)
        val act = session.logIn()
        assertTrue(waitFor(15) { inQs(act) })
        assertEquals("Region", text(act, R.id.titleText))
        assertEquals(View.GONE, act.findViewById<View>(R.id.nav_view).visibility)
        // The exit icon leaves it; Home's quick-setup button opens it again, and so does the More row.
        click(act, R.id.exitImage)
        assertTrue(waitFor(5) { atHome(act) && act.findViewById<View>(R.id.qsCell).visibility == View.VISIBLE })
        click(act, R.id.qsStartButton)
        assertTrue(waitFor(5) { inQs(act) })
        click(act, R.id.exitImage)
        assertTrue(waitFor(5) { atHome(act) })
        click(act, R.id.navigation_more)
        click(act, R.id.qsLayout)
        assertTrue(waitFor(5) { inQs(act) })
    }

    @Test
    fun aDefaultConfiguredRouterIsSetUpAndSaved() {
        router.objects("24,8")[0].put(0x00000001, true)
        qs.put(0x00000192, false)
        val act = session.logIn()
        assertTrue(waitFor(15) { inQs(act) && act.countries.size() == 6 && act.qsmsg.fields.isNotEmpty() })
        // Region: the country list from the router; Latvia is chosen.
        row(act, "Country").findViewById<View>(R.id.valueBackground).performClick()
        assertTrue(waitFor(5) { act.supportFragmentManager.findFragmentById(R.id.fragment_container) is EnumFragment })
        val list = act.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(waitFor(5) { list.childCount == 6 })
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text1).text == "Latvia" }.performClick()
        assertTrue(waitFor(5) { inQs(act) })
        assertEquals("Latvia", value(act, "Country"))
        // No LTE: Next goes on to the Wi-Fi page; one name for both radios on a new configuration.
        click(act, R.id.nextButton)
        assertEquals("Wireless", text(act, R.id.titleText))
        assertFalse(act.findViewById<Switch>(R.id.switchView).isChecked)
        type(act, "Network name", "Family")
        type(act, "Wi-Fi password", "longpassword1")
        // The router has no password, so its page comes next.
        click(act, R.id.nextButton)
        assertEquals("Router password", text(act, R.id.titleText))
        type(act, "Password", "family-admin")
        type(act, "Confirm password", "family-admin")
        click(act, R.id.nextButton)
        assertEquals("Summary", text(act, R.id.titleText))
        assertEquals("Family", value(act, "Network name"))
        assertEquals("Password protected", value(act, "Security"))
        assertEquals("Set", value(act, "Router password"))
        click(act, R.id.nextButton)
        assertTrue(waitFor(10) { qs.get(0x2000025c) == "Family" && qs.get(0x0000026e) == true })
        assertEquals("Family", qs.get(0x20000284))
        assertEquals("longpassword1", qs.get(0x20000263))
        assertEquals(428, qs.get(0x0800025f))
        assertEquals(true, qs.get(0x00000192))
        // The Wi-Fi changed, so Close disconnects; the new router password is the login password.
        assertEquals("Settings saved", text(act, R.id.titleText))
        click(act, R.id.nextButton)
        assertTrue(act.isFinishing)
        val again = session.logIn("family-admin")
        assertTrue(waitFor(15) { inQs(again) || atHome(again) })
    }

    @Test
    fun theSimCountryIsChosenFirst() {
        val tm = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(tm).setSimCountryIso("lv")
        val act = fromMore()
        assertTrue(waitFor(10) { value(act, "Country") == "Latvia" })
        assertTrue(row(act, "Country").findViewById<TextView>(R.id.noteText).text.contains("SIM"))
    }

    @Test
    fun anLteRouterAsksForApnAndPin() {
        router.settings["caps"] = "0x400"
        router.objects("120,10").add(RouterStub.Msg().put(0x00FE000A, false).put(0x00000192, true))
        val act = fromMore()
        click(act, R.id.nextButton)
        assertEquals("LTE", text(act, R.id.titleText))
        type(act, "APN", "internet")
        type(act, "SIM PIN", "1234")
        nextTo(act, "Summary")
        assertEquals("internet", value(act, "APN"))
        assertEquals("Set", value(act, "PIN"))
        click(act, R.id.nextButton)
        val lte = router.objects("120,10")[0]
        assertTrue(waitFor(10) { lte.get(0x20000385) == "internet" })
        assertEquals("1234", lte.get(0x20000384))
        // No Wi-Fi change: Close only leaves quick setup.
        click(act, R.id.nextButton)
        assertTrue(waitFor(5) { !inQs(act) && !act.isFinishing })
    }

    @Test
    fun theWifiPageChecksThePasswordAndOffersSeparateNames() {
        val act = fromMore()
        click(act, R.id.nextButton)
        // The router's two names differ, so separate names are on with the 5 GHz name shown.
        assertTrue(act.findViewById<Switch>(R.id.switchView).isChecked)
        assertEquals("Home-5G", row(act, "5 GHz network name").findViewById<EditText>(R.id.editText).text.toString())
        for ((key, next) in listOf("abcde" to false, "" to true, "12345678" to true)) {
            type(act, "Wi-Fi password", key)
            assertEquals(next, act.findViewById<View>(R.id.nextButton).isEnabled)
        }
        // One name for both: the 2.4 GHz name is saved for the 5 GHz radio too.
        type(act, "2.4 GHz network name", "Family")
        click(act, R.id.switchView)
        // The switch refreshes the page's rows: the changed name's title is marked.
        val changed = act.getColor(R.color.text_title_changed)
        assertEquals(changed, row(act, "Network name").findViewById<TextView>(R.id.titleText).currentTextColor)
        nextTo(act, "Summary")
        click(act, R.id.nextButton)
        assertTrue(waitFor(10) { qs.get(0x20000284) == "Family" })
        assertEquals("12345678", qs.get(0x20000263))
    }

    @Test
    fun theSameWifiPasswordTypedAgainIsNoWifiChange() {
        val act = fromMore()
        click(act, R.id.nextButton)
        type(act, "Wi-Fi password", "homepassword")
        nextTo(act, "Summary")
        click(act, R.id.nextButton)
        assertEquals("Settings saved", text(act, R.id.titleText))
        // The password equals the router's, so Close only leaves quick setup.
        click(act, R.id.nextButton)
        assertTrue(waitFor(5) { !inQs(act) && !act.isFinishing })
    }

    @Test
    fun mismatchedRouterPasswordsAreRefused() {
        qs.put(0x00000192, false)
        val act = fromMore()
        nextTo(act, "Router password")
        type(act, "Password", "family-admin")
        type(act, "Confirm password", "family-admim")
        assertFalse(act.findViewById<View>(R.id.nextButton).isEnabled)
        assertEquals(View.VISIBLE, row(act, "Confirm password").findViewById<View>(R.id.errorText).visibility)
        type(act, "Password", "family-admim")
        assertTrue(act.findViewById<View>(R.id.nextButton).isEnabled)
        // The pills light up to the page shown: Back to the Wi-Fi page dims the password pill.
        val pill = act.findViewById<View>(R.id.pagePill3)
        assertEquals(View.VISIBLE, pill.visibility)
        assertEquals(act.getColor(R.color.colorRedButton), pill.backgroundTintList?.defaultColor)
        click(act, R.id.prevButton)
        assertEquals("Wireless", text(act, R.id.titleText))
        assertEquals(act.getColor(R.color.text_color_main_title), pill.backgroundTintList?.defaultColor)
    }
}
