/*
 * Checks Kid's range arithmetic and status logic without a router. Ranges are flat lists of start
 * and end pairs in seconds of the day, and each day has a limited list and an unlimited one. Each
 * Kid wraps an empty Message, and Robolectric supplies the context that getStatusDesc needs for
 * its strings.
 */
package com.garlevan.android.mikrotikhome

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.more.models.Kid
import com.garlevan.android.mikrotikhome.modules.more.models.Kid.Weekday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The schedule rules of a kid that the kid-control screens rest on. */
@RunWith(RobolectricTestRunner::class)
class KidTest {
    /**
     * Gives every weekday and weekend day the same lists. By default the unlimited list equals the
     * limited one, which reads as not rate limited.
     */
    private fun kid(limited: List<Int>, unlimited: List<Int> = limited) = Kid(Message()).apply {
        setWeekdayRanges(limited.toMutableList(), unlimited.toMutableList())
        setWeekendRanges(limited.toMutableList(), unlimited.toMutableList())
    }

    private fun ranges(vararg v: Int) = v.toMutableList()

    @Test
    fun rangesMergeSplitAndIntersect() {
        // Overlapping ranges merge: [0,100] and [200,300] plus [50,250] become [0,300]. Removing a
        // hole splits one range in two, and removing the whole range leaves the list empty.
        assertEquals(listOf(0, 300), ranges(0, 100, 200, 300).also { Kid.addRange(it, 50, 250) })
        assertEquals(listOf(0, 100, 200, 300), ranges(0, 100).also { Kid.addRange(it, 200, 300) })
        assertEquals(listOf(0, 30, 60, 100), ranges(0, 100).also { Kid.removeRange(it, 30, 60) })
        assertEquals(listOf(0, 50), ranges(0, 100).also { Kid.removeRange(it, 50, 150) })
        assertEquals(listOf<Int>(), ranges(0, 100).also { Kid.removeRange(it, 0, 100) })
        // Ranges that only touch at 100 share nothing.
        assertEquals(listOf(50, 100), Kid.intersectRanges(intArrayOf(0, 100), intArrayOf(50, 200), Weekday.MONDAY))
        assertEquals(listOf<Int>(), Kid.intersectRanges(intArrayOf(0, 100), intArrayOf(100, 200), Weekday.MONDAY))
    }

    @Test
    fun aSimpleScheduleReadsBackAsStartAndEnd() {
        assertEquals(Pair(25200, 73800), kid(listOf(25200, 73800)).getWeekdayRange())
        // 22:00 to 06:00 is saved as two pieces of the day.
        val overnight = kid(listOf(0, 21600, 79200, 86400))
        // The two pieces read back as one span with start 79200 and end 21600, the end before the
        // start.
        assertEquals(Pair(79200, 21600), overnight.getWeekendRange())
        assertFalse(overnight.hasAdvancedRanges())
        assertFalse(overnight.weekdaysIsLimited())
        // An empty unlimited list makes the weekdays count as limited.
        assertTrue(kid(listOf(25200, 73800), listOf()).weekdaysIsLimited())
    }

    @Test
    fun timetableEditsKeepTheUnlimitedTimeInsideTheAllowedTime() {
        val k = kid(Kid.defaultRange)
        // Blocking cuts the same hole out of both lists.
        k.blockRange(Weekday.MONDAY, 43200, 46800)
        assertEquals(listOf(28800, 43200, 46800, 75600), k.mon.toList())
        assertEquals(listOf(28800, 43200, 46800, 75600), k.tur_mon.toList())
        // Allowing limited time extends only mon, from 21:00 to 22:00; tur_mon is left as it was.
        k.allowLimitedRange(Weekday.MONDAY, 75600, 79200)
        assertEquals(listOf(28800, 43200, 46800, 79200), k.mon.toList())
        assertEquals(listOf(28800, 43200, 46800, 75600), k.tur_mon.toList())
        // Unlimited time fills the hole in both lists, so each merges back into one range, and
        // tur_mon still stays within mon.
        k.allowUnlimitedRange(Weekday.MONDAY, 43200, 46800)
        assertEquals(listOf(28800, 79200), k.mon.toList())
        assertEquals(listOf(28800, 75600), k.tur_mon.toList())
        // Monday now differs from the other days, which counts as advanced.
        assertTrue(k.hasAdvancedRanges())
    }

    @Test
    fun templatesAndCopiesFillEveryDay() {
        val always = kid(Kid.fullRange)
        val copy = Kid(Message()).apply { copyRanges(kid(Kid.defaultRange)) }
        Kid.weekdays.forEach {
            assertEquals(listOf(0, 86400), always.getLimitedRange(it).toList())
            assertEquals(listOf(28800, 75600), copy.getLimitedRange(it).toList())
            assertEquals(listOf(28800, 75600), copy.getUnlimitedRange(it).toList())
        }
    }

    @Test
    fun blockedOutsideTheAllowedTimeAndPausedFirst() {
        val k = kid(Kid.defaultRange)
        // The start, 28800, is allowed while the second before it is blocked, and the end, 75600,
        // is not blocked either. A kid with no ranges at all is blocked.
        assertTrue(k.shouldBeBlocked(Weekday.MONDAY, 28799))
        assertFalse(k.shouldBeBlocked(Weekday.MONDAY, 28800))
        assertFalse(k.shouldBeBlocked(Weekday.SUNDAY, 75600))
        assertTrue(Kid(Message()).shouldBeBlocked(Weekday.MONDAY, 43200))
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Internet allowed", k.getStatusDesc(context).text)
        // The status order is limited over allowed, blocked over limited, and paused over
        // everything, shown by the pause icon.
        k.msg.addField(NovaKc.IS_LIMITED, true)
        assertEquals("Rate limited", k.getStatusDesc(context).text)
        k.blocked = true
        assertEquals("Internet blocked", k.getStatusDesc(context).text)
        k.paused = true
        assertEquals(R.drawable.ic_baseline_pause_24, k.getStatusDesc(context).icon)
    }
}
