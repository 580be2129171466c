/*
 * Drives the kid-control screens of a logged-in RouterActivity under Robolectric and checks both
 * what the screens show and what lands in the router's object lists. Each test starts a
 * RouterSession, logs in, opens the More tab and its Kid control entry, and then taps rows,
 * dialogs and title buttons; helpers find views by their text and walk up to the row that holds
 * them. Router state is read and set directly through router.objects, so a test can change a kid
 * behind the screen and then wait, through waitFor, for the screen or the router to catch up. The
 * session is closed after each test.
 */
package com.garlevan.android.mikrotikhome

import RouterStub
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.garlevan.android.mikrotikhome.RouterSession.Companion.atHome
import com.garlevan.android.mikrotikhome.RouterSession.Companion.waitFor
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlDeviceListFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlUserFragment
import androidx.fragment.app.Fragment
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Switch
import android.widget.TimePicker
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.ClockFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlTimecircleFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlTimetableFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.views.TimeCircleCanvas
import com.garlevan.android.mikrotikhome.modules.kidcontrol.views.TimeTableCanvas
import kotlin.math.cos
import kotlin.math.sin
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Kid control, reached from the More tab, against the router stand-in's kids and devices. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class KidControlTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own session and router,
     * and one test's edits never reach another.
     */
    private val session = RouterSession().start()
    private val router = session.router
    /**
     * These are field keys for get and put on the router's message objects. timeSun and truSun are
     * the Sunday keys, and the other days follow at +1 (Monday) through +6 (Saturday).
     */
    private val stdId = 0x08FE0001
    private val name = 0x20FE0010
    private val timeSun = 0x8800000A.toInt()
    private val truSun = 0x88000014.toInt()
    private val isPaused = 0x00000067
    private val userId = 0x08000003

    @After
    fun close() = session.close()

    /**
     * Finds a kid by the text under the name key in list "134,2". It returns null once that kid is
     * gone, which the rename and removal tests wait on.
     */
    private fun kid(kidName: String) = router.objects("134,2").firstOrNull { it.get(name) == kidName }

    /** Anna may use the internet at any time, at full rate. */
    private fun annaAlwaysAllowed() = (0 until 7).forEach {
        // Sets both arrays to 0..86400 for each of the seven days; put returns the message, so the
        // two puts chain.
        kid("Anna")!!.put(timeSun + it, intArrayOf(0, 86400)).put(truSun + it, intArrayOf(0, 86400))
    }

    /**
     * The order matters: home must be reached before the More tab is picked, and the Kid control
     * entry must be shown before it is clicked. The function returns only once Anna's row has
     * loaded.
     */
    private fun kidControl(): RouterActivity {
        val act = session.logIn()
        assertTrue(waitFor(15) { atHome(act) })
        act.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        assertTrue(waitFor(5) { shown(act, "Kid control") != null })
        act.findViewById<View>(R.id.kidcontrolLayout).performClick()
        assertTrue(waitFor(15) { shown(act, "Anna", R.id.name) != null })
        return act
    }

    /**
     * Looks only under the activity's decor view, so dialog contents are searched with shownText
     * on the dialog's own views instead.
     */
    private fun shown(act: RouterActivity, text: String, id: Int = View.NO_ID) = shownText(act.window.decorView, text, id)

    /** A view in the same list row as the kid's name. */
    private fun <T : View> rowOf(act: RouterActivity, kidName: String, id: Int): T =
        generateSequence(shown(act, kidName, R.id.name) as View?) { it.parent as? View }.first { it.id == R.id.clickarea }.findViewById(id)

    private fun status(act: RouterActivity, kidName: String) = rowOf<android.widget.TextView>(act, kidName, R.id.status).text.toString()

    /**
     * Fails with a cast error if the newest dialog is not a framework AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private inline fun <reified T : Fragment> screen(act: RouterActivity): View {
        // Waits until a resumed fragment of type T exists, then takes the last fragment of that
        // type in the manager's list; requireView throws if its view is not yet created.
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.any { it is T && it.isResumed } })
        return act.supportFragmentManager.fragments.filterIsInstance<T>().last().requireView()
    }

    private fun openDetails(act: RouterActivity, kidName: String): View {
        rowOf<View>(act, kidName, R.id.clickarea).performClick()
        return screen<KidControlUserFragment>(act)
    }

    private fun editDialog(details: View): AlertDialog {
        details.findViewById<View>(R.id.rightTitleButton).performClick()
        // A condition that never holds turns this wait into a pause, giving the dialog time to
        // appear.
        waitFor(1) { false }
        return latestDialog()
    }

    /** Draws the view as the screen would, so that it knows where its parts are. */
    private fun <T : View> drawn(v: T): T = v.apply { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }

    private fun touch(v: View, fromX: Float, fromY: Float, toX: Float, toY: Float, move: Boolean = true) {
        // All three events share one down time; the move and up events come 50 and 100 ms later.
        // With move set to false, only down and up are sent, which makes a plain tap.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        if (move) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0))
        // This pause lets the touch handlers, and any dialog they open, run before the caller goes
        // on.
        waitFor(1) { false }
    }

    /** The schedule of the open details screen (time circle or timetable). */
    private fun openSchedule(details: View) {
        // The edit button can appear only after the details have loaded, hence the wait.
        assertTrue(waitFor(5) { details.findViewById<View?>(R.id.editButton) != null })
        details.findViewById<View>(R.id.editButton).performClick()
    }

    /** The weekday (0) or weekend (1) page of the time circle. */
    private fun clockPage(act: RouterActivity, page: Int): View {
        // Waits for the page fragment tagged f0 or f1 to be laid out, because a drag needs real
        // sizes.
        assertTrue(waitFor(5) { act.supportFragmentManager.findFragmentByTag("f$page")?.view?.isLaidOut == true })
        return (act.supportFragmentManager.findFragmentByTag("f$page") as ClockFragment).requireView()
    }

    /** Drags a knob of the time circle to the given minute of the day (15-minute steps). */
    private fun dragKnob(circle: TimeCircleCanvas, first: Boolean, minute: Int) {
        // Drawing first lets the canvas compute knobPoint1 and knobPoint2, where the drag starts.
        drawn(circle)
        val knob = if (first) circle.knobPoint1 else circle.knobPoint2
        // A little past the step, on the dial at minute/4 degrees clockwise from the top.
        val a = Math.toRadians((minute + 2) / 4.0)
        // For 07:00, minute 420 gives (420 + 2) / 4 = 105.5 degrees; the radius used is a third of
        // the view's width.
        val r = circle.width / 3f
        // sin gives x and minus cos gives y, because screen y grows downward. Both use width/2 as
        // the centre, treating the view as square.
        touch(circle, knob.x, knob.y, circle.width / 2f + r * sin(a).toFloat(), circle.width / 2f - r * cos(a).toFloat())
    }

    /**
     * Devices are looked up in list "134,1" by stdId; first throws if no device has that id.
     */
    private fun device(id: Int) = router.objects("134,1").first { it.get(stdId) == id }

    @Test
    fun theListGroupsKidsWithStatusAndRates() {
        annaAlwaysAllowed()
        // Ben is added already paused, so that the second group has a member.
        router.objects("134,2").add(RouterStub.Msg().put(stdId, 3).put(name, "Ben").put(isPaused, true))
        val act = kidControl()
        // Anna's laptop downloads at 1.5 Mbit/s.
        assertTrue(waitFor(10) { rowOf<android.widget.TextView>(act, "Anna", R.id.rateDown).text == "1.5 Mbps" })
        assertEquals("Internet allowed", status(act, "Anna"))
        assertEquals("Paused", status(act, "Ben"))
        assertTrue(shown(act, "Active") != null && shown(act, "Paused or blocked") != null)
        // The system-dummy user, which receives unassigned devices, must not get a row of its own.
        assertTrue(shown(act, "system-dummy") == null)
    }

    @Test
    fun kidsShowOnARouterWithoutDevices() {
        // With list "134,1" empty, Anna owns no device, and her rate shows as 0 bps.
        router.objects("134,1").clear()
        annaAlwaysAllowed()
        val act = kidControl()
        assertEquals("0 bps", rowOf<android.widget.TextView>(act, "Anna", R.id.rateDown).text)
    }

    @Test
    fun addingAKidWithTheDefaultTemplate() {
        val act = kidControl()
        // The title button on the list screen opens the add dialog; the pause after it lets the
        // dialog show before it is read.
        screen<KidControlFragment>(act).findViewById<View>(R.id.rightTitleButton).performClick()
        waitFor(1) { false }
        latestDialog().findViewById<EditText>(R.id.name).setText("Carl")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The new kid reaches the router asynchronously, so the test polls for it.
        assertTrue(waitFor(10) { kid("Carl") != null })
        // 08:00 to 21:00 on every day, at full rate.
        (0 until 7).forEach {
            assertArrayEquals(intArrayOf(28800, 75600), kid("Carl")!!.get(timeSun + it) as IntArray)
            assertArrayEquals(intArrayOf(28800, 75600), kid("Carl")!!.get(truSun + it) as IntArray)
        }
        assertTrue(waitFor(5) { shown(act, "Carl", R.id.name) != null })
    }

    @Test
    fun theStatusIconPausesAndResumes() {
        annaAlwaysAllowed()
        val act = kidControl()
        rowOf<ImageView>(act, "Anna", R.id.icon).performClick()
        // Each tap flips the paused flag on the router first; the row's status text follows
        // afterwards.
        assertTrue(waitFor(10) { kid("Anna")!!.get(isPaused) == true })
        assertTrue(waitFor(5) { status(act, "Anna") == "Paused" })
        rowOf<ImageView>(act, "Anna", R.id.icon).performClick()
        assertTrue(waitFor(10) { kid("Anna")!!.get(isPaused) == false })
        assertTrue(waitFor(5) { status(act, "Anna") == "Internet allowed" })
    }

    @Test
    fun aPauseTheRouterRefusesIsReported() {
        val act = kidControl()
        // Item 1 is removed from list "134,2" after the list is shown, so the screen still offers
        // a row the router no longer has, and the router's refusal text must reach a toast.
        router.remove("134,2", 1)
        rowOf<ImageView>(act, "Anna", R.id.icon).performClick()
        assertTrue(waitFor(10) { ShadowToast.getTextOfLatestToast() == "no such item" })
    }

    @Test
    fun detailsFollowTheRouter() {
        annaAlwaysAllowed()
        val act = kidControl()
        val details = openDetails(act, "Anna")
        assertTrue(waitFor(10) { shownText(details, "1 of 1 devices active") != null && shownText(details, "1.5 Mbps") != null })
        assertTrue(shownText(details, "Internet allowed") != null)
        // The screen asks for the kid every second.
        kid("Anna")!!.put(isPaused, true)
        assertTrue(waitFor(10) { shownText(details, "Paused") != null })
        // Back must pop the details screen off the fragment stack.
        act.onBackPressed()
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.none { it is KidControlUserFragment } })
    }

    @Test
    fun renamingAKid() {
        val act = kidControl()
        val details = openDetails(act, "Anna")
        val dialog = editDialog(details)
        dialog.findViewById<EditText>(R.id.name).setText("Annie")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Both the router and the open details screen must pick up the new name.
        assertTrue(waitFor(10) { kid("Annie") != null })
        assertTrue(waitFor(5) { shownText(details, "Annie") != null })
    }

    @Test
    fun removingAKid() {
        val act = kidControl()
        val details = openDetails(act, "Anna")
        // The edit dialog's neutral button opens a second, confirming dialog; only that dialog's
        // positive button deletes the kid.
        editDialog(details).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor(1) { false }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor(10) { kid("Anna") == null })
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.none { it is KidControlUserFragment } })
        // The removal must both close the details screen and drop the kid's row from the list.
        assertTrue(waitFor(5) { shown(act, "Anna", R.id.name) == null })
    }

    @Test
    fun assigningDevices() {
        val act = kidControl()
        val details = openDetails(act, "Anna")
        assertTrue(waitFor(5) { shownText(details, "Manage devices") != null })
        shownText(details, "Manage devices")!!.performClick()
        val list = screen<KidControlDeviceListFragment>(act)
        // Every row, titles included, has its own stable id.
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView).adapter!!
        assertEquals(rows.itemCount, (0 until rows.itemCount).map(rows::getItemId).toSet().size)
        // Phone and TV are ticked, the laptop unticked, each by a touch on its check box.
        for (d in listOf("Phone", "TV", "Laptop")) {
            // Climbs from the device's name view to the row's background view, which is the view
            // that receives the touch.
            val row = generateSequence(shownText(list, d, R.id.name) as View?) { it.parent as? View }.first { it.id == R.id.background }
            val box = row.findViewById<View>(R.id.checkBox)
            // The window locations of the row and the box give the box's centre in row
            // coordinates, which is what dispatchTouchEvent on the row expects.
            val (r, b) = IntArray(2).also { row.getLocationInWindow(it) } to IntArray(2).also { box.getLocationInWindow(it) }
            val x = b[0] - r[0] + box.width / 2f
            val y = b[1] - r[1] + box.height / 2f
            // Start and end are the same point, so the touch acts on the box as a tap rather than
            // a drag.
            touch(row, x, y, x, y)
        }
        // The title button saves the ticks to the router.
        list.findViewById<View>(R.id.rightTitleButton).performClick()
        assertTrue(waitFor(10) { device(2).get(userId) == 1 && device(3).get(userId) == 1 })
        // The laptop goes back to the system-dummy user.
        assertTrue(waitFor(5) { device(1).get(userId) == 2 })
        // This wait is not asserted; the exact text is checked below on the value view beside the
        // label, found through the label's parent.
        waitFor(5) { shownText(details, "2 of 2 devices active") != null }
        val count = (shownText(details, act.getString(R.string.kidcontrol_active_devices))!!.parent as View).findViewById<android.widget.TextView>(R.id.value)
        assertEquals("2 of 2 devices active", count.text.toString())
    }

    @Test
    fun aSimpleScheduleIsSavedAndReadBack() {
        val act = kidControl()
        val details = openDetails(act, "Anna")
        openSchedule(details)
        val circle = screen<KidControlTimecircleFragment>(act)
        // The first child of the weekday page's container is the time circle.
        val weekdays = clockPage(act, 0).findViewById<android.view.ViewGroup>(R.id.timetableContainer).getChildAt(0) as TimeCircleCanvas
        // The start knob goes to 07:00 and the end knob to 20:30, which the router stores as 420 ×
        // 60 = 25200 and 1230 × 60 = 73800.
        dragKnob(weekdays, true, 7 * 60)
        dragKnob(weekdays, false, 20 * 60 + 30)
        // Weekends at a limited rate.
        clockPage(act, 1).findViewById<Switch>(R.id.limitSwitch).performClick()
        circle.findViewById<View>(R.id.rightTitleButton).performClick()
        assertTrue(waitFor(10) { ShadowToast.getTextOfLatestToast() == "Schedule saved" })
        // Monday through Friday get the new range in both arrays, and Sunday keeps its old range.
        // Saturday's truSun array is empty, because the weekend is now rate limited.
        assertArrayEquals(intArrayOf(25200, 73800), kid("Anna")!!.get(timeSun + 1) as IntArray)
        (1..5).forEach { assertArrayEquals(intArrayOf(25200, 73800), kid("Anna")!!.get(truSun + it) as IntArray) }
        assertArrayEquals(intArrayOf(28800, 75600), kid("Anna")!!.get(timeSun) as IntArray)
        assertArrayEquals(intArrayOf(), kid("Anna")!!.get(truSun + 6) as IntArray)
        act.onBackPressed()
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.none { it is KidControlTimecircleFragment } })
        // Reopening reads the saved kid back: the knobs in minutes, 420 and 1230, and the
        // weekend's limit switch on.
        openSchedule(details)
        screen<KidControlTimecircleFragment>(act)
        val reopened = clockPage(act, 0).findViewById<android.view.ViewGroup>(R.id.timetableContainer).getChildAt(0) as TimeCircleCanvas
        assertEquals(listOf(420, 1230), listOf(reopened.knob1, reopened.knob2))
        assertTrue(clockPage(act, 1).findViewById<Switch>(R.id.limitSwitch).isChecked)
    }

    @Test
    @Config(qualifiers = "w320dp-h2000dp")
    fun theTimeCircleFitsANarrowScreenAndKnobsTogetherShowTheWholeDay() {
        val act = kidControl()
        openSchedule(openDetails(act, "Anna"))
        screen<KidControlTimecircleFragment>(act)
        val page = clockPage(act, 0)
        val circle = page.findViewById<android.view.ViewGroup>(R.id.timetableContainer).getChildAt(0) as TimeCircleCanvas
        // The layout width is set once the circle is sized to its page, and it must fit inside the
        // page's padding on a 320dp screen.
        assertTrue(waitFor(5) { circle.layoutParams.width > 0 })
        assertTrue(circle.layoutParams.width <= page.width - page.paddingLeft - page.paddingRight)
        // The end knob onto the start knob (08:00): the whole day, 24 HR 0 MIN.
        dragKnob(circle, false, 8 * 60)
        // Drawing into a fresh canvas lets Robolectric's canvas shadow record every text drawn,
        // which is read back below.
        val canvas = Canvas(Bitmap.createBitmap(circle.width, circle.height, Bitmap.Config.ARGB_8888))
        circle.draw(canvas)
        val texts = shadowOf(canvas).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text } }
        assertTrue(texts.containsAll(listOf("24", "HR ")))
    }

    @Test
    fun timetableTouchesOpenTheirDialogs() {
        val act = kidControl()
        openSchedule(openDetails(act, "Anna"))
        screen<KidControlTimecircleFragment>(act).findViewById<View>(R.id.btnDetailed).performClick()
        val table = drawn(screen<KidControlTimetableFragment>(act)
            .findViewById<android.view.ViewGroup>(R.id.timetableContainer).getChildAt(0) as TimeTableCanvas)
        // This is the middle of the third column, Monday.
        val x = table.x_step * 2.5f
        // A drag from 13:00 up past the first hour row starts at 00:00.
        touch(table, x, table.y_step * 14 + 2, x, table.y_step / 2)
        val picker = ShadowDialog.getLatestDialog()
        assertEquals(listOf(0, 0), picker.findViewById<TimePicker>(R.id.timePickerFrom).let { listOf(it.hour, it.minute) })
        picker.findViewById<View>(R.id.btnCancel).performClick()
        // A tap that moves within its slot, then a tap without a move: each opens the day copy.
        touch(table, x, table.y_step * 14 + 2, x, table.y_step * 14 + 3)
        val days = ShadowDialog.getLatestDialog()
        assertTrue(days.findViewById<View>(R.id.btn1) != null)
        days.dismiss()
        // With move set to false, only down and up are sent; row 16 is the 15:00 slot, and it must
        // open a new day-copy dialog.
        touch(table, x, table.y_step * 16 + 2, x, table.y_step * 16 + 2, move = false)
        // The identity check !== proves this dialog is a new one, not the one dismissed above.
        assertTrue(ShadowDialog.getLatestDialog() !== days && ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn1) != null)
    }

    @Test
    fun aDetailedBlockIsSavedAndOpensTheTimetable() {
        val act = kidControl()
        val details = openDetails(act, "Anna")
        openSchedule(details)
        screen<KidControlTimecircleFragment>(act).findViewById<View>(R.id.btnDetailed).performClick()
        val table = drawn(screen<KidControlTimetableFragment>(act)
            .findViewById<android.view.ViewGroup>(R.id.timetableContainer).getChildAt(0) as TimeTableCanvas)
        // Monday is the third column (hours, Sunday, Monday); a row per hour under the day names.
        val x = table.x_step * 2.5f
        // Drags from Monday's 12:00 row to its 13:00 row; the picker is then set to exactly 12:00
        // to 13:00.
        touch(table, x, table.y_step * 13 + 2, x, table.y_step * 14 + 2)
        val picker = ShadowDialog.getLatestDialog()
        picker.findViewById<TimePicker>(R.id.timePickerFrom).apply { hour = 12; minute = 0 }
        picker.findViewById<TimePicker>(R.id.timePickerTo).apply { hour = 13; minute = 0 }
        // btnNext is pressed twice before the dialog with the Block option is read.
        picker.findViewById<View>(R.id.btnNext).performClick()
        picker.findViewById<View>(R.id.btnNext).performClick()
        waitFor(1) { false }
        shownText(ShadowDialog.getLatestDialog().window!!.decorView, "Block")!!.performClick()
        screen<KidControlTimetableFragment>(act).findViewById<View>(R.id.rightTitleButton).performClick()
        // Leaving before the reply: it still shows its toast.
        act.onBackPressed()
        assertTrue(waitFor(10) { ShadowToast.getTextOfLatestToast() == "Schedule saved" })
        // 08:00 to 21:00 minus 12:00 to 13:00 (43200 to 46800) leaves two pieces, the same in both
        // arrays, while Tuesday keeps its single range.
        val blocked = intArrayOf(28800, 43200, 46800, 75600)
        assertArrayEquals(blocked, kid("Anna")!!.get(timeSun + 1) as IntArray)
        assertArrayEquals(blocked, kid("Anna")!!.get(truSun + 1) as IntArray)
        assertArrayEquals(intArrayOf(28800, 75600), kid("Anna")!!.get(timeSun + 2) as IntArray)
        assertTrue(waitFor(5) { act.supportFragmentManager.fragments.none { it is KidControlTimetableFragment } })
        // Monday differs from the other weekdays now: the schedule opens as the timetable.
        waitFor(2) { false }
        openSchedule(details)
        // Switching to the simple view must bring the time circle back.
        screen<KidControlTimetableFragment>(act).findViewById<View>(R.id.btnSimple).performClick()
        screen<KidControlTimecircleFragment>(act)
    }
}
