/*
 * Kid wraps a Message and reads and writes a kid-control profile through it: name, the paused,
 * blocked and limited flags, a rate limit, and two schedules for each weekday. Each schedule is a
 * flat int array of from,to pairs with values between 0 and MAX_TIME. The limited set is stored in
 * mon…sun and the unlimited set in tur_mon…tur_sun. Every property goes straight to msg, so the
 * only state kept outside it is the devices list. The companion helpers addRange, removeRange and
 * intersectRanges do the interval arithmetic. allowUnlimitedRange, allowLimitedRange and
 * blockRange combine those helpers, and after any of them a day's unlimited set lies within its
 * limited set.
 */
package com.garlevan.android.mikrotikhome.modules.more.models

import android.content.Context
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

/**
 * msg is kept by reference, so each setter below writes into the same Message the caller passed
 * in.
 */
class Kid(val msg: Message) {
  enum class DayGroup {
    WEEKDAYS,
    WEEKENDS,
  }

  /**
   * Sunday comes first, matching weekdays, so an ordinal does not equal its Calendar value
   * (Calendar.SUNDAY is 1, SUNDAY.ordinal is 0); convert with cal2kidWeekday and kid2calWeekday.
   */
  enum class Weekday {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
  }

  enum class TimeRange {
    UNLIMITED,
    LIMITED,
    BLOCKED
  }

  /**
   * One from,to pair, used while rebuilding a flat list in addRange and intersectRanges.
   */
  data class IntPair(
    val from: Int = 0,
    var to: Int = 0,
  )

  /**
   * Held outside msg, so update() and the field setters never change it.
   */
  var devices: MutableList<Device> = ArrayList()

  val id get() = msg.stdId

  var name: String
    get() {
      return msg.get(Nova.STD_NAME, "")
    }
    set(value) {
      msg.addField(Nova.STD_NAME, value)
    }

  var blocked: Boolean
    get() {
      return msg.get(NovaKc.IS_BLOCKED, false)
    }
    set(value) {
      msg.addField(NovaKc.IS_BLOCKED, value)
    }

  var paused: Boolean
    get() {
      return msg.get(NovaKc.IS_PAUSED, false)
    }
    set(value) {
      msg.addField(NovaKc.IS_PAUSED, value)
    }

  /**
   * Has no setter, so only a message merged through update() changes it.
   */
  val limited: Boolean
    get() {
      return msg.get(NovaKc.IS_LIMITED, false)
    }

  var rateLimit: String
    get() {
      return msg.get(NovaKc.RATE_LIMIT, "")
    }
    set(value) {
      msg.addField(NovaKc.RATE_LIMIT, value)
    }

  /**
   * Monday's limited set as flat pairs [from,to,...], with IntArray(0) as the fallback; tue
   * through sun share this layout.
   */
  var mon: IntArray
    get() {
      return msg.get(NovaKc.TIME_MON, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TIME_MON, value)
    }

  var tue: IntArray
    get() {
      return msg.get(NovaKc.TIME_TUE, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TIME_TUE, value)
    }

  var wed: IntArray
    get() {
      return msg.get(NovaKc.TIME_WED, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TIME_WED, value)
    }

  var thu: IntArray
    get() {
      return msg.get(NovaKc.TIME_THU, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TIME_THU, value)
    }

  var fri: IntArray
    get() {
      return msg.get(NovaKc.TIME_FRI, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TIME_FRI, value)
    }

  var sat: IntArray
    get() {
      return msg.get(NovaKc.TIME_SAT, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TIME_SAT, value)
    }

  var sun: IntArray
    get() {
      return msg.get(NovaKc.TIME_SUN, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TIME_SUN, value)
    }

  /**
   * Monday's unlimited set, in the same layout as mon; the range-editing methods keep it inside
   * mon.
   */
  var tur_mon: IntArray
    get() {
      return msg.get(NovaKc.TRU_MON, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TRU_MON, value)
    }

  var tur_tue: IntArray
    get() {
      return msg.get(NovaKc.TRU_TUE, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TRU_TUE, value)
    }

  var tur_wed: IntArray
    get() {
      return msg.get(NovaKc.TRU_WED, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TRU_WED, value)
    }

