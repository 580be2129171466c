/*
 * Draws one kid's weekly access timetable as a grid and lets the user edit it by touch. The view
 * keeps its own Kid, filled in init from the given kid's message. onDraw paints each weekday
 * column from that Kid's limited and intersected ranges and records the column and hour-row edges
 * in x_ranges and y_ranges. onTouchEvent hit-tests against those edges, so a draw must happen
 * before a touch can select anything. A drag in one column picks a period that two dialogs turn
 * into a block, limited or unlimited range, while a tap opens a dialog that copies that day's
 * ranges to other days; callers read the outcome through getTimetableMessage and isChanged.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TimePicker
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.MainActivity
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlTimetableFragment
import com.garlevan.android.mikrotikhome.modules.more.models.Kid
import com.garlevan.android.mikrotikhome.modules.more.models.Kid.Weekday
import com.garlevan.android.mikrotikhome.utils.MtUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import kotlin.math.ceil

/**
 * Splits its area into 8 equal columns and 25 equal rows: column 0 holds hour labels and row 0
 * holds day names. Column i is treated as Calendar day-of-week number i, which the copy dialog
 * labels Sunday for 1 through Saturday for 7. Property initializers run in source order before
 * init, so typedValue, weekDayNames and user already exist when init fills them.
 */
class TimeTableCanvas(context: Context, srcUser: Kid, val fragment: KidControlTimetableFragment) : View(context) {
    private val typedValue = TypedValue()
    /**
     * Maps each Weekday to its short localized name; filled once in init and read for the column
     * headers and the copy-dialog toggles.
     */
    private var weekDayNames=HashMap<Weekday, String>()
    /**
     * Working copy that every dialog edits and onDraw paints; its msg is what getTimetableMessage
     * returns.
     */
    private val user = Kid(Message())
    /**
     * Minutes since midnight of the device-reported time, read in a zero-offset calendar; sets the
     * position of the current-time line.
     */
    private val minute:Int
    private val currentWeekday:Weekday
    /**
     * Canvas height and width, refreshed at the start of each onDraw and used by onTouchEvent to
     * turn y positions back into hours.
     */
    var h=1f
    var w =1f
    /**
     * Moves the shared formatter's calendar to the given day and formats it with the "E" pattern
     * in the default locale; each call changes sdf.calendar, so the seven calls in init run one
     * after another on the same formatter.
     */
    private fun addWeekdayName(weekday:Weekday, sdf:SimpleDateFormat) {
        val calWeekday=Kid.kid2calWeekday(weekday)
        sdf.calendar.set(Calendar.DAY_OF_WEEK, calWeekday)
        val name= sdf.format(sdf.calendar.time)
        weekDayNames[weekday]=name
    }


