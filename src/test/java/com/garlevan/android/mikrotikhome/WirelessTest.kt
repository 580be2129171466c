/*
 * Drives the Wireless settings screen end to end under Robolectric against a test router, then
 * checks what the screen shows and which fields the router holds after a save. Each test logs in
 * through wireless() and edits rows by title with click() and typeAndSave(). It then leaves
 * through leaveAndSave() and saved(), in that order, since saved() only waits for the settings
 * fragment to close. Some tests preset router fields through qs before wireless(), so the screen
 * loads those values.
 */
package com.garlevan.android.mikrotikhome

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.modules.more.fragments.EnumFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.WirelessSettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** More > Wireless against the router stand-in's quick-set fields (mode 7: two radios, guest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class WirelessTest {
    /**
     * Started as the test object is built; JUnit builds a new instance for each test, so every
     * test gets its own session and router.
     */
    private val session = RouterSession().start()
    private val router = session.router
    /**
     * A getter, so each read looks up the router's current list again; the failing-save test
     * empties and refills that list, and index 0 throws while it is empty.
     */
    private val qs get() = router.objects("120,7")[0]

    @After
    fun close() = session.close()

    /** The settings row with that title (its clickable background). */
    private fun row(act: RouterActivity, title: String): View =
        generateSequence(shown(act, title) as View?) { it.parent as? View }.first { it.id == R.id.background }

    private fun value(act: RouterActivity, title: String) = row(act, title).findViewById<TextView>(R.id.value).text.toString()

    private fun click(act: RouterActivity, title: String) {
        row(act, title).performClick()
        // A condition that never holds makes waitFor a fixed pause, giving the click time to open
        // its screen or dialog before the next lookup.
        waitFor(1) { false }
    }

    /** Logs in, waits for the quick-set fields and opens More > Wireless. */
    private fun wireless(): RouterActivity {
        val act = session.logIn()
        // Up to 30 s for the home screen and for the quick-set message to carry the SSID "Home",
        // so the settings screen opens with the router's values in place.
        assertTrue(waitFor(30) { atHome(act) && act.qsmsg.get(NovaQs.AP_SSID, "") == "Home" })
        act.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        waitFor(1) { false }
        act.findViewById<View>(R.id.wirelessLayout).performClick()
        // The 2.4 GHz row appearing marks the screen as loaded.
        assertTrue(waitFor(5) { shown(act, "2.4 GHz network") != null })
        return act
    }

    /**
     * Throws when no dialog has been shown yet, because a null latest dialog cannot be cast.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Types into the open text dialog and presses Save; the field's error, if any. */
    private fun typeAndSave(text: String): String? {
        val d = dialog()
        d.findViewById<TextInputEditText>(R.id.textInput).setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(1) { false }
        // A dialog that closed means Save accepted the text, so null; while it stays open, the
        // layout's error text is returned, which may itself be null.
        return if (d.isShowing) d.findViewById<TextInputLayout>(R.id.textInputLayout).error?.toString() else null
    }

    /** Back to the wireless screen, Back again, and Yes on the save question. */
    private fun leaveAndSave(act: RouterActivity) {
        act.onBackPressed()
        assertTrue(waitFor(5) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        // Checks that the dialog is the save question, not a leftover edit dialog, before pressing
        // its positive button.
        assertEquals(act.getString(R.string.settings_wlan_save_confirm), shadowOf(dialog()).title.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun saved(act: RouterActivity) =
        waitFor(5) { act.supportFragmentManager.fragments.none { it is WirelessSettingsFragment } }

    @Test
    fun theScreenShowsTheRoutersWirelessState() {
        val act = wireless()
        assertEquals("Home", value(act, "2.4 GHz network"))
        assertEquals("Home-5G", value(act, "5 GHz network"))
        assertEquals("Off", value(act, "Guest network"))
        // The password row masks with a fixed eight bullets: the 12-character "homepassword" shows
        // as 8.
        assertEquals("\u2022".repeat(8), value(act, "Wi-Fi password"))
        // Polled, unlike the rows above, which are read once.
        assertTrue(waitFor(5) { value(act, "Country") == "Germany" })
    }

    @Test
    fun anSsidChangeIsSavedOnLeavingAndShownOnReopening() {
        val act = wireless()
        click(act, "2.4 GHz network")
        click(act, "Network name")
        // Null means the dialog closed; a name equal to the 5 GHz network's is accepted.
        assertNull(typeAndSave("Home-5G"))
        assertEquals("Home-5G", value(act, "Network name"))
        act.onBackPressed()
        // Back from the radio page must update the summary row before the screen is left.
        assertTrue(waitFor(5) { value(act, "2.4 GHz network") == "Home-5G" })
        leaveAndSave(act)
        assertTrue(saved(act))
        // The router has the new name while the field holding the old password keeps it, so the
        // save leaves unedited fields as they were.
        assertEquals("Home-5G", qs.get(0x2000025c))
        assertEquals("homepassword", qs.get(0x20000263))
        act.findViewById<View>(R.id.wirelessLayout).performClick()
        assertTrue(waitFor(5) { shown(act, "2.4 GHz network") != null })
        assertEquals("Home-5G", value(act, "2.4 GHz network"))
    }

    @Test
    fun editsEqualToTheRoutersValuesLeaveWithoutAsking() {
        val act = wireless()
        click(act, "Wi-Fi password")
        // Typing back the router's own password leaves nothing to save, so Back closes the screen
        // with no question.
        assertNull(typeAndSave("homepassword"))
        act.onBackPressed()
        assertTrue(saved(act))
        // The latest dialog is the dismissed password editor; a save question would have replaced
        // it and still be showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aPasswordIsEmptyOrAtLeastEightCharacters() {
        val act = wireless()
        click(act, "Wi-Fi password")
        // Five characters are refused with an error and the dialog stays open for the next try;
        // twelve are accepted.
        assertEquals("Password too short", typeAndSave("abcde"))
        assertNull(typeAndSave("new-password"))
        click(act, "Wi-Fi password")
        // An empty password is the one value under eight characters that is accepted; the row then
        // reads "Not set" and the router gets an empty string.
        assertNull(typeAndSave(""))
        assertEquals("Not set", value(act, "Wi-Fi password"))
        leaveAndSave(act)
        assertTrue(saved(act))
        assertEquals("", qs.get(0x20000263))
    }

    @Test
    fun aCountryIsFoundBySearchAndSaved() {
        val act = wireless()
        assertTrue(waitFor(5) { value(act, "Country") == "Germany" })
        click(act, "Country")
        // single() fails unless exactly one country list fragment is open.
        val enum = act.supportFragmentManager.fragments.filterIsInstance<EnumFragment>().single()
        val item = enum.requireView().findViewById<Toolbar>(R.id.toolbar).menu.getItem(0)
        item.expandActionView()
        (item.actionView as SearchView).setQuery("lat", false)
        waitFor(1) { false }
        // The lower-case query still finds Latvia, so the match ignores case, while Lithuania,
        // which lacks "lat", is filtered out.
        assertTrue(shown(act, "Latvia") != null && shown(act, "Lithuania") == null)
        generateSequence(shown(act, "Latvia") as View?) { it.parent as? View }.first { it.id == R.id.background }.performClick()
        assertTrue(waitFor(5) { shown(act, "Country") != null && value(act, "Country") == "Latvia" })
        leaveAndSave(act)
        assertTrue(saved(act))
        // The country reaches the router as a number, not as its name.
        assertEquals(428, qs.get(0x0800025f))
    }

    @Test
    fun theGuestNetworkIsSwitchedOnWithNameAndPassword() {
        val act = wireless()
        click(act, "Guest network")
        // Turns the guest network on before its name and password rows are edited.
        act.findViewById<Switch>(R.id.switch1).performClick()
        waitFor(1) { false }
        click(act, "Guest network name")
        assertNull(typeAndSave("Visitors"))
        click(act, "Guest WiFi Password")
        // The guest password dialog reuses the main Wi-Fi password title.
        assertEquals(act.getString(R.string.settings_wlan_password_title), shadowOf(dialog()).title.toString())
        // The same eight-character rule applies: "guest" (5) is refused, "guest-pass" (10)
        // accepted.
        assertEquals("Password too short", typeAndSave("guest"))
        assertNull(typeAndSave("guest-pass"))
        act.onBackPressed()
        // With the guest network on, its summary row shows the guest name instead of "Off".
        assertTrue(waitFor(5) { shown(act, "Guest network") != null && value(act, "Guest network") == "Visitors" })
        leaveAndSave(act)
        assertTrue(saved(act))
        assertEquals(true, qs.get(0x00000276))
        assertEquals("Visitors", qs.get(0x20000277))
        assertEquals("guest-pass", qs.get(0x2000027a))
        assertEquals(true, qs.get(0x00000278))
    }

    @Test
    fun aRadiosChannelAndBandComeFromTheRouter() {
        val act = wireless()
        click(act, "5 GHz network")
        // The status of the 5 GHz interface (wlan2, id 7).
        assertTrue(waitFor(5) { value(act, "Connected clients") == "1" })
        assertEquals("-105 dBm", value(act, "Noise floor"))
        assertEquals("auto", value(act, "Channel"))
        click(act, "Channel")
        // "auto" and the radio's default frequencies.
        assertEquals(listOf("auto", "Channel 36 (5180 MHz)", "Channel 40 (5200 MHz)", "Channel 44 (5220 MHz)",
            "Channel 48 (5240 MHz)"), shadowOf(dialog()).items.map { it.toString() })
        // Index 2 is the third item, "Channel 40 (5200 MHz)", after "auto" and channel 36.
        shadowOf(dialog()).clickOnItem(2)
        waitFor(1) { false }
        assertEquals("Channel 40 (5200 MHz)", value(act, "Channel"))
        click(act, "Band")
        // Only the bands the 5 GHz hardware has (A, N, AC).
        assertEquals(listOf("5GHz-A", "5GHz-only-N", "5GHz-A/N", "5GHz-A/N/AC", "5GHz-only-AC", "5GHz-N/AC"),
            shadowOf(dialog()).items.map { it.toString() })
        // Index 2 picks "5GHz-A/N".
        shadowOf(dialog()).clickOnItem(2)
        waitFor(1) { false }
        act.onBackPressed()
        assertTrue(waitFor(5) { shown(act, "5 GHz network") != null })
        leaveAndSave(act)
        assertTrue(saved(act))
        // The chosen channel is saved as its frequency, 5200, not as its number 40.
        assertEquals(5200, qs.get(0x08000285))
        assertEquals(-1, qs.get(0x08000282))
        assertEquals(5, qs.get(0x08000281))
        assertEquals(0, qs.get(0x0800025d))
    }

    @Test
    fun autoChannelAndTheTwoGhzBandsOfTheHardware() {
        // Presetting before login makes the 2.4 GHz radio load on 2437 MHz, which the Channel row
        // names as channel 6.
        qs.put(0x0800025d, 2437).put(0x0800025a, -1)
        val act = wireless()
        click(act, "2.4 GHz network")
        assertEquals("Channel 6 (2437 MHz)", value(act, "Channel"))
        click(act, "Channel")
        assertEquals(listOf("auto", "Channel 1 (2412 MHz)", "Channel 6 (2437 MHz)", "Channel 11 (2462 MHz)"),
            shadowOf(dialog()).items.map { it.toString() })
        // Index 0 is "auto", which the save writes as 0 to both preset fields.
        shadowOf(dialog()).clickOnItem(0)
        waitFor(1) { false }
        click(act, "Band")
        assertEquals(listOf("2GHz-B", "2GHz-only-G", "2GHz-B/G", "2GHz-only-N", "2GHz-B/G/N", "2GHz-G/N"),
            shadowOf(dialog()).items.map { it.toString() })
        // Closed without a choice, so the band takes no part in this save.
        dialog().dismiss()
        act.onBackPressed()
        assertTrue(waitFor(5) { shown(act, "2.4 GHz network") != null })
        leaveAndSave(act)
        assertTrue(saved(act))
        assertEquals(0, qs.get(0x0800025d))
        assertEquals(0, qs.get(0x0800025a))
    }

    @Test
    fun theQrCodeCarriesTheNetwork() {
        val act = wireless()
        row(act, "2.4 GHz network").findViewById<View>(R.id.rightImage).performClick()
        waitFor(1) { false }
        val d = dialog()
        assertEquals("Network: Home", d.findViewById<TextView>(R.id.subtitleText).text.toString())
        assertEquals("Password: homepassword", d.findViewById<TextView>(R.id.passwordText).text.toString())
        val bitmap = (d.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ZXing reads the dialog's bitmap back: getPixels gives ARGB ints, which
        // RGBLuminanceSource turns into grey levels for the binarizer.
        val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        // The common Wi-Fi join string: S is the SSID, T the security type and P the key, ending
        // with two semicolons.
        assertEquals("WIFI:S:Home;T:WPA;P:homepassword;;", code.text)
    }

    @Test
    fun anOpenGuestNetworksQrCodeCarriesNoKey() {
        // The guest network is on with a key left in its field, yet the QR dialog hides the
        // password line.
        qs.put(0x00000276, true).put(0x2000027a, "old-guest-key")
        val act = wireless()
        row(act, "Guest network").findViewById<View>(R.id.rightImage).performClick()
        waitFor(1) { false }
        assertEquals(View.GONE, dialog().findViewById<TextView>(R.id.passwordText).visibility)
    }

    @Test
    fun wpsAcceptPushesTheButton() {
        val act = wireless()
        shown(act, "WPS Accept")!!.performClick()
        assertTrue(waitFor(5) { router.settings["wps"] == "pushed" })
    }

    @Test
    fun aFailedSaveShowsTheRoutersErrorAndASilentOneDisconnects() {
        val act = wireless()
        click(act, "Wi-Fi password")
        assertNull(typeAndSave("new-password"))
        // The quick-set object is gone: the router refuses the SET and the screen stays.
        val saved = router.objects("120,7").toList()
        // With the object removed, the router refuses the save.
        router.objects("120,7").clear()
        leaveAndSave(act)
        assertTrue(waitFor(5) { ShadowToast.getTextOfLatestToast() == "no such path" })
        // After the refused save the settings fragment is still open, so the edit can be saved
        // again.
        assertTrue(act.supportFragmentManager.fragments.any { it is WirelessSettingsFragment })
        router.objects("120,7").addAll(saved)
        // A router that stops answering: the save gives up after 3 s and disconnects, before the
        // pollers' own 5 s timeout.
        router.setSilent(true)
        val start = System.currentTimeMillis()
        leaveAndSave(act)
        assertTrue(waitFor(10) { act.isFinishing })
        // 4800 ms covers the 3 s give-up plus slack and stays under the pollers' 5 s.
        assertTrue(System.currentTimeMillis() - start < 4800)
        assertEquals(act.getString(R.string.connection_timeod_out), ShadowToast.getTextOfLatestToast())
    }
}