  var tur_thu: IntArray
    get() {
      return msg.get(NovaKc.TRU_THU, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TRU_THU, value)
    }

  var tur_fri: IntArray
    get() {
      return msg.get(NovaKc.TRU_FRI, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TRU_FRI, value)
    }

  var tur_sat: IntArray
    get() {
      return msg.get(NovaKc.TRU_SAT, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TRU_SAT, value)
    }

  var tur_sun: IntArray
    get() {
      return msg.get(NovaKc.TRU_SUN, IntArray(0))
    }
    set(value) {
      msg.addField(NovaKc.TRU_SUN, value)
    }

  /**
   * Filtered again on every access, so the result follows later changes to devices.
   */
  val activeDevices: List<Device>
    get() = devices.filter { !it.isDisconnected }

  companion object {
    val usersPath = intArrayOf(134, NovaKc.ID_USERS)
    val devicesPath = intArrayOf(134, NovaKc.ID_DEVICES)

    /**
     * One shared mutable list; addRange and removeRange clear and refill their argument, so
     * passing this list in changes it for every later reader. TIME_8 and TIME_21 are const, so
     * their values are inlined even though they are declared below.
     */
    val defaultRange = mutableListOf(TIME_8, TIME_21)
    val fullRange = mutableListOf(0, MAX_TIME)

    const val MAX_TIME = 86400

    private const val TIME_6 = 21600
    private const val TIME_7 = 25200
    private const val TIME_8 = 28800
    private const val TIME_21 = 75600
    private const val TIME_22 = 79200
    /**
     * Builds a new list on each access, so a caller may change it freely.
     */
    val weekdays get() = arrayListOf(Weekday.SUNDAY, Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY, Weekday.SATURDAY)

    /**
     * Any int other than Calendar's seven day constants falls back to SUNDAY.
     */
    fun cal2kidWeekday(day: Int): Weekday {
      return when (day) {
        Calendar.MONDAY -> Weekday.MONDAY
        Calendar.TUESDAY -> Weekday.TUESDAY
        Calendar.WEDNESDAY -> Weekday.WEDNESDAY
        Calendar.THURSDAY -> Weekday.THURSDAY
        Calendar.FRIDAY -> Weekday.FRIDAY
        Calendar.SATURDAY -> Weekday.SATURDAY
        Calendar.SUNDAY -> Weekday.SUNDAY
        else -> Weekday.SUNDAY
      }
    }

    fun kid2calWeekday(day: Weekday): Int {
      return when (day) {
        Weekday.MONDAY -> Calendar.MONDAY
        Weekday.TUESDAY -> Calendar.TUESDAY
        Weekday.WEDNESDAY -> Calendar.WEDNESDAY
        Weekday.THURSDAY -> Calendar.THURSDAY
        Weekday.FRIDAY -> Calendar.FRIDAY
        Weekday.SATURDAY -> Calendar.SATURDAY
        Weekday.SUNDAY -> Calendar.SUNDAY
      }
    }

    /**
     * Merges [from,to] into cur in place; cur must be an even-length flat list of sorted, disjoint
     * pairs. The first pair the new range touches absorbs it and any later pairs it reaches, and
     * all other pairs are copied. If none is touched, the range is appended and the final sort
     * moves it into place.
     */
    fun addRange(
      cur: MutableList<Int>,
      from: Int,
      to: Int,
    ) {
      val size = cur.count()
      var i = 0
      var stop = false
      val result = ArrayList<IntPair>()
      var from = from
      var to = to
      while (i < size) {
        val curFrom = cur[i++]
        val curTo = cur[i++]
        if (stop) {
          result.add(IntPair(curFrom, curTo))
          continue
        }
        // Before means the new range strictly covers the pair; After means its end falls in the
        // pair; Inside means its start does; Includer means it lies strictly within the pair, so
        // nothing changes.
        val overlapBefore = from < curFrom && to > curTo
        val overlapAfter = curFrom <= to && to <= curTo
        val overlapInside = curFrom <= from && from <= curTo
        val overlapIncluder = from > curFrom && to < curTo
        if (overlapIncluder) {
          result.add(IntPair(curFrom, curTo))
          stop = true
          continue
        }
        // stop stays false here, so later pairs are still tested against the new range.
        if (!overlapInside && !overlapBefore && !overlapAfter) {
          // just copy
          result.add(IntPair(curFrom, curTo))
          continue
        }

        // The new range starts inside this pair, so the merged range begins at the pair's start.
        if (overlapInside) {
          // merge with prev range
          from = curFrom
        }

        var newTo = to
        if (overlapBefore || overlapAfter) newTo = curTo

        // The range runs past this pair, so each following pair that starts at or before to is
        // absorbed. The first pair starting beyond to is stepped back over (i -= 2) so the outer
        // loop copies it. Example: cur [0,100,200,300,400,500] with (50,250) becomes
        // [0,300,400,500].
        if (to > curTo) {
          // find next till overlapped
          while (i < size) {
            val nextFrom = cur[i++]
            val nextTo = cur[i++]
            if (nextFrom > to) {
              i -= 2
              break
            }

            newTo = nextTo
          }
        }

        if (to > newTo) newTo = to

        result.add(IntPair(from, newTo))
        stop = true
      }
      // No pair was touched, so the range goes last even if it belongs first.
      if (!stop) {
        // just add this range to end
        result.add(IntPair(from, to))
      }

      // Each pair is written smaller value first, so a reversed from,to is stored the right way
      // round.
      cur.clear()
      for (elem in result) {
        if (elem.from < elem.to) {
          cur.add(elem.from)
          cur.add(elem.to)
        } else {
          cur.add(elem.to)
          cur.add(elem.from)
        }
      }

      // Sorting the flat ints keeps pairs intact only because they are disjoint after merging.
      // Example: [75600,86400] plus (0,25200) is appended as [75600,86400,0,25200] and sorts to
      // [0,25200,75600,86400].
      cur.sort()
    }

    /**
     * Cuts [from,to] out of every pair in cur, in place. Example: [28800,75600] minus
     * (43200,50400) gives [28800,43200,50400,75600].
     */
    fun removeRange(cur: MutableList<Int>, from: Int, to: Int) {
      val size = cur.count()
      var i = 0
      val result = ArrayList<Int>()
      while (i < size) {
        var curFrom = cur[i++]
        var curTo = cur[i++]

        // A pair entirely outside the removal is kept unchanged.
        if (to < curFrom || from > curTo) {
          result.add(curFrom)
          result.add(curTo)
          continue
        }

        // The removal starts inside the pair. If it also ends inside, the pair splits into
        // curFrom..from and to..curTo; otherwise the pair is cut to end at from.
        if (from > curFrom) {
          if (to < curTo) {
            result.add(curFrom)
            result.add(from)
             curFrom = to
          } else {
             curTo = from
          }
        } else {
          // The removal starts at or before the pair, so the pair's start moves up to to; if to is
          // at or past curTo, the length becomes zero or less.
          if (curFrom < to)
            curFrom = to

          if (curTo < from)
            curTo = from
        }

        // Leftovers of zero or negative length are dropped, so removing (0, MAX_TIME) empties the
        // list.
        if (curTo - curFrom > 0) {
          result.add(curFrom)
          result.add(curTo)
        }
      }

      cur.clear()
      cur.addAll(result)
    }

    /**
     * Adds the overlap of every setA pair with every setB pair, in setA order and then setB order,
     * and returns an empty list if either array is empty. Pairs that only touch at an end are
     * skipped. Example: A=[28800,75600], B=[0,36000,72000,86400] gives [28800,36000,72000,75600].
     */
    fun intersectRanges(setA: IntArray, setB: IntArray, weekday: Weekday): MutableList<Int> {
      val largeSet = ArrayList<IntPair>()
      val smallSet = ArrayList<IntPair>()
      val intersect = ArrayList<Int>()

      if (setA.count() == 0 || setB.count() == 0)
        return intersect

      var i = 0
      while (i < setA.count()) {
        val curFrom = setA[i++]
        // In an odd-length array the last value is paired with itself as a zero-length pair.
        val curTo = setA.getOrElse(i++) { curFrom }
        largeSet.add(IntPair(curFrom, curTo))
      }

      i = 0
      while (i < setB.count()) {
        val curFrom = setB[i++]
        val curTo = setB.getOrElse(i++) { curFrom }

        smallSet.add(IntPair(curFrom, curTo))
      }

      for (large in largeSet) {
        for (small in smallSet) {
          val noOverlap = small.to <= large.from || small.from >= large.to
          if (noOverlap)
            continue

          intersect.add(max(large.from, small.from))
          intersect.add(min(large.to, small.to))
        }
      }

      return intersect
    }

    /**
     * The declared return type is Any, so callers must cast the result to DayGroup.
     */
    fun getGroupForDay(day: Weekday): Any {
      return when (day) {
        Weekday.SUNDAY, Weekday.SATURDAY -> DayGroup.WEEKENDS
        else -> DayGroup.WEEKDAYS
      }
    }
  }

