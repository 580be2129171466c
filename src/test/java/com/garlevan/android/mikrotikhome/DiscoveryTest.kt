package com.garlevan.android.mikrotikhome

import RouterDiscovery
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.modules.common.models.Routerboard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers
import java.net.DatagramPacket
import java.net.InetAddress

/** Finding routers on the start screen, with router stand-ins answering on this machine. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    /**
     * Every RouterDiscovery the tests start is kept here, so stopAll stops it even when an
     * assertion fails midway.
     */
    private val standIns = mutableListOf<RouterDiscovery>()
    private var main: ActivityController<MainActivity>? = null

    // A board the app knows by an exact name, and the model name it shows for it.
    private val board = Routerboard.boardImgDict.first { d -> d.regex.all { it.isLetterOrDigit() || it == '-' } }

    @After
    fun stopAll() {
        // Null when a test never opened the screen; otherwise pause, stop and destroy run the
        // activity's lifecycle down in order.
        main?.pause()?.stop()?.destroy()
        standIns.forEach { it.stop() }
        // DISCOVERY_PORT is static state shared across tests; listOne changes it, so it is reset
        // for the next test.
        DiscoverService.DISCOVERY_PORT = 5678
    }

    /**
     * Each router reports version 6.49 and uses board.regex as its board name; that regex is an
     * exact name of letters, digits and dashes, so the app shows board.displayname for it.
     */
    private fun standIn(identity: String, mac: String = "02:00:00:00:88:0A") =
        RouterDiscovery(mac, identity, "6.49", board.regex).start(0).also { standIns.add(it) }

    /** Opens the start screen (discovery); the app's socket listens on 127.0.0.1:5678 from here on. */
    private fun open(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()

    private fun found(act: MainActivity, n: Int) = waitFor(10) {
        // Compares against the same plural resource the app fills in, so the check follows the
        // resources rather than a fixed English string.
        act.findViewById<TextView>(R.id.subtitleText).text.toString() ==
            act.resources.getQuantityString(R.plurals.discovery_devices_found, n, n)
    }

    private fun rows(act: MainActivity): List<View> {
        val list = act.findViewById<RecyclerView>(R.id.recyclerView)
        // RecyclerView binds no child rows until it is measured and laid out, so a 1080x1920 pass
        // is forced before the children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The login screen added over the list. */
    private fun login(act: MainActivity) = act.supportFragmentManager.fragments.last().requireView()

    /** One stand-in listed: identity, IP, version, board name and MAC. */
    private fun listOne(): MainActivity {
        val router = standIn("Home")
        // The app's first request goes to this router's own port, which is how exactly one router
        // gets found.
        DiscoverService.DISCOVERY_PORT = router.getPort()
        val act = open()
        assertTrue(found(act, 1))
        return act
    }

    @Test
    fun aRouterAnsweringTheRequestIsListedAndASecondOneAnnouncing() {
        val act = listOne()
        val row = rows(act).single()
        assertEquals("Home", row.text(R.id.identity))
        assertEquals(board.displayname, row.text(R.id.model))
        assertEquals("127.0.0.1", row.text(R.id.address))
        // The second router announces itself unasked to the port the app listens on, and is listed
        // after Home.
        standIn("Office", "02:00:00:00:88:0B").announce("127.0.0.1", 5678)
        assertTrue(found(act, 2))
        assertEquals(listOf("Home", "Office"), rows(act).map { it.text(R.id.identity) })
    }

    @Test
    fun tappingARowOpensTheLoginScreenForIt() {
        val act = listOne()
        // The click adds the login fragment; idling the main looper runs that transaction before
        // login() reads its view.
        rows(act).single().performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Home", login(act).text(R.id.identityText))
        assertEquals("127.0.0.1", login(act).text(R.id.addressText))
    }

    @Test
    fun longPressOnARowOffersIpOrMac() {
        val act = listOne()
        rows(act).single().performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf(act.getString(R.string.connect_to_ip), act.getString(R.string.connect_to_mac)),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertTrue(menu.getItem(1).isEnabled)
        // Runs the second menu item's action by reflection, as a tap would, so the login screen
        // opens with the MAC in place of the IP.
        ReflectionHelpers.callInstanceMethod<Boolean>(menu.getItem(1), "invoke")
        ShadowLooper.idleMainLooper()
        assertEquals("Home", login(act).text(R.id.identityText))
        assertEquals("02:00:00:00:88:0A", login(act).text(R.id.addressText))
    }

    @Test
    fun longPressOnTheTitleDropsRowsWithoutAMac() {
        val act = listOne()
        // A second router with MAC 00:00:00:00:00:00 is counted like any other until the title's
        // long press removes it.
        standIn("Blank", "00:00:00:00:00:00").announce("127.0.0.1", 5678)
        assertTrue(found(act, 2))
        act.findViewById<TextView>(R.id.titleColored).performLongClick()
        assertTrue(found(act, 1))
        assertEquals("Home", rows(act).single().text(R.id.identity))
    }

    // Routerboard's reading of an announcement: entries [0, tag, 0, length, value], IP from the sender.
    private fun packet(vararg entries: Pair<Int, ByteArray>): Routerboard {
        // Four zero bytes come first; each entry then writes 0, tag, 0, length and value, so a
        // length above 255 would be cut to its low byte.
        val b = java.io.ByteArrayOutputStream().apply { write(ByteArray(4)) }
        for ((tag, v) in entries) b.apply { write(0); write(tag); write(0); write(v.size); write(v) }
        val data = b.toByteArray()
        // The sender address is set on the packet, and Routerboard reads ip from the sender rather
        // than the payload.
        return Routerboard(DatagramPacket(data, data.size, InetAddress.getByName("127.0.0.1"), 5678))
    }

    private val mac = 1 to byteArrayOf(2, 0, 0, 0, 0x88.toByte(), 0x0A)

    @Test
    fun anAnnouncementIsReadByTag() {
        // Tags 1, 5, 7 and 12 fill mac, identity, version and boardname, as the list compared
        // below shows.
        val rb = packet(mac, 5 to "Home".toByteArray(), 7 to "6.49".toByteArray(), 12 to "RB-X".toByteArray())
        assertEquals(listOf("02:00:00:00:88:0A", "Home", "6.49", "RB-X", "127.0.0.1"),
            listOf(rb.mac, rb.identity, rb.version, rb.boardname, rb.ip))
        assertTrue(rb.isRouterboard())
    }

    @Test
    fun aWrongLengthMacOrNoBoardNameIsNoRouter() {
        // A 5-byte MAC, or a packet without tag 12, makes isRouterboard false.
        assertFalse(packet(1 to ByteArray(5), 12 to "RB-X".toByteArray()).isRouterboard())
        assertFalse(packet(mac, 5 to "Home".toByteArray()).isRouterboard())
    }
}
