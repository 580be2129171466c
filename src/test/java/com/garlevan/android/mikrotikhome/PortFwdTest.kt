/*
 * Tests port forwarding on the More tab against the NAT rules that RouterStub holds under "20,5",
 * driving the list, the add and edit dialog and the rule screen, then reading the router's stored
 * fields back by their ids. Each UI test starts from portFwd(), which logs in and opens the list
 * with the "NAS" rule shown. save() fills and submits the latest dialog, and rule() finds a stored
 * rule by its description field. The last three tests need no UI: they build a NatRule in memory
 * from portFwdRule() and check how isPortFwd(), the string helpers and buildFields() answer as
 * single fields change.
 */
package com.garlevan.android.mikrotikhome

import RouterStub
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaIpt
import com.garlevan.android.mikrotikhome.api.nova.NovaNat
import com.garlevan.android.mikrotikhome.api.nova.NovaXt
import com.garlevan.android.mikrotikhome.modules.common.models.NatRule
import com.garlevan.android.mikrotikhome.modules.more.fragments.PortFwdRuleFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Port forwarding (More tab) against the router stand-in's NAT rules [20,5]. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class PortFwdTest {
    /**
     * The session and its router start as the test object is built, and JUnit builds a new object
     * for each test, so every test gets a router in its starting state.
     */
    private val session = RouterSession().start()
    private val router = session.router
    private val descr = 0x20FE0009
    private val dstPort = 0x88000063.toInt()
    private val disabled = 0x00FE000A

    /**
     * Ends the activities this test started and stops the router.
     */
    @After
    fun close() = session.close()

    /**
     * Each waitFor step gives the asynchronous load time to finish. The result is usable only once
     * the stub's "NAS" rule is shown in the list.
     */
    private fun portFwd(): RouterActivity {
        val act = session.logIn()
        assertTrue(waitFor(15) { atHome(act) })
        act.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        waitFor(1) { act.findViewById<View?>(R.id.portfwdLayout) != null }
        act.findViewById<View>(R.id.portfwdLayout).performClick()
        assertTrue(waitFor(10) { shown(act, "NAS") != null })
        return act
    }

    /** Another text of the list row whose name is shown. */
    private fun rowOf(act: RouterActivity, name: String, id: Int) =
        (shown(act, name)!!.parent.parent as View).findViewById<TextView>(id).text.toString()

    /**
     * Matches on the description field among the router's "20,5" objects. It returns null when no
     * rule has that name, which the refusal and removal tests rely on.
     */
    private fun rule(name: String) = router.objects("20,5").firstOrNull { it.get(descr) == name }

    /**
     * This casts to the framework android.app.AlertDialog, so it fails if the latest dialog is of
     * another class.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Fills the rule dialog (null leaves a field as it is) and saves. */
    private fun save(description: String?, port: String?, address: String?, localPort: String?) {
        // The condition is never true, so this always idles the main looper for the whole second,
        // giving the dialog time to show before it is looked up.
        waitFor(1) { false }
        val d = latestDialog()
        description?.let { d.findViewById<EditText>(R.id.descriptionText).setText(it) }
        // The protocol is always set to the spinner's first entry, and the router then stores the
        // value checked in the add test.
        d.findViewById<Spinner>(R.id.protocolSpinner).setSelection(0)
        port?.let { d.findViewById<EditText>(R.id.publicPortText).setText(it) }
        address?.let { d.findViewById<EditText>(R.id.localAddressText).setText(it) }
        localPort?.let {
            // The local port is typed only after this button is clicked.
            d.findViewById<View>(R.id.localPortBtn).performClick()
            d.findViewById<EditText>(R.id.localPortText).setText(it)
        }
        // A second full idle lets the field checks run on the typed text before Save is pressed.
        waitFor(1) { false }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * single() throws if no rule screen or more than one is in the fragment manager.
     */
    private fun openRule(act: RouterActivity, name: String): PortFwdRuleFragment {
        tap(shown(act, name))
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.any { it is PortFwdRuleFragment } })
        return act.supportFragmentManager.fragments.filterIsInstance<PortFwdRuleFragment>().single()
    }

    @Test
    fun theListShowsOnlyPortForwards() {
        val act = portFwd()
        // Protocol, public port and "address:local port" come from the stub's "NAS" rule.
        assertEquals("TCP", rowOf(act, "NAS", R.id.protoText))
        assertEquals("443", rowOf(act, "NAS", R.id.dstPortText))
        assertEquals("192.168.88.30:5001", rowOf(act, "NAS", R.id.dstAddressText))
        // The masquerade rule is stored in the same table but is not a port forward, so it has no
        // row.
        assertNull(shown(act, "defconf: masquerade"))
    }

    @Test
    fun addingARuleStoresADstnatRule() {
        val act = portFwd()
        tap(shown(act, act.getString(R.string.portfwd_create_new)))
        save("Camera", "8080", "192.168.88.20", "80")
        assertTrue(waitFor(10) { shown(act, "Camera") != null })
        // The rule is read from the router's table, not from the screen, so this checks what was
        // actually stored.
        val r = rule("Camera")!!
        assertEquals("dstnat", r.get(0x20000027))
        assertEquals(22, r.get(0x08000028))
        assertEquals(6, r.get(0x0800000B))
        // A single public port is stored as a start/end pair with equal ends, for example 8080
        // becomes [8080, 8080].
        assertArrayEquals(intArrayOf(8080, 8080), r.get(dstPort) as IntArray)
        assertEquals(0x1458a8c0, r.get(0x080003E8))
        assertEquals(80, r.get(0x080003EA))
        // The WAN interface list matches, and the rule starts enabled.
        assertEquals(1, r.get(0x0800044E))
        assertEquals(false, r.get(disabled))
        assertEquals("192.168.88.20:80", rowOf(act, "Camera", R.id.dstAddressText))
    }

    @Test
    fun wrongFieldsAreRefused() {
        val act = portFwd()
        val add = act.getString(R.string.portfwd_create_new)
        tap(shown(act, add))
        waitFor(1) { false }
        // A port range with no end fails the field check as it is typed.
        latestDialog().findViewById<EditText>(R.id.publicPortText).setText("80-")
        waitFor(1) { false }
        assertEquals(act.getString(R.string.edit_dialog_err_invalid), latestDialog().findViewById<TextView>(R.id.publicPortError).text.toString())
        assertTrue(!latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        // An address the field's pattern lets through but the save check refuses is told, and
        // the dialog stays with what was typed.
        save("Camera", "8080", "192.168.88.020", null)
        assertTrue(waitFor(5) { ShadowToast.getTextOfLatestToast() == act.getString(R.string.settings_portfwd_invalid_local_address) })
        assertTrue(latestDialog().isShowing)
        assertEquals("192.168.88.020", latestDialog().findViewById<EditText>(R.id.localAddressText).text.toString())
        // A port the router can't take is refused by the router.
        tap(shown(act, add))
        // 70000 passes the dialog's checks but is above the highest port number, so the router's
        // own error text comes back as the toast.
        save("Camera", "70000", "192.168.88.20", null)
        assertTrue(waitFor(10) { ShadowToast.getTextOfLatestToast() == "invalid value for dst-port" })
        // After the refusal no rule named "Camera" exists.
        assertNull(rule("Camera"))
    }

    @Test
    fun theRuleScreenShowsCountersAndDisables() {
        val act = portFwd()
        openRule(act, "NAS")
        // "1.6 MB" and "2048" are the traffic counters that the rule screen reads from the router.
        assertTrue(waitFor(5) { shown(act, "1.6 MB") != null && shown(act, "2048") != null })
        tap(shown(act, act.getString(R.string.disable)))
        // The router's disabled flag is polled until the toggle lands, and only then is the screen
        // checked for the new status and the Enable button.
        assertTrue(waitFor(10) { rule("NAS")!!.get(disabled) == true })
        assertTrue(waitFor(5) { shown(act, act.getString(R.string.disabled)) != null })
        assertTrue(shown(act, act.getString(R.string.enable)) != null)
    }

    @Test
    fun editingThePortReadsBack() {
        val act = portFwd()
        // Menu item id 0 on the rule screen's toolbar opens the edit dialog that save() then
        // fills.
        openRule(act, "NAS").view!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(0, 0)
        // Nulls leave the description, address and local port as loaded, so only the public port
        // changes.
        save(null, "8443", null, null)
        assertTrue(waitFor(10) { (rule("NAS")!!.get(dstPort) as IntArray).contentEquals(intArrayOf(8443, 8443)) })
        assertTrue(waitFor(5) { shown(act, "8443") != null })
    }

    @Test
    fun disablingAfterAnEditKeepsTheEditedPorts() {
        val act = portFwd()
        val screen = openRule(act, "NAS")
        screen.view!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(0, 0)
        save(null, "8443", null, null)
        // The screen's own copy of the rule must hold the new ports before the toggle, so the next
        // step can check that the toggle does not bring old values back.
        assertTrue(waitFor(10) { screen.rule.dstPort.contentEquals(intArrayOf(8443, 8443)) })
        // The router's change notice for the toggle puts no values of an earlier poll back.
        tap(shown(act, act.getString(R.string.disable)))
        assertTrue(waitFor(10) { shown(act, act.getString(R.string.disabled)) != null })
        assertArrayEquals(intArrayOf(8443, 8443), rule("NAS")!!.get(dstPort) as IntArray)
        assertTrue(shown(act, "8443") != null)
    }

    @Test
    fun removingARuleDropsItAndCloses() {
        val act = portFwd()
        openRule(act, "NAS")
        assertTrue(waitFor(5) { shown(act, act.getString(R.string.remove)) != null })
        tap(shown(act, act.getString(R.string.remove)))
        // The rule must be gone from the router before the screen is expected to close.
        assertTrue(waitFor(10) { rule("NAS") == null })
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.none { it is PortFwdRuleFragment } })
        // Back in the list, whose next load no longer holds the rule.
        assertTrue(waitFor(5) { shown(act, act.getString(R.string.portfwd_create_new)) != null })
        assertTrue(waitFor(5) { shown(act, "NAS") == null })
    }

    /**
     * A rule that counts as a port forward: it matches interface list 1 with TCP on port 80 and
     * has a to-address. Each test below changes one field of it.
     */
    private fun portFwdRule() = NatRule(Message()).apply {
        inDevListSet = true; inDevList = 1; protoSet = true; proto = NatRule.TCP
        dstPortSet = true; dstPort = intArrayOf(80, 80); toAddressSet = true; toAddressStart = 0x1458a8c0
    }

    @Test
    fun aPortForwardIsAPositiveDstnatMatchOnTcpOrUdpPorts() {
        assertTrue(portFwdRule().isPortFwd())
        // Negating the interface-list match turns it into a non-match.
        assertFalse(portFwdRule().apply { inDevListNot = true }.isPortFwd())
        assertFalse(portFwdRule().apply { chain = "srcnat" }.isPortFwd())
        assertFalse(portFwdRule().apply { proto = 1 }.isPortFwd())
        assertFalse(portFwdRule().apply { dstPort = intArrayOf() }.isPortFwd())
        // A masquerade action is not a port forward, even with all the matches in place.
        assertFalse(portFwdRule().apply { action = NovaIpt.TARGET_MASQUERADE }.isPortFwd())
        // An in-interface or a destination range matches as well as the interface list.
        assertTrue(portFwdRule().apply { inDevListSet = false; dstRangeSet = true }.isPortFwd())
    }

    @Test
    fun portsAreStartEndPairs() {
        // Pairs are read two at a time, and equal ends collapse to one number: [80,80,8000,8010]
        // becomes "80, 8000-8010".
        assertEquals("80, 8000-8010", portFwdRule().apply { dstPort = intArrayOf(80, 80, 8000, 8010) }.dstPortStr())
        // A one-element array still prints its single port.
        assertEquals("22", portFwdRule().apply { dstPort = intArrayOf(22) }.dstPortStr())
        assertEquals("192.168.88.20", portFwdRule().toAddressStr())
        // With no local port set the string is empty.
        assertEquals("", portFwdRule().toPortStr())
        assertEquals("80-90", portFwdRule().apply { toPortSet = true; toPortStart = 80; toPortEnd = 90 }.toPortStr())
    }

    @Test
    fun builtFieldsCarryOnlyTheMatchesThatAreSet() {
        // The ids of the fields that would be sent for the base rule.
        val ids = portFwdRule().buildFields().map { it.nova.value }
        assertTrue(NovaIpt.PROTO.value in ids && NovaXt.LIST_LOG_IN.value in ids && NovaNat.ADDR_END.value in ids)
        // A match that is not set sends its flag only; a local port that is not set sends nothing.
        assertTrue(NovaIpt.INDEV_SET.value in ids && NovaIpt.IN_DEV.value !in ids)
        // toPortSet is false in the base rule, so neither the port flag nor its start is built.
        assertTrue(NovaNat.PORT_SET.value !in ids && NovaNat.PORT_START.value !in ids)
    }
}