    /**
     * Redraws the whole grid on every call: day columns, then hour labels and lines, then the
     * current-time line, and finally the drag selection on top. With an 800 by 1000 canvas, x_step
     * is 100 and y_step is 40, so hour i's row spans y 40*(i+1) to 40*(i+2).
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paintBlocked=Paint()
        val paintOk=Paint()
        val paintLimited=Paint()
        val paintEmpty=Paint()
        val paintBack=Paint()
        paintBlocked.color=ContextCompat.getColor(context, R.color.kidcontrol_blocked)
        paintLimited.color=ContextCompat.getColor(context, R.color.kidcontrol_limited)
        paintOk.color=ContextCompat.getColor(context, R.color.kidcontrol_ok)
        paintEmpty.color=Color.BLACK
        paintBack.color=Color.WHITE
        val paintLine=Paint(paintBack)
        paintLine.setStrokeWidth(0f)
        val paintMinute=Paint(paintEmpty)
        paintMinute.setStrokeWidth(1.5f)
        paintMinute.alpha = 127

        h =canvas.height.toFloat()
        w =canvas.width.toFloat()
        x_step = w /8
        y_step = h /25
        val paintText=Paint()

        paintText.textSize = y_step*0.55f
        paintText.color = typedValue.data
        paintText.isAntiAlias=true
        // Both edge lists are rebuilt on every draw so they match the current size; onTouchEvent
        // scans them in ascending order.
        x_ranges.clear()
        y_ranges.clear()
        // Corner radius and column gap scale with screen density; l leaves a gap on the left of
        // each day column.
        val radius=MainActivity.DENSITY * 6
        val l=MainActivity.DENSITY * 2
        paintText.textAlign = Paint.Align.CENTER

        for (i in 1..7) {
            // Example: with x_step 100, column 3 starts at 300 + l, and that left edge is the
            // value stored for hit-testing.
            val left=i* x_step +l
            x_ranges.add(left)

            // right equals (i+1)*x_step, so each column ends where the next one's gap begins.
            val right=left+(x_step -l)
            // height of one second of the day
            val minuteHeight=(h - y_step)/86400f

            // The whole column is first filled as blocked; limited and then ok ranges are painted
            // over it, so where they overlap the ok colour shows.
            canvas.drawRoundRect(left, y_step, right, h, radius, radius, paintBlocked)
            val weekday=Kid.cal2kidWeekday(i)
            // Both lists are read as consecutive start and stop pairs in seconds of the day, so
            // each must hold an even count of values.
            val ranges_limited=user.getLimitedRange(weekday)
            val ranges_ok=user.intersectedTimes(weekday)
            for(r in 0 until ranges_limited.size step 2) {
                val tStart=ranges_limited[r]
                val tStop=ranges_limited[r+1]
                // Example: with h 1000 and y_step 40 the scale is 960/86400 px per second, so a
                // range starting at 43200 begins at y 40 + 480 = 520.
                val top=y_step+tStart*minuteHeight
                val bottom=y_step+tStop*minuteHeight
                canvas.drawRoundRect(left, top, right, bottom, radius, radius, paintLimited)
            }
            for(r in 0 until ranges_ok.size step 2) {
                val tStart=ranges_ok[r]
                val tStop=ranges_ok[r+1]
                val top=y_step+tStart*minuteHeight
                val bottom=y_step+tStop*minuteHeight
                canvas.drawRoundRect(left, top, right, bottom, radius, radius, paintOk)
            }
            var day_name=weekDayNames[weekday]
            if(day_name==null) day_name="?"
            // Centred on the column, with the baseline halfway down the header row.
            canvas.drawText(day_name, left + x_step / 2, y_step - y_step / 2, paintText)
        }
        paintText.textAlign = Paint.Align.RIGHT
        for (i in 0..24) {
            // y is the top edge of hour i's row; the 25th value, for i = 24, equals h and closes
            // the last row.
            val y=(i+1)* y_step
            y_ranges.add(y)
            if(i<24) {
                var hour_label: String
                if(i<10) hour_label = "0"+i.toString()+":00"
                else hour_label=i.toString()+":00"
                // Right-aligned just left of the first day column and shifted half a text height
                // down, so the label straddles the row's top edge.
                canvas.drawText(hour_label, x_step - x_step / 5, y + paintText.textSize / 2, paintText)
                if(i in 1..23) {
                    val paintDash = Paint()
                    paintDash.color = Color.WHITE
                    // Every sixth hour line (06:00, 12:00, 18:00) is drawn thicker; the others use
                    // hairline width 0.
                    paintDash.setStrokeWidth(if (i % 6 == 0) MainActivity.DENSITY * 1 else 0f)
                    // Lines run from the label column to a fixed x of 1600, and anything past the
                    // view's width is clipped.
                    canvas.drawLine(x_step, y + 1, 1600f, y + 1, paintDash)
                }
            }
        }

        // Scales minutes since midnight over the 24 hour rows: with h 1000, y_step 40 and minute
        // 720, the line sits at 960/1440*720 + 40 = 520.
        val minuteOffset=(h - y_step)/1440f*minute+y_step

        // The time line borrows paintText, so only its stroke width is restored; its colour and
        // alpha stay changed for the rest of this draw.
        val oldWidth = paintText.strokeWidth
        paintText.color = Color.DKGRAY
        paintText.alpha=150
        paintText.strokeWidth = MainActivity.DENSITY * 2
        canvas.drawLine(x_step +l, minuteOffset, w, minuteOffset, paintText)
        paintText.strokeWidth = oldWidth
        // A selection is drawn only once a drag has produced an end, and each new press resets
        // touch_end_y to null.
        if(touch_start_x != null && touch_end_y!= null) {
            val touch_down_offset: Float
            val touch_up_offset: Float
            // The offset pair works out so that s is the smaller and e the larger of the two y
            // values, so an upward drag draws the same box as a downward one.
            if(touch_start_y!! < touch_end_y!!) {
                touch_down_offset = h-touch_start_y!!
                touch_up_offset = h-touch_end_y!!
            } else {
                touch_down_offset = h-touch_end_y!!
                touch_up_offset = h-touch_start_y!!
            }

            val paintSel=Paint()
            paintSel.strokeWidth = 2f
            paintSel.color = selectColor.toInt()
            paintSel.alpha=196
            var s = h-touch_down_offset
            var e = h-touch_up_offset
            // highlight is true while the drag end sits in the same snapped slot as the start;
            // then the whole day column is tinted faintly instead of drawing a box.
            if(highlight) {
                s = y_step
                e = h
                paintSel.alpha=50
            }
            // touch_start_x is the column's left edge minus l, so the box spans the same x range
            // as the day column.
            canvas.drawRoundRect(touch_start_x!!+l, s, x_step + touch_start_x!!, e, radius, radius, paintSel)

        }


    }
    /**
     * Left edges of the seven day columns, filled by onDraw.
     */
    var x_ranges: MutableList<Float> = ArrayList()
    /**
     * Top edges of the 24 hour rows plus the bottom edge h, filled by onDraw.
     */
    var y_ranges: MutableList<Float> = ArrayList()
    var x_step=1f
    var y_step=1f
    var touching=false
    /**
     * Left position of the selected column as day index times x_step; null when the press missed
     * the grid.
     */
    var touch_start_x:Float? = null
    /**
     * Snapped y of the press; touch_end_y holds the snapped y of the latest move and stays null
     * until the first move.
     */
    var touch_start_y:Float? = null
    var touch_end_y:Float? = null
    var highlight=false

