package com.garlevan.android.mikrotikhome

import RouterStub
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlUserFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Kid control, reached from the More tab, against the router stand-in's kids and devices. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class KidControlTest {
    private val session = RouterSession().start()
    private val router = session.router
    private val stdId = 0x08FE0001
    private val name = 0x20FE0010
    private val timeSun = 0x8800000A.toInt()
    private val truSun = 0x88000014.toInt()
    private val isPaused = 0x00000067

    @After
    fun close() = session.close()

    private fun kid(kidName: String) = router.objects("134,2").firstOrNull { it.get(name) == kidName }

    /** Anna may use the internet at any time, at full rate. */
    private fun annaAlwaysAllowed() = (0 until 7).forEach {
        kid("Anna")!!.put(timeSun + it, intArrayOf(0, 86400)).put(truSun + it, intArrayOf(0, 86400))
    }

    private fun kidControl(): RouterActivity {
        val act = session.logIn()
        assertTrue(waitFor(15) { atHome(act) })
        act.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        assertTrue(waitFor(5) { shown(act, "Kid control") != null })
        act.findViewById<View>(R.id.kidcontrolLayout).performClick()
        assertTrue(waitFor(10) { shown(act, "Anna", R.id.name) != null })
        return act
    }

    private fun shown(act: RouterActivity, text: String, id: Int = View.NO_ID) = shownText(act.window.decorView, text, id)

    /** A view in the same list row as the kid's name. */
    private fun <T : View> rowOf(act: RouterActivity, kidName: String, id: Int): T =
        generateSequence(shown(act, kidName, R.id.name) as View?) { it.parent as? View }.first { it.id == R.id.clickarea }.findViewById(id)

    private fun status(act: RouterActivity, kidName: String) = rowOf<android.widget.TextView>(act, kidName, R.id.status).text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun theListGroupsKidsWithStatusAndRates() {
        annaAlwaysAllowed()
        router.objects("134,2").add(RouterStub.Msg().put(stdId, 3).put(name, "Ben").put(isPaused, true))
        val act = kidControl()
        // Anna's laptop downloads at 1.5 Mbit/s.
        assertTrue(waitFor(10) { rowOf<android.widget.TextView>(act, "Anna", R.id.rateDown).text == "1.5 Mbps" })
        assertEquals("Internet allowed", status(act, "Anna"))
        assertEquals("Paused", status(act, "Ben"))
        assertTrue(shown(act, "Active") != null && shown(act, "Paused or blocked") != null)
        assertTrue(shown(act, "system-dummy") == null)
    }
}
