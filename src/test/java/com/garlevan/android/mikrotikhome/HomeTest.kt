/*
 * Checks the Home tab after logging in through a RouterSession, mostly by waiting for view texts
 * to match. Most tests change router.settings or the router's object lists before logging in, so
 * the app's first load sees the change. The remaining tests cover quick setup on a default
 * configuration, the offer to turn on device detection, and noticing a newer version.
 */
package com.garlevan.android.mikrotikhome

import RouterStub
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.text
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The Home tab after login, against the router stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val session = RouterSession().start()
    private val router = session.router

    @After
    fun close() = session.close()

    /**
     * Every check starts from Home, which must be reached within 15 s of login.
     */
    private fun home(): RouterActivity = session.logIn().also { act -> assertTrue(waitFor(15) { atHome(act) }) }

    @Test
    fun overviewShowsTheRouter() {
        val act = home()
        // Three of the four devices have a bridge host, so three are connected.
        assertTrue(waitFor(10) { text(act, R.id.deviceCountText) == "3 devices connected" })
        assertTrue(waitFor(5) { text(act, R.id.cpuLoadText).matches(Regex("\\d+%")) })
        // The title is the model name, not the raw board setting.
        assertEquals("hAP ac\u00B2", text(act, R.id.titleText))
        assertTrue(text(act, R.id.statusText).endsWith("6.49"))
        // matches needs the whole string to fit, so this passes only while uptime carries no day
        // prefix.
        assertTrue(text(act, R.id.uptimeText).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertNotNull(act.findViewById<ImageView>(R.id.routerImage).drawable)
    }

    @Test
    fun aBoardNameWithAPlusIsKnown() {
        // A board string with a '+' and trailing parts must still give the short title RB4011; it
        // is set before login so the first load reads it.
        router.settings["board"] = "RB4011iGS+5HacQ2HnD-IN"
        val act = home()
        assertTrue(waitFor(10) { text(act, R.id.titleText) == "RB4011" })
    }

    @Test
    fun aRouterWithNoQuickSetModeStillLoads() {
        // No quick-set capability bit and no default configuration.
        router.settings["caps"] = "0"
        val act = home()
        assertTrue(waitFor(10) { text(act, R.id.cpuLoadText).matches(Regex("\\d+%")) })
    }

    @Test
    fun internetStatusAndRatesFollowTheRouter() {
        val act = home()
        assertTrue(waitFor(10) { text(act, R.id.internetStatusText) == "Internet available" })
        // downloadRate must show a decimal value in Mbps, while uploadRate only has to end in bps,
        // since its scale prefix may differ.
        assertTrue(waitFor(10) { text(act, R.id.downloadRate).matches(Regex("[\\d.]+ Mbps")) })
        assertTrue(text(act, R.id.uploadRate).endsWith("bps"))
    }

    @Test
    fun aRouterWithoutInternetSaysSo() {
        // The router's name check fails with errno 1 (server) or 2 (name not found).
        for ((internet, status) in listOf("down" to "No internet", "limited" to "Limited connection")) {
            // Each pass logs in again on the same session, with the new setting in place before
            // that login.
            router.settings["internet"] = internet
            val act = home()
            assertTrue(waitFor(10) { text(act, R.id.internetStatusText) == status })
        }
    }

    @Test
    fun anLteRouterShowsItsSignal() {
        // Quick-set mode 10 (LTE and one radio): RSRP -85 dBm and RSRQ -12 dB grade as good.
        router.settings["caps"] = "0x400"
        // The added object in list "120,10" carries the signal values and the name "LTE" that the
        // status title shows.
        router.objects("120,10").add(RouterStub.Msg().put(0x00FE000A, false).put(0x080003ED, -85)
            .put(0x080003EE, -120).put(0x200003F2, "LTE"))
        val act = home()
        assertTrue(waitFor(10) { text(act, R.id.internetStatusText) == "Good" })
        assertEquals("Mobile signal LTE", text(act, R.id.internetStatusTitle))
    }

    @Test
    fun aDefaultConfigurationOpensQuickSetup() {
        // Setting this flag on the first "24,8" object and emptying "134,2" gives a default
        // configuration with no system-dummy object before login.
        router.objects("24,8")[0].put(0x00000001, true)
        router.objects("134,2").clear()
        val act = session.logIn()
        // Device detection is turned on without asking, even while the screen's thread is busy.
        assertTrue((1..300).any { Thread.sleep(50); router.objects("134,2").any { it.get(0x20FE0010) == "system-dummy" } })
        assertTrue(waitFor(15) { act.supportFragmentManager.fragments.any { it is MtQsFragment } })
        assertTrue(act.isNewConfig())
        // No dialog may have been shown, so device detection was turned on without a prompt.
        assertEquals(null, ShadowDialog.getLatestDialog())
        // Back closes quick setup; Home then offers it again in its quick-setup cell.
        act.onBackPressed()
        assertTrue(waitFor(5) { act.findViewById<View?>(R.id.qsCell)?.visibility == View.VISIBLE })
    }

    @Test
    fun withoutDeviceDetectionTheAppOffersToTurnItOn() {
        router.objects("134,2").clear()
        val act = home()
        assertTrue(waitFor(10) { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor(10) { router.objects("134,2").any { it.get(0x20FE0010) == "system-dummy" } })
        assertTrue(waitFor(5) { act.getDummyUserId() != -1 })
    }

    @Test
    fun aNewerVersionIsNoticed() {
        // Puts 6.50 in the first object of list "24,24", above the 6.49 the status line shows, so
        // hasUpdates must become true.
        router.objects("24,24")[0].put(0x20000002, "6.50")
        val act = home()
        assertTrue(waitFor(10) { act.hasUpdates })
    }
}