  data class StatusDesc(val icon: Int, val color: Int, val text: String)

  /**
   * The order of the checks sets precedence: a kid who is both paused and blocked shows the paused
   * status, and both states use the blocked colour.
   */
  fun getStatusDesc(context: Context): StatusDesc {
    return if (paused) {
      StatusDesc(R.drawable.ic_baseline_pause_24, R.color.kidcontrol_blocked,
                 context.getString(R.string.kidcontrol_internet_paused))
    } else if (blocked) {
      StatusDesc(R.drawable.ic_close_black_24dp, R.color.kidcontrol_blocked,
                 context.getString(R.string.kidcontrol_internet_blocked))
    } else if (limited) {
      StatusDesc(R.drawable.ic_check_black_24dp, R.color.kidcontrol_limited,
                 context.getString(R.string.kidcontrol_internet_limited))
    } else {
      StatusDesc(R.drawable.ic_check_black_24dp, R.color.kidcontrol_ok,
                 context.getString(R.string.kidcontrol_internet_available))
    }
  }

  /**
   * The getters read msg on every call, so the merged values show up at once.
   */
  fun update(message: Message) {
    msg.merge(message, false)
  }

  /**
   * A schedule counts as simple when Monday to Friday are identical, Saturday equals Sunday, and
   * the Monday and Sunday sets are each simple. Saturday needs no isSimpleRange check because it
   * must equal Sunday.
   */
  fun hasAdvancedRanges(): Boolean {
    // true if any day differs from standard
    if (!isSimpleRange(sun)) return true
    if (!isSimpleRange(tur_sun)) return true
    if (!sat.contentEquals(sun)) return true
    if (!tur_sat.contentEquals(tur_sun)) return true

    val tueToFri = arrayOf(Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY)
    val stdUnlimited = getUnlimitedRange(Weekday.MONDAY)
    val stdLimited = getLimitedRange(Weekday.MONDAY)

    if (!isSimpleRange(stdLimited) || !isSimpleRange(stdUnlimited))
      return true

    for (day in tueToFri) {
      if (!stdUnlimited.contentEquals(getUnlimitedRange(day)) ||
        !stdLimited.contentEquals(getLimitedRange(day))) {
        return true
      }
    }

    return false
  }

