package com.garlevan.android.mikrotikhome

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.modules.more.fragments.AboutRouterFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.InternetSettingsFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.LanSettingsFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.LteSettingsFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.MoreFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.VpnSettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The More tab's about, internet, LTE, LAN, VPN and "pro" rows against the router stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class MoreSettingsTest {
    private val session = RouterSession().start()
    private val router = session.router

    @After
    fun close() = session.close()

    private fun qs(mode: Int = 7) = router.objects("120,$mode")[0]

    private fun moreTab(): RouterActivity {
        val act = session.logIn()
        // Being at home is not enough: the app's qsmsg must also hold fields before any More
        // screen is opened.
        assertTrue(waitFor(30) { atHome(act) && act.qsmsg.fields.isNotEmpty() })
        act.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        assertTrue(waitFor(5) { act.supportFragmentManager.findFragmentById(R.id.fragment_container) is MoreFragment })
        return act
    }

    /** Taps a More row and waits for its screen. */
    private fun open(act: RouterActivity, row: Int, screen: Class<out Fragment>) {
        act.findViewById<View>(row).performClick()
        assertTrue(waitFor(5) { screen.isInstance(act.supportFragmentManager.findFragmentById(R.id.fragment_container)) })
        // The condition is always false, so this only lets the full wait pass while the new screen
        // settles; its result is ignored here and wherever the pattern recurs.
        waitFor(1) { false }
    }

    /**
     * Returns the shown R.id.title view with that text, or null; the VPN tests rely on the null to
     * prove a row is gone.
     */
    private fun title(act: RouterActivity, title: String) = shownText(act.window.decorView, title, R.id.title)

    /** The value shown in the settings row with that title ("" when there is none). */
    private fun value(act: RouterActivity, title: Int) = value(act, act.getString(title))

    /** The settings row with that title. */
    private fun row(act: RouterActivity, title: String): View? =
        generateSequence(title(act, title) as View?) { it.parent as? View }.firstOrNull { it.id == R.id.background }

    /**
     * row() climbs from the title view through its parents to the first one with id
     * R.id.background, so the value comes from that row and not from a neighbouring one.
     */
    private fun value(act: RouterActivity, title: String) = row(act, title)?.findViewById<TextView>(R.id.value)?.text?.toString() ?: ""

    /** Each row (by its title) shows its value. */
    private fun assertShows(act: RouterActivity, vararg rows: Pair<Int, String>) =
        rows.forEach { (title, shown) -> assertEquals(shown, value(act, title)) }

    /**
     * The !! fails the test at once if no shown view carries that button text.
     */
    private fun button(act: RouterActivity, text: Int) = shown(act, act.getString(text))!!

    private fun edit(act: RouterActivity): AlertDialog {
        // Runs the toolbar item with id 0, waits, and takes the latest dialog as the screen's edit
        // dialog.
        act.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(0, 0)
        waitFor(1) { false }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The wait lets pending work finish before the positive button is clicked.
     */
    private fun AlertDialog.save() {
        waitFor(1) { false }
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aboutShowsTheRoutersSerialFirmwareAndMemory() {
        val act = moreTab()
        open(act, R.id.aboutLayout, AboutRouterFragment::class.java)
        assertTrue(waitFor(5) { value(act, R.string.more_about_serial) == "HX7A00042" })
        assertEquals("7.1", value(act, R.string.more_about_fw_ver))
        // Memory usage: (262144 − 180224) / 262144 = 81920 / 262144 = 31.25 %, shown as 31 %.
        assertEquals("6.49", value(act, R.string.more_about_ros_ver))
        // 262144 KiB in all, 180224 free
        assertTrue(value(act, R.string.more_about_mem_usage), value(act, R.string.more_about_mem_usage).endsWith("(31 %)"))
        // Back and again: the booter poller is found under its key and its last reply shows at once.
        act.onBackPressed()
        assertTrue(waitFor(5) { act.supportFragmentManager.findFragmentById(R.id.fragment_container) is MoreFragment })
        // The second visit has no wait: the serial must already be shown when the screen opens.
        open(act, R.id.aboutLayout, AboutRouterFragment::class.java)
        assertEquals("HX7A00042", value(act, R.string.more_about_serial))
    }

    @Test
    fun aStaticInternetAddressIsSavedAndShown() {
        val act = moreTab()
        open(act, R.id.internetLayout, InternetSettingsFragment::class.java)
        // Before any edit, the source reads automatic and the address reads 10.0.0.2.
        assertEquals(act.getString(R.string.settings_internet_addrsrc_auto), value(act, R.string.settings_internet_addrsrc))
        assertEquals("10.0.0.2", value(act, R.string.common_ip_address))
        val dialog = edit(act)
        // Spinner index 1 is the static source, as the row shows after saving.
        dialog.findViewById<Spinner>(R.id.addressSrcSpinner).setSelection(1)
        dialog.findViewById<EditText>(R.id.ipAddressText).setText("10.1.2.3")
        dialog.findViewById<Spinner>(R.id.netmaskSpinner).setSelection(24 - 8)
        dialog.findViewById<EditText>(R.id.gatewayText).setText("10.1.2.1")
        dialog.save()
        assertTrue(waitFor(10) { qs().get(0x08000003) == 0x0302010a })
        // This cell reads 0 after a static save and 2 after a PPPoE save. It stays 1 when nothing
        // is saved.
        assertEquals(0, qs().get(0x08000002))
        assertEquals(0x00ffffff, qs().get(0x0800000a))
        assertEquals(0x0102010a, qs().get(0x08000004))
        waitFor(1) { false }
        assertShows(act, R.string.settings_internet_addrsrc to act.getString(R.string.settings_internet_addrsrc_static),
            R.string.common_ip_address to "10.1.2.3", R.string.common_netmask to "255.255.255.0 (/24)",
            R.string.common_gateway to "10.1.2.1", R.string.settings_internet_dsn_servers to "8.8.8.8\n")
    }

    @Test
    fun pppoeIsSavedWithTheMacAndFirewallAndItsPasswordIsMasked() {
        val act = moreTab()
        open(act, R.id.internetLayout, InternetSettingsFragment::class.java)
        val dialog = edit(act)
        dialog.findViewById<Spinner>(R.id.addressSrcSpinner).setSelection(2)
        dialog.findViewById<EditText>(R.id.pppoeUserText).setText("isp-user")
        dialog.findViewById<EditText>(R.id.pppoePasswordText).setText("isp-pass")
        dialog.findViewById<EditText>(R.id.pppoeServiceNameText).setText("fiber")
        dialog.findViewById<EditText>(R.id.macAddressText).setText("0A:00:00:00:00:EE")
        dialog.findViewById<CheckBox>(R.id.firewallCheckbox).isChecked = false
        dialog.save()
        assertTrue(waitFor(10) { qs().get(0x08000002) == 2 })
        assertTrue(waitFor(10) { value(act, R.string.settings_internet_addrsrc) == act.getString(R.string.settings_internet_addrsrc_pppoe) })
        assertEquals("isp-pass", qs().get(0x20000017))
        assertEquals(false, qs().get(0x0000001f))
        act.onBackPressed()
        waitFor(1) { false }
        // After going back and reopening, the rows show the saved values. The password shows eight
        // bullets for the eight characters of isp-pass.
        open(act, R.id.internetLayout, InternetSettingsFragment::class.java)
        assertShows(act, R.string.settings_internet_pppoe_user to "isp-user", R.string.settings_internet_pppoe_password to "••••••••",
            R.string.settings_internet_pppoe_service to "fiber", R.string.common_mac_address to "0A:00:00:00:00:EE",
            R.string.settings_internet_firewall to act.getString(R.string.disabled))
        // Reconnect asks the router to redial; the PPPoE cells stay.
        button(act, R.string.settings_internet_pppoe_reconnect).performClick()
        assertTrue(waitFor(10) { router.settings["pppoe"] == "reconnected" })
        waitFor(1) { false }
        assertEquals("isp-user", value(act, R.string.settings_internet_pppoe_user))
    }

    @Test
    fun badAddressesShowTheFieldsErrorAndSaveNothing() {
        val act = moreTab()
        open(act, R.id.internetLayout, InternetSettingsFragment::class.java)
        var dialog = edit(act)
        dialog.findViewById<Spinner>(R.id.addressSrcSpinner).setSelection(1)
        // 300 is over 255, so the address field shows the invalid error.
        dialog.findViewById<EditText>(R.id.ipAddressText).setText("10.1.2.300")
        dialog.findViewById<EditText>(R.id.gatewayText).setText("10.1.2.1")
        waitFor(1) { false }
        assertEquals(act.getString(R.string.edit_dialog_err_invalid), dialog.findViewById<TextView>(R.id.ipAddressError).text.toString())
        // Only dots separate the numbers.
        dialog.findViewById<EditText>(R.id.ipAddressText).setText("10,20,30,40")
        waitFor(1) { false }
        assertEquals(act.getString(R.string.edit_dialog_err_invalid), dialog.findViewById<TextView>(R.id.ipAddressError).text.toString())
        // With a field in error the positive button is disabled, and the save click that follows
        // must leave the router unchanged.
        assertEquals(false, dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.save()
        // An empty field is an error too.
        act.onBackPressed()
        waitFor(1) { false }
        open(act, R.id.dhcpLayout, LanSettingsFragment::class.java)
        dialog = edit(act)
        // In the LAN dialog, an empty range end gives the empty-field error, and a comma-separated
        // LAN address gives the invalid one.
        dialog.findViewById<EditText>(R.id.dhcpRangeEndText).setText("")
        dialog.findViewById<EditText>(R.id.ipAddressText).setText("192,168,50,1")
        waitFor(1) { false }
        assertEquals(act.getString(R.string.edit_dialog_err_empty), dialog.findViewById<TextView>(R.id.dhcpRangeError).text.toString())
        assertEquals(act.getString(R.string.edit_dialog_err_invalid), dialog.findViewById<TextView>(R.id.ipAddressError).text.toString())
        dialog.save()
        waitFor(2) { false }
        assertEquals(1, qs().get(0x08000002))
        assertEquals(null, qs().get(0x08000003))
        // 0xfe58a8c0 is beyond Int range, so Kotlin types the literal as Long, and toInt() is
        // needed to compare it with the stored Int.
        assertEquals(0xfe58a8c0.toInt(), qs().get(0x0800000d))
        assertEquals(0x0158a8c0, qs().get(0x08000005))
    }

    @Test
    fun dhcpReleaseDropsTheLeaseAndRenewGetsItBack() {
        val act = moreTab()
        open(act, R.id.internetLayout, InternetSettingsFragment::class.java)
        button(act, R.string.settings_internet_release).performClick()
        // Release must zero this cell and empty both the address and gateway rows.
        assertTrue(waitFor(10) { qs().get(0x0800000e) == 0 && value(act, R.string.common_ip_address) == "" })
        assertEquals("", value(act, R.string.common_gateway))
        button(act, R.string.settings_internet_renew).performClick()
        assertTrue(waitFor(10) { value(act, R.string.common_ip_address) == "10.0.0.2" })
        assertShows(act, R.string.common_netmask to "255.255.255.0 (/24)", R.string.common_gateway to "10.0.0.1")
    }

    @Test
    fun theLanAndDhcpRangeAreSavedAndShown() {
        val act = moreTab()
        open(act, R.id.dhcpLayout, LanSettingsFragment::class.java)
        assertEquals("192.168.88.1", value(act, R.string.common_ip_address))
        assertEquals("192.168.88.10-192.168.88.254", value(act, R.string.settings_dhcp_range))
        assertEquals(act.getString(R.string.disabled), value(act, "UPnP"))
        val dialog = edit(act)
        dialog.findViewById<EditText>(R.id.ipAddressText).setText("192.168.77.1")
        dialog.findViewById<EditText>(R.id.dhcpRangeStartText).setText("192.168.77.100")
        dialog.findViewById<EditText>(R.id.dhcpRangeEndText).setText("192.168.77.200")
        dialog.findViewById<CheckBox>(R.id.upnpCheckbox).isChecked = true
        dialog.save()
        assertTrue(waitFor(10) { qs().get(0x08000005) == 0x014da8c0 })
        assertEquals(0x644da8c0, qs().get(0x0800000c))
        assertEquals(0xc84da8c0.toInt(), qs().get(0x0800000d))
        // The checked UPnP box saves true, and the row then shows enabled.
        assertEquals(true, qs().get(0x0000001e))
        assertTrue(waitFor(5) { value(act, R.string.settings_dhcp_range) == "192.168.77.100-192.168.77.200" })
        assertEquals("192.168.77.1", value(act, R.string.common_ip_address))
        assertEquals(act.getString(R.string.enabled), value(act, "UPnP"))
    }

    @Test
    fun vpnSwitchAddressCopyAndPassword() {
        val act = moreTab()
        open(act, R.id.vpnLayout, VpnSettingsFragment::class.java)
        assertEquals("vpnuser", value(act, R.string.settings_vpn_user))
        // The address row's right-hand image copies the VPN address to the system clipboard.
        row(act, act.getString(R.string.settings_vpn_address))!!.findViewById<View>(R.id.rightImage).performClick()
        val clipboard = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("home-42.vpn.test", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Tapping the password row opens a text dialog with a single R.id.textInput field.
        row(act, act.getString(R.string.settings_vpn_password))!!.performClick()
        waitFor(1) { false }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.textInput).setText("newsecret")
        dialog.save()
        assertTrue(waitFor(10) { qs().get(0x2000002b) == "newsecret" })
        // As a user would, tap the switch once the app has taken the reply and redrawn the list.
        assertTrue(waitFor(10) { act.qsmsg.get(NovaQs.VPN_PASSWORD, "") == "newsecret" })
        waitFor(1) { false }
        val switch = act.findViewById<Switch>(R.id.switch1)
        assertTrue(switch.isChecked)
        // Turning the switch off must save false on the router and drop the user row.
        switch.performClick()
        assertTrue(waitFor(10) { qs().get(0x00000028) == false })
        // Off: no user and password rows.
        assertTrue(waitFor(5) { title(act, act.getString(R.string.settings_vpn_user)) == null })
    }

    @Test
    fun aVpnSwitchTappedAsTheListRedrawsIsNotUndone() {
        val act = moreTab()
        open(act, R.id.vpnLayout, VpnSettingsFragment::class.java)
        row(act, act.getString(R.string.settings_vpn_password))!!.performClick()
        waitFor(1) { false }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.textInput).setText("newsecret")
        dialog.save()
        // The app has the password reply but has not redrawn when the switch is tapped, and the
        // router answers the tap only after that redraw.
        val end = System.currentTimeMillis() + 10000
        // Polls with a plain sleep, for up to 10 s, until the app's qsmsg holds the new password,
        // then taps at once.
        while (act.qsmsg.get(NovaQs.VPN_PASSWORD, "") != "newsecret" && System.currentTimeMillis() < end) Thread.sleep(20)
        synchronized(router) {
            act.findViewById<Switch>(R.id.switch1).performClick()
            waitFor(1) { false }
        }
        assertTrue(waitFor(10) { title(act, act.getString(R.string.settings_vpn_user)) == null })
        waitFor(2) { false }
        // After the redraw and a further wait, the router still holds false, so the list's refresh
        // did not undo the tap.
        assertEquals(false, qs().get(0x00000028))
    }

    @Test
    fun natAndUpnpTheRouterLeavesOutStayOnWhenTheLanIsSaved() {
        // With both cells removed before login, the LAN screen must show UPnP enabled. A save with
        // no changes must then write both cells as true.
        qs().f.remove(0x00000009)
        qs().f.remove(0x0000001e)
        val act = moreTab()
        open(act, R.id.dhcpLayout, LanSettingsFragment::class.java)
        assertEquals(act.getString(R.string.enabled), value(act, "UPnP"))
        edit(act).save()
        assertTrue(waitFor(10) { qs().get(0x0000001e) != null })
        assertEquals(true, qs().get(0x00000009))
        assertEquals(true, qs().get(0x0000001e))
    }

    @Test
    fun anLteRouterShowsItsSignalAndSavesApnAndPin() {
        router.settings["caps"] = "0x20"
        val act = moreTab()
        assertEquals(View.GONE, act.findViewById<View>(R.id.internetLayout).visibility)
        open(act, R.id.mobileLayout, LteSettingsFragment::class.java)
        assertEquals("internet", value(act, "APN"))
        assertEquals("Test Mobile", value(act, R.string.settings_lte_operator))
        assertEquals("-85 dBm", value(act, "RSRP"))
        // RSRQ comes in tenths of a dB from 6.43.8 on; -85 dBm and -12 dB rate "good"
        assertEquals("-12.0 dB", value(act, "RSRQ"))
        assertEquals(act.getString(R.string.settings_lte_signal_good), value(act, R.string.settings_lte_signal_level))
        // Lowering the two signal cells to −105 and −210 must turn the level to poor on the open
        // screen, with no reopening.
        qs(5).put(0x080003ed, -105).put(0x080003ee, -210)
        assertTrue(waitFor(5) { value(act, R.string.settings_lte_signal_level) == act.getString(R.string.settings_lte_signal_poor) })
        val dialog = edit(act)
        dialog.findViewById<EditText>(R.id.apnText).setText("home.apn")
        dialog.findViewById<EditText>(R.id.pinText).setText("1234")
        dialog.save()
        // APN and PIN are saved to two cells of the mode-5 object. The PIN then shows four bullets
        // for its four digits.
        assertTrue(waitFor(10) { qs(5).get(0x20000385) == "home.apn" && qs(5).get(0x20000384) == "1234" })
        assertTrue(waitFor(5) { value(act, "APN") == "home.apn" })
        assertEquals("••••", value(act, "PIN"))
    }

    @Test
    fun theProRowOpensItsStoreListing() {
        val act = moreTab()
        act.findViewById<View>(R.id.proLayout).performClick()
        // Robolectric records the started intent without resolving it, so the market link can be
        // checked with no store app installed.
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.garlevan.android.tikapp", intent.dataString)
    }
}