    /**
     * Runs after every property initializer above, so weekDayNames, typedValue and user can all be
     * filled here.
     */
    init {
        val sdf = SimpleDateFormat("E")
        addWeekdayName(Weekday.SUNDAY, sdf)
        addWeekdayName(Weekday.MONDAY, sdf)
        addWeekdayName(Weekday.TUESDAY, sdf)
        addWeekdayName(Weekday.WEDNESDAY, sdf)
        addWeekdayName(Weekday.THURSDAY, sdf)
        addWeekdayName(Weekday.FRIDAY, sdf)
        addWeekdayName(Weekday.SATURDAY, sdf)

        // Resolves the theme's text colour into typedValue; onDraw uses typedValue.data for the
        // labels.
        fragment.requireContext().theme.resolveAttribute(R.attr.colorConnectTextPrimary, typedValue, true)

        user.msg.merge(srcUser.msg, true)
        // Adds the activity's date and time values as seconds; with no activity both fall back to
        // 0.
        val cpeSysTime=(fragment.act?.getSysDate() ?: 0) + (fragment.act?.getSysTime() ?: 0)
        val cal = Calendar.getInstance(MtUtils.tzZero)
        // Seconds become milliseconds; reading them in MtUtils.tzZero means hour and minute are
        // taken with no local offset.
        cal.timeInMillis=(0+cpeSysTime.toLong()*1000)
        val weekday = cal.get(Calendar.DAY_OF_WEEK)
        // Example: 14:35 gives 14*60 + 35 = 875.
        minute=cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE)
        currentWeekday=Kid.cal2kidWeekday(weekday)
    }


    /**
     * Handles press, drag and release. A press snaps to a column and a quarter-hour slot, and a
     * drag moves the end. A release opens the copy dialog when there was no drag and the period
     * dialogs otherwise. Every event ends with invalidate so the selection follows the finger, and
     * true is returned so the view keeps getting the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Counts the column edges left of the touch: the count is the Calendar day number
                // and dayOffset is the nearest edge, so a touch in the label column gives 0.
                var dayOffset=0f
                var day_offsetIndex=0
                for (x in x_ranges) {
                    if (!(event.x > x)) break
                    day_offsetIndex++
                    dayOffset=x
                }
                // Same scan over row edges; minute_offsetIndex 0 means the press was in the header
                // row.
                var minuteOffset=0f
                var minute_offsetIndex=0
                for (y in y_ranges) {
                    if (!(event.y > y)) break
                    minute_offsetIndex++
                    minuteOffset=y
                }

                // A start is kept only for a press inside a day column and below the header;
                // minuteOffset is never negative, so that part of the test always holds.
                if(dayOffset >0 && minuteOffset >=0 && minute_offsetIndex >0) {
                    touch_start_x = day_offsetIndex * x_step
                    // Snaps down to a multiple of y_step/SNAP_HOUR_STEPS, then moves 1 px inside.
                    // Example: y_step 40 gives 10 px slots, so y 537 becomes 531.
                    touch_start_y = if(SNAP_HOUR_STEPS > 0) event.y-(event.y % (y_step/ SNAP_HOUR_STEPS))+1 else event.y
                } else {
                    touch_start_x = null
                    touch_start_y = null
                }
                touching = true
                // A new touch has no end until it moves.
                touch_end_y = null
                // Until a move lands in another slot, the gesture counts as a tap and the column
                // is tinted.
                highlight=true
            }
            MotionEvent.ACTION_MOVE->{
                if(touch_start_x != null) {
                    // Kept so that a new snapped slot can be detected.
                    val oldTouchEndY = touch_end_y
                    var minuteOffset=0f
                    // Only the last row edge above the finger matters here; 0 means the finger is
                    // above the first hour row.
                    for (y in y_ranges) {
                        if (!(event.y > y)) break
                        minuteOffset=y
                    }
                    // A drag above the first hour row clamps to the top of hour 0, 1 px inside
                    // the slot like every snapped edge, so release reads it as 00:00.
                    touch_end_y = if(minuteOffset>0) {
                        // Same snapping as the press, so equal slots give equal values and the
                        // highlight test below can compare them directly.
                        if(SNAP_HOUR_STEPS>0) event.y-(event.y % (y_step/ SNAP_HOUR_STEPS)) + 1 else event.y
                    }
                    else y_ranges.first() + 1
                    highlight = touch_start_y == touch_end_y
                    if(touch_end_y != oldTouchEndY) {
                        // One tick each time the end moves into another snapped slot.
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // No valid start, no move, or a move that never left the start slot all count as a
                // tap on a day.
                if(touch_start_x == null || touch_end_y == null || touch_start_y == touch_end_y) {
                    var day_offsetIndex=0
                    var dayOffset=0f
                    for (x in x_ranges) {
                        if (!(event.x > x)) break
                        day_offsetIndex++
                        dayOffset=x
                    }
                    var minuteOffset=0f
                    for (y in y_ranges) {
                        if (!(event.y > y)) break
                        minuteOffset=y
                    }
                    // Only the column test matters, because minuteOffset is never negative, so a
                    // tap in a day's header cell also opens the dialog.
                    if(dayOffset >0 && minuteOffset >=0) {
                        val builder = AlertDialog.Builder(context)
                        // Cancel only clears the tint; user is left unchanged.
                        builder.setNeutralButton(android.R.string.cancel) { _: DialogInterface, _: Int ->
                            highlight=false
                            invalidate()
                        }
                        val act=fragment.act
                        if (act != null) {
                            val view = act.getLayoutInflater().inflate(R.layout.dialog_kc_day_select, null)
                            val btn1 = view.findViewById<View>(R.id.btn1) as ToggleButton
                            val btn2 = view.findViewById<View>(R.id.btn2) as ToggleButton
                            val btn3 = view.findViewById<View>(R.id.btn3) as ToggleButton
                            val btn4 = view.findViewById<View>(R.id.btn4) as ToggleButton
                            val btn5 = view.findViewById<View>(R.id.btn5) as ToggleButton
                            val btn6 = view.findViewById<View>(R.id.btn6) as ToggleButton
                            val btn7 = view.findViewById<View>(R.id.btn7) as ToggleButton
                            // day_offsetIndex is the Calendar day, and btnCount reaches 0 at that
                            // day's toggle. Example: a tap in column 3 starts btnCount at 2, so
                            // btn3, labelled Tuesday, becomes the template.
                            val cal_weekday = day_offsetIndex
                            var btnCount=cal_weekday-1
                            setDayToggle(context, btn1, weekDayNames[Weekday.SUNDAY], btnCount == 0); btnCount--
                            setDayToggle(context, btn2, weekDayNames[Weekday.MONDAY], btnCount == 0); btnCount--
                            setDayToggle(context, btn3, weekDayNames[Weekday.TUESDAY], btnCount == 0); btnCount--
                            setDayToggle(context, btn4, weekDayNames[Weekday.WEDNESDAY], btnCount == 0); btnCount--
                            setDayToggle(context, btn5, weekDayNames[Weekday.THURSDAY], btnCount == 0); btnCount--
                            setDayToggle(context, btn6, weekDayNames[Weekday.FRIDAY], btnCount == 0); btnCount--
                            setDayToggle(context, btn7, weekDayNames[Weekday.SATURDAY], btnCount == 0)

                            builder.setPositiveButton(R.string.apply) { _:DialogInterface, _:Int ->
                                val weekday = Kid.cal2kidWeekday(day_offsetIndex)

                                // Takes the tapped day's limited ranges and its intersected times,
                                // which onDraw paints as ok, and stores them as the limited and
                                // unlimited ranges of each checked day.
                                val range_l = user.getLimitedRange(weekday).toMutableList()
                                val range_u = user.intersectedTimes(weekday).toMutableList()
                                if(btn1.isChecked) {
                                    user.setLimitedRange(Weekday.SUNDAY, range_l)
                                    user.setUnlimitedRange(Weekday.SUNDAY, range_u)
                                }
                                if(btn2.isChecked) {
                                    user.setLimitedRange(Weekday.MONDAY, range_l)
                                    user.setUnlimitedRange(Weekday.MONDAY, range_u)
                                }
                                if(btn3.isChecked) {
                                    user.setLimitedRange(Weekday.TUESDAY, range_l)
                                    user.setUnlimitedRange(Weekday.TUESDAY, range_u)
                                }
                                if(btn4.isChecked) {
                                    user.setLimitedRange(Weekday.WEDNESDAY, range_l)
                                    user.setUnlimitedRange(Weekday.WEDNESDAY, range_u)
                                }
                                if(btn5.isChecked) {
                                    user.setLimitedRange(Weekday.THURSDAY, range_l)
                                    user.setUnlimitedRange(Weekday.THURSDAY, range_u)
                                }
                                if(btn6.isChecked) {
                                    user.setLimitedRange(Weekday.FRIDAY, range_l)
                                    user.setUnlimitedRange(Weekday.FRIDAY, range_u)
                                }
                                if(btn7.isChecked) {
                                    user.setLimitedRange(Weekday.SATURDAY, range_l)
                                    user.setUnlimitedRange(Weekday.SATURDAY, range_u)
                                }

                                this.highlight=false
                                invalidate()
                            }
                            builder.setView(view)
                            builder.show()
                        }
                    }
                } else {
                    touching = false
                    highlight=false
                    val touch_down_offset: Float
                    val touch_up_offset: Float
                    if(touch_start_y!! < touch_end_y!!) {
                        touch_down_offset = h -touch_start_y!!
                        touch_up_offset = h-touch_end_y!!
                    } else {
                        touch_down_offset = h -touch_end_y!!
                        touch_up_offset = h -touch_start_y!!
                    }
                    // Turns y back into fractional hours: since h spans 25 rows, 24 - (h -
                    // y)/y_step equals y/y_step - 1. cal_start_hour comes from the lower screen
                    // edge, the later time, and cal_end_hour from the upper one.
                    var cal_start_hour=24-(touch_up_offset/ y_step)
                    var cal_end_hour=24-(touch_down_offset/ y_step)

                    // One more hour is taken off so that ceil below gives the whole hour of a
                    // value that the 1 px snap offset keeps from being whole.
                    if(cal_end_hour<0) cal_end_hour=0f
                    else cal_end_hour-=1f
                    // A lower edge past the view bottom is capped at 24 without the subtraction,
                    // which the wrap below turns into 00:00.
                    cal_start_hour = if(cal_start_hour>24) 24f else cal_start_hour-1f
                    val startHours=cal_start_hour.toDouble()
                    var startCeil=ceil(startHours)
                    val endHours=cal_end_hour.toDouble()
                    val endCeil=ceil(endHours)
                    if(startCeil>=24.0) startCeil=0.0
                    val s_h=startCeil.toInt()
                    val e_h=endCeil.toInt()
                    // Example: y 531 with h 1000 and y_step 40 gives 12.275, then 11.275, ceil 12,
                    // and ((11.275 - 12)*60 + 60) % 60 gives 16, so 12:16.
                    val s_m=((startHours-startCeil)*60+60).toInt()%60
                    // Same formula without the modulo; for a fractional value it gives the minutes
                    // within the hour.
                    val e_m=(60+(endHours-endCeil)*60).toInt()
                    // touch_start_x was day index times x_step, so the division gives back the
                    // Calendar day number.
                    val weekDayIndex=(touch_start_x?: 0f)/x_step
                    val weekday= Kid.cal2kidWeekday(weekDayIndex.toInt())
                    Log.d("timetable", "selected week day: "+ weekday.name)
                    // The selection is cleared before the dialog opens, so the next draw shows no
                    // box.
                    touch_start_x = null
                    touch_start_y = null
                    touch_end_y = null

                    val builder= AlertDialog.Builder(context)
                    val act=fragment.activity!!
                    val view: View = act.layoutInflater.inflate(R.layout.dialog_kc_timepicker, null)
                    val tabHost: TabHost = view.findViewById<View>(R.id.tabHost) as TabHost

                    tabHost.setup()
                    tabHost.currentTab=0

                    val timePicker1=view.findViewById<View>(R.id.timePickerFrom) as TimePicker
                    val timePicker2=view.findViewById<View>(R.id.timePickerTo) as TimePicker
                    timePicker1.setIs24HourView(true)
                    timePicker2.setIs24HourView(true)
                    // The upper screen edge is the earlier time, so e_h and e_m fill the From
                    // picker and s_h and s_m fill the To picker.
                    timePicker1.currentHour=e_h
                    timePicker1.currentMinute=e_m
                    timePicker2.currentHour=s_h
                    timePicker2.currentMinute=s_m
                    // Keeps To from falling before From by moving it one minute past From; hour 0
                    // is exempt because a To of 00:00 stands for the end of the day.
                    timePicker2.setOnTimeChangedListener { view, hour, minute ->
                        if(hour!=0) {
                            if (hour * 60 + minute < timePicker1.currentHour * 60 + timePicker1.currentMinute) {
                                view.currentHour = timePicker1.currentHour
                                view.currentMinute = timePicker1.currentMinute + 1
                            }
                        }
                    }
                    // Same rule for From, which is pulled to one minute before To; From at hour 0
                    // is not corrected.
                    timePicker1.setOnTimeChangedListener { view, hour, minute ->
                        if(hour!=0) {
                            if (hour * 60+ minute > timePicker2.currentHour * 60 + timePicker2.currentMinute) {
                                view.currentHour = timePicker2.currentHour
                                view.currentMinute = timePicker2.currentMinute - 1
                            }
                        }
                    }
                    val tab_from_title = context.getString(R.string.kc_tab_from)
                    val tab_to_title = context.getString(R.string.kc_tab_to)
                    // Tab tags are the localized titles, which the Next and Cancel handlers
                    // compare against to tell which step is showing.
                    var mspec: TabHost.TabSpec = tabHost.newTabSpec(tab_from_title)
                    mspec.setIndicator("FROM")
                    mspec.setContent(R.id.from)
                    tabHost.addTab(mspec)
                    mspec = tabHost.newTabSpec(tab_to_title)
                    mspec.setIndicator("TO")
                    mspec.setContent(R.id.to)
                    tabHost.addTab(mspec)

                    val nextBtn=view.findViewById<View>(R.id.btnNext) as Button
                    val cancelBtn=view.findViewById<View>(R.id.btnCancel) as Button
                    builder.setView(view)
                    val dialog= builder.create()
                    nextBtn.setOnClickListener {
                        /* First step - tab FROM is active
                        * Second step - tab TO is active
                        */
                        if( tabHost.currentTabTag == tab_from_title) {
                            tabHost.setCurrentTabByTag(tab_to_title)
                            cancelBtn.setText(R.string.back)
                        } else {
                            var hrFrom: Int
                            var minFrom: Int
                            var hrTo: Int
                            var minTo: Int
                            // Picker values become seconds of the day, the unit that the range
                            // calls on user take.
                            hrFrom=timePicker1.currentHour*60*60
                            minFrom=timePicker1.currentMinute*60
                            hrTo=timePicker2.currentHour*60*60
                            minTo=timePicker2.currentMinute*60
                            // A To of 00:00 is stored as 86400, the end of the day, so a period
                            // from 22:00 to 00:00 covers 79200 to 86400.
                            if(timePicker2.currentHour == 0) {
                                hrTo=24*3600
                                minTo=0
                            } else if(timePicker2.currentHour==24) {
                                hrTo=Kid.MAX_TIME
                                minTo=0
                            }
                            invalidate()
                            dialog.dismiss()
                            // Second step chooses how the period applies; each button edits user
                            // for the dragged weekday and redraws.
                            val builder2= AlertDialog.Builder(context)
                            builder2.setTitle(R.string.kc_apply_period)
                            builder2.setNeutralButton(android.R.string.cancel, null)

                            val dialog2=builder2.create()

                            val paddingdp = MainActivity.DENSITY * 16
                            val layout=LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL
                                this.setPadding(paddingdp.toInt(), paddingdp.toInt(), paddingdp.toInt(), 0)
                            }
                            val btnBlock=Button(context)
                            btnBlock.setText(R.string.kc_block)
                            btnBlock.backgroundTintList= ContextCompat.getColorStateList(getContext(), R.color.kidcontrol_blocked)
                            btnBlock.setTextColor(Color.WHITE)
                            btnBlock.setOnClickListener {
                                Log.d("timetable", "block range ${hrFrom+minFrom} .. ${hrTo+minTo}")
                                user.blockRange(weekday, hrFrom+minFrom, hrTo+minTo)
                                dialog2.dismiss()
                                invalidate()
                            }
                            val btnAllow=Button(context)
                            btnAllow.setText(R.string.kc_unlimited_rate)
                            btnAllow.backgroundTintList= ContextCompat.getColorStateList(getContext(), R.color.kidcontrol_ok)
                            btnAllow.setTextColor(Color.WHITE)
                            btnAllow.setOnClickListener {
                                // Unlimited
                                user.allowUnlimitedRange(weekday, hrFrom+minFrom, hrTo+minTo)
                                dialog2.dismiss()
                                invalidate()
                            }

                            layout.addView(btnBlock)
                            val btnLimited=Button(context)
                            btnLimited.setText(R.string.kc_limit_rate)
                            btnLimited.backgroundTintList= ContextCompat.getColorStateList(getContext(), R.color.kidcontrol_limited)
                            btnLimited.setTextColor(Color.WHITE)
                            btnLimited.setOnClickListener {
                                // Limited
                                user.allowLimitedRange(weekday, hrFrom+minFrom, hrTo+minTo)
                                dialog2.dismiss()
                                invalidate()
                            }
                            layout.addView(btnLimited)
                            layout.addView(btnAllow)
                            dialog2.setView(layout)
                            dialog2.show()
                        }
                    }
                    // On the To tab this steps back and restores the Cancel label; on the From tab
                    // it closes the dialog with no change.
                    cancelBtn.setOnClickListener {
                        if( tabHost.currentTabTag == tab_to_title) {
                            tabHost.setCurrentTabByTag(tab_from_title)
                            cancelBtn.setText(R.string.cancel)
                        } else {
                            dialog.dismiss()
                        }
                    }

                    dialog.show()


                }
            }
        }
        invalidate()
        return true
    }
    /**
     * Sets up one day toggle of the copy dialog with the same text for every state, so the label
     * stays the day name. The template day is disabled and shown in the ok colour, while other
     * days change text colour as they are checked and unchecked.
     */
    private fun setDayToggle(context: Context, btn:ToggleButton, text:String?, template:Boolean) {
        btn.text=text
        btn.textOn=text
        btn.textOff=text
        if(template) {
            btn.isEnabled=false
            btn.setTextColor(ContextCompat.getColor(context, R.color.kidcontrol_ok))
        } else {
            btn.setOnCheckedChangeListener { button, isChecked ->
                if(isChecked) button.setTextColor(ContextCompat.getColor(context, R.color.colorRedButton))
                else button.setTextColor(ContextCompat.getColor(context, R.color.colorDisabled))
            }
        }
    }
    /**
     * Returns the working copy's message, which holds every edit made in this view.
     */
    fun getTimetableMessage():Message {
        return user.msg
    }
    /**
     * Reports whether any weekday's unlimited or limited ranges in the working copy differ element
     * by element from those of fragment.kid, returning at the first difference.
     */
    fun isChanged():Boolean {
        for(w in Kid.weekdays) {
            var uRng = user.getUnlimitedRange(w)
            var vRng = fragment.kid.getUnlimitedRange(w)
             if(!uRng.contentEquals(vRng)) return true
            uRng = user.getLimitedRange(w)
            vRng = fragment.kid.getLimitedRange(w)
            if(!uRng.contentEquals(vRng)) return true
        }
    return false}

    companion object {
        /**
         * The literal exceeds the Int range, so it is a Long, and onDraw converts it with toInt
         * for the paint colour.
         */
        val selectColor= 0xff8ac0e6
        /**
         * Number of snap slots per hour row; 0 turns snapping off and uses the raw y.
         */
        val SNAP_HOUR_STEPS=4
    }
}