  /**
   * Zero or one pair is simple. Three or four values are simple only when they span 0 to MAX_TIME,
   * like [0,25200,75600,86400]; [28800,36000,72000,75600] fails because its min is 28800. Five or
   * more values are never simple.
   */
  private fun isSimpleRange(range: IntArray): Boolean {
    if (range.count() <= 2)
      return true
    if (range.count() > 4)
      return false
    if ((range.minOrNull() ?: -1) != 0)
      return false
    if ((range.maxOrNull() ?: -1) != MAX_TIME)
      return false
    return true
  }

  /**
   * Reads Monday's limited set only; Tuesday to Friday are not consulted.
   */
  fun getWeekdayRange(): Pair<Int, Int> {
    return getRange(getLimitedRange(Weekday.MONDAY))
  }

  fun getWeekendRange(): Pair<Int, Int> {
    return getRange(getLimitedRange(Weekday.SUNDAY))
  }

  /**
   * Looks only at the limited set, and both ends of each pair count as allowed. With
   * [28800,75600], time 75600 returns false and 75601 returns true; an empty set returns true for
   * every time.
   */
  fun shouldBeBlocked(weekday: Weekday, time: Int): Boolean {
    val range = getLimitedRange(weekday)
    var i = 0
    while (i < range.count()) {
      val curFrom = range[i++]
      val curTo = range.getOrElse(i++) { curFrom }

      if (curFrom <= time && time <= curTo)
        return false

    }

    return true
  }

