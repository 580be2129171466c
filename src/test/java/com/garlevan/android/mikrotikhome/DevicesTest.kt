/*
 * Drives the Devices tab of a RouterSession. Each UI test logs in, waits for Home, switches the
 * bottom navigation to Devices and waits for the Laptop row. It then checks the list, details,
 * rename, removal, statistics reset or inactive grouping. Screen checks find views by their shown
 * text, and router checks read device objects of list "134,1" through device(id). The last test
 * exercises Device's "name;type" encoding directly, without a session.
 */
package com.garlevan.android.mikrotikhome

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import com.garlevan.android.mikrotikhome.modules.devices.fragmetns.DeviceFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The Devices tab against the router stand-in's devices, hosts and interfaces. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class DevicesTest {
    private val session = RouterSession().start()
    private val router = session.router
    /**
     * Field keys read from the router's device objects: name holds the stored "name;type" string,
     * and bytesDown is read back as a Long counter.
     */
    private val name = 0x20FE0010
    private val bytesDown = 0x100000CB

    @After
    fun close() = session.close()

    private fun devicesTab(): RouterActivity {
        val act = session.logIn()
        // Home must be reached within 15 s before the tab switch; the Laptop row appearing then
        // marks the device list as loaded.
        assertTrue(waitFor(15) { atHome(act) })
        act.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_devices
        assertTrue(waitFor(10) { row(act, "Laptop", R.id.name) != null })
        return act
    }

    /** The text shown on the screen (a list row's name when id is R.id.name). */
    private fun row(act: RouterActivity, text: String, id: Int = View.NO_ID): TextView? = shownText(act.window.decorView, text, id)

    /** Another view's text in the same list row as the device's name. */
    private fun rowOf(act: RouterActivity, name: String, id: Int) =
        generateSequence(row(act, name, R.id.name) as View?) { it.parent as? View }.first { it.id == R.id.clickarea }
            .findViewById<TextView>(id).text.toString()

    /**
     * Matches a device object by its 0x08FE0001 value; the result is null once no object has that
     * value, which the removal test waits for.
     */
    private fun device(id: Int) = router.objects("134,1").firstOrNull { it.get(0x08FE0001) == id }

    private fun openDetails(act: RouterActivity, text: String): DeviceFragment {
        // Climbs from the name TextView through its parents to the row's clickarea and clicks it;
        // when the row is not shown, the sequence is empty and first throws.
        generateSequence(row(act, text, R.id.name) as View?) { it.parent as? View }.first { it.id == R.id.clickarea }.performClick()
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.any { it is DeviceFragment } })
        return act.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
    }

    /**
     * The cast requires the last shown dialog to be an android.app.AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun theListShowsDevicesWithInterfacesAndAddresses() {
        val act = devicesTab()
        // The interface tags show once the interface list has loaded.
        assertTrue(waitFor(10) { rowOf(act, "Phone", R.id.tag) == "WiFi 2" && rowOf(act, "TV", R.id.tag) == "WiFi 5" })
        assertEquals("192.168.88.10", rowOf(act, "Laptop", R.id.address))
        // A device with no address shows the placeholder text rather than an empty field.
        assertEquals("No IP address", rowOf(act, "Printer", R.id.address))
    }

    @Test
    fun aDeviceOpensItsDetails() {
        val act = devicesTab()
        openDetails(act, "Laptop")
        // The details screen must show the device's MAC and IP; back must then pop DeviceFragment
        // off the fragment manager.
        assertTrue(waitFor(5) { row(act, "0A:00:00:00:00:01") != null })
        assertTrue(row(act, "192.168.88.10") != null)
        act.onBackPressed()
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.none { it is DeviceFragment } })
    }

    @Test
    fun renamingSavesNameAndType() {
        val act = devicesTab()
        openDetails(act, "Phone").openEditDialog()
        // A condition that never holds turns waitFor into a one-second pause, so the dialog exists
        // before latestDialog reads it.
        waitFor(1) { false }
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.name).setText("Desk")
        // Spinner position 6 (2 + 4) must end up as type 2 in the saved name, as the wait for
        // "Desk;2" below checks.
        dialog.findViewById<Spinner>(R.id.spinner).setSelection(2 + 4)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor(10) { device(2)?.get(name) == "Desk;2" })
        act.onBackPressed()
        // Back on the list, the row shows only the part before the semicolon.
        assertTrue(waitFor(5) { row(act, "Desk", R.id.name) != null })
    }

    @Test
    fun removingADeviceDropsIt() {
        val act = devicesTab()
        openDetails(act, "Printer").openEditDialog()
        waitFor(1) { false }
        // Neutral opens a second dialog whose positive button confirms; each step needs its own
        // pause before latestDialog picks it up.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor(1) { false }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // First the object with value 4 must be gone from the router, then the Printer row from
        // the list.
        assertTrue(waitFor(10) { device(4) == null })
        assertTrue(waitFor(5) { row(act, "Printer", R.id.name) == null })
    }

    @Test
    fun resetStatisticsStartsTheCountersAgain() {
        val act = devicesTab()
        openDetails(act, "TV")
        assertTrue(waitFor(5) { row(act, "Reset") != null })
        row(act, "Reset")!!.performClick()
        waitFor(1) { false }
        // Confirming the reset must bring the TV device's bytesDown back to 0 on the router.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor(10) { device(3)?.get(bytesDown) == 0L })
    }

    @Test
    fun aDeviceWhoseHostLeavesTurnsInactive() {
        val act = devicesTab()
        val inactive = act.getString(R.string.devices_inactive_subtitle)
        // dropWhile keeps every shown text from the inactive subtitle onward, so a name in the
        // result is listed under that heading or after it.
        val inactiveGroup = { textsIn(act.window.decorView).filter { it.isShown }.map { it.text.toString() }.dropWhile { it != inactive } }
        assertTrue(waitFor(5) { "Printer" in inactiveGroup() && "TV" !in inactiveGroup() })
        // Removing object 3 from list "16,3" is what must move TV into the inactive group; the 30
        // s wait gives the screen time to pick up the change.
        router.remove("16,3", 3)
        assertTrue(waitFor(30) { "TV" in inactiveGroup() })
    }

    @Test
    fun theNameCarriesTheTypeAfterASemicolon() {
        // "Laptop;1" splits into displayName Laptop and icon 1. Setting icon rewrites the suffix,
        // and an unknown type such as 99 reads as -1. A name with no suffix gains one when icon is
        // set.
        val d = Device(Message()).apply { name = "Laptop;1" }
        assertEquals("Laptop" to 1, d.displayName to d.icon)
        d.icon = 3
        assertEquals("Laptop;3", d.name)
        d.name = "Box;99"
        assertEquals(-1, d.icon)
        d.name = "Box"
        d.icon = 2
        assertEquals("Box;2", d.name)
        d.name = ""
        // With an empty name, displayName falls back to the MAC field, shown as upper-case hex
        // pairs joined by colons.
        d.msg.addField(NovaKc.MAC, byteArrayOf(10, 0, 0, 0, 0, 0x0F))
        assertEquals("0A:00:00:00:00:0F", d.displayName)
    }
}