  /**
   * Collapses a day's values to one from,to. A single pair is returned as is. For the split-day
   * form [0,25200,75600,86400], a range across midnight, the result is (75600, 25200).
   */
  private fun getRange(values: IntArray): Pair<Int, Int> {
    var from = -1
    var to = -1

    // With no values, (0,0) is returned.
    if (values.count() == 0)
      return Pair(0, 0)

    if (values.count() == 2)
      return Pair(values.first(), values.last())

    // In the general case the span runs from the smallest to the largest value, so
    // [28800,36000,72000,75600] gives (28800,75600).
    from = values.minOrNull() ?: from
    to = values.maxOrNull() ?: to

    if (from == 0 && to == MAX_TIME) {
      // only unlimited ranges
      for (i in 0..values.lastIndex step 2) {
        val a = values[i]
        val b = values[i + 1]

        // A pair starting at 0 supplies the end and a pair reaching MAX_TIME supplies the start,
        // so from > to marks the split form.
        if (a == 0) to = b
        else if (b == MAX_TIME) from = a
      }
    }

    return Pair(from, to)
  }

  /**
   * Returns the stored array for the day, and callers convert it with toMutableList before
   * editing.
   */
  fun getUnlimitedRange(day: Weekday): IntArray {
    return when (day) {
      Weekday.SUNDAY -> tur_sun
      Weekday.MONDAY -> tur_mon
      Weekday.TUESDAY -> tur_tue
      Weekday.WEDNESDAY -> tur_wed
      Weekday.THURSDAY -> tur_thu
      Weekday.FRIDAY -> tur_fri
      Weekday.SATURDAY -> tur_sat
    }
  }

  fun getLimitedRange(day: Weekday): IntArray {
    return when (day) {
      Weekday.SUNDAY -> sun
      Weekday.MONDAY -> mon
      Weekday.TUESDAY -> tue
      Weekday.WEDNESDAY -> wed
      Weekday.THURSDAY -> thu
      Weekday.FRIDAY -> fri
      Weekday.SATURDAY -> sat
    }
  }

  // A limited simple schedule is saved with no unlimited time (KidControlTimecircleFragment.save).
  fun weekdaysIsLimited(): Boolean {
    // Only Monday's unlimited set is checked.
    return tur_mon.isEmpty()
  }

  fun weekendsIsLimited(): Boolean {
    return tur_sun.isEmpty()
  }


  /**
   * The range is added to the limited set first, so intersectedTimes reads the updated set.
   * Existing unlimited time is clipped to limited time and then extended by the range.
   */
  fun allowUnlimitedRange(day: Weekday, from: Int, to: Int) {
    val lim = getLimitedRange(day).toMutableList()
    addRange(lim, from, to)
    setLimitedRange(day, lim)

    val unlim = intersectedTimes(day)
    addRange(unlim, from, to)
    setUnlimitedRange(day, unlim)
  }

  /**
   * Makes the range limited-only: it is added to the limited set and cut from the clipped
   * unlimited set.
   */
  fun allowLimitedRange(day: Weekday, from: Int, to: Int) {
    val lim = getLimitedRange(day).toMutableList()
    addRange(lim, from, to)
    setLimitedRange(day, lim)

    val unlim = intersectedTimes(day).toMutableList()
    removeRange(unlim, from, to)
    setUnlimitedRange(day, unlim)
  }

  /**
   * Cuts the range from both sets, so shouldBeBlocked returns true for times strictly inside it.
   */
  fun blockRange(day: Weekday, from: Int, to: Int) {
    val lim = getLimitedRange(day).toMutableList()
    removeRange(lim, from, to)
    setLimitedRange(day, lim)

    val unlim = intersectedTimes(day).toMutableList()
    removeRange(unlim, from, to)
    setUnlimitedRange(day, unlim)
  }

  /**
   * toIntArray makes a new array for each day, so the days do not share storage with each other or
   * with range.
   */
  fun setUnlimitedRange(day: Weekday, range: MutableList<Int>) {
    when (day) {
      Weekday.SUNDAY -> tur_sun = range.toIntArray()
      Weekday.MONDAY -> tur_mon = range.toIntArray()
      Weekday.TUESDAY -> tur_tue = range.toIntArray()
      Weekday.WEDNESDAY -> tur_wed = range.toIntArray()
      Weekday.THURSDAY -> tur_thu = range.toIntArray()
      Weekday.FRIDAY -> tur_fri = range.toIntArray()
      Weekday.SATURDAY -> tur_sat = range.toIntArray()
    }
  }

  fun setLimitedRange(day: Weekday, range: MutableList<Int>) {
    when (day) {
      Weekday.SUNDAY -> sun = range.toIntArray()
      Weekday.MONDAY -> mon = range.toIntArray()
      Weekday.TUESDAY -> tue = range.toIntArray()
      Weekday.WEDNESDAY -> wed = range.toIntArray()
      Weekday.THURSDAY -> thu = range.toIntArray()
      Weekday.FRIDAY -> fri = range.toIntArray()
      Weekday.SATURDAY -> sat = range.toIntArray()
    }
  }

  /**
   * Clips the day's unlimited set to its limited set, with the limited set as the outer loop of
   * intersectRanges.
   */
  fun intersectedTimes(weekday: Weekday): MutableList<Int> {
    return when (weekday) {
      Weekday.SUNDAY -> intersectRanges(sun, tur_sun, Weekday.SUNDAY)
      Weekday.MONDAY -> intersectRanges(mon, tur_mon, Weekday.MONDAY)
      Weekday.TUESDAY -> intersectRanges(tue, tur_tue, Weekday.TUESDAY)
      Weekday.WEDNESDAY -> intersectRanges(wed, tur_wed, Weekday.WEDNESDAY)
      Weekday.THURSDAY -> intersectRanges(thu, tur_thu, Weekday.THURSDAY)
      Weekday.FRIDAY -> intersectRanges(fri, tur_fri, Weekday.FRIDAY)
      Weekday.SATURDAY -> intersectRanges(sat, tur_sat, Weekday.SATURDAY)
    }
  }

  /**
   * Gives Saturday and Sunday equal arrays, which is what hasAdvancedRanges compares.
   */
  fun setWeekendRanges(limited: MutableList<Int>, unlimited: MutableList<Int>) {
    setLimitedRange(Weekday.SATURDAY, limited)
    setLimitedRange(Weekday.SUNDAY, limited)
    setUnlimitedRange(Weekday.SATURDAY, unlimited)
    setUnlimitedRange(Weekday.SUNDAY, unlimited)
  }

  /**
   * Gives Monday to Friday equal sets, which hasAdvancedRanges checks against Monday.
   */
  fun setWeekdayRanges(limited: MutableList<Int>, unlimited: MutableList<Int>) {
    setLimitedRange(Weekday.MONDAY, limited)
    setLimitedRange(Weekday.TUESDAY, limited)
    setLimitedRange(Weekday.WEDNESDAY, limited)
    setLimitedRange(Weekday.THURSDAY, limited)
    setLimitedRange(Weekday.FRIDAY, limited)
    setUnlimitedRange(Weekday.MONDAY, unlimited)
    setUnlimitedRange(Weekday.TUESDAY, unlimited)
    setUnlimitedRange(Weekday.WEDNESDAY, unlimited)
    setUnlimitedRange(Weekday.THURSDAY, unlimited)
    setUnlimitedRange(Weekday.FRIDAY, unlimited)
  }

  /**
   * Copies both sets for all seven days from src; name, flags, rate limit and devices are left as
   * they are.
   */
  fun copyRanges(src: Kid) {
    // copy limits
    weekdays.forEach {
      setLimitedRange(it, src.getLimitedRange(it).toMutableList())
      setUnlimitedRange(it, src.getUnlimitedRange(it).toMutableList())
    }
  }
}
