/*
 * Draws a kid's weekly access schedule as seven stacked horizontal bars, with Sunday at the top
 * and Saturday at the bottom, under a row of hour labels. Each bar spans one full day across the
 * view width. onDraw stores the view height in sh, and the private row painters use it to place
 * each row counting up from the bottom. Each row is painted in layers: a blocked-colour base, the
 * limited ranges, the ok ranges from intersectedTimes, hatching when the row is not the router's
 * current day, and then the weekday label. A vertical line marks the router's current time of day.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.views

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import androidx.core.content.ContextCompat

import com.garlevan.android.mikrotikhome.MainActivity
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.RouterActivity
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.models.Kid
import com.garlevan.android.mikrotikhome.utils.MtUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

class InlineTimeTableCanvas(val frag: MtFragment, val user: Kid) : View(frag.context) {
    /**
     * Set at the start of each onDraw before any row is painted, so the row helpers work from the
     * current height.
     */
    var sh: Float = 0f;
    /**
     * Filled once in init and looked up for each row label.
     */
    var weekDayNames = HashMap<Kid.Weekday, String> ()
    val textpaint = Paint()
    var textColor = 0xFF5C5C5C.toInt()

    init {
        // Pattern "E" gives the abbreviated day name in the default locale; one formatter is
        // reused, with its calendar moved to each day in turn.
        val sdf = SimpleDateFormat("E")

        addWeekdayName(Kid.Weekday.SUNDAY, sdf)
        addWeekdayName(Kid.Weekday.MONDAY, sdf)
        addWeekdayName(Kid.Weekday.TUESDAY, sdf)
        addWeekdayName(Kid.Weekday.WEDNESDAY, sdf)
        addWeekdayName(Kid.Weekday.THURSDAY, sdf)
        addWeekdayName(Kid.Weekday.FRIDAY, sdf)
        addWeekdayName(Kid.Weekday.SATURDAY, sdf)

        context?.let {
            textColor = ContextCompat.getColor(context, R.color.text_color_overview_value)
        }
        textpaint.isAntiAlias = true
    }

    /**
     * Converts the Kid weekday to a Calendar day constant, moves the formatter's calendar to that
     * day and formats it; only the day-of-week field changes.
     */
    private fun addWeekdayName(day: Kid.Weekday, sdf: SimpleDateFormat) {
        val cday = Kid.kid2calWeekday(day)
        sdf.calendar.set(Calendar.DAY_OF_WEEK, cday)
        val name = sdf.format(sdf.calendar.time)
        weekDayNames.put(day, name)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val h = height.toFloat()
        val w = width.toFloat()

        sh = h

        // topPadding is the baseline of the hour labels, and together with vPadding it is kept
        // free above the rows; with h = 160 that is 20 + 10 px, leaving the rows the lower 130 px.
        val topPadding = h / 8f
        val vPadding = topPadding / 2f
        // i / 2 * (w / 12) equals i * w / 24, so i is the hour and xpos is its x position.
        val wstep = w / 12f


        textpaint.textSize = (h / 12f)
        textpaint.color = textColor

        // Only hours 0, 6, 12, 18 and 24 get a label. 0 starts at the left edge, 24 ends at the
        // right edge because the i / 24 factor is 1 there, and the others are centred on their
        // hour.
        for (i in 0..24) {
            val xpos = i.toFloat() / 2f * wstep
            if (i % 6 != 0)
                continue

            val str = "" + i + ":00"
            val x = when(i!=0) {
                true -> {
                    // if end, move text to left (by hour string length)
                    if (i == 24) {
                        val textw = textpaint.measureText(str) * i / 24;
                        xpos - textw
                    }
                    else {
                        val textw = textpaint.measureText(str)
                        xpos - textw / 2
                    }
                }
                false -> 0f
            }

            canvas.drawText(str, x, topPadding, textpaint)
        }


        val days = 7;
        // Rows share the height left below the header, for example 130 / 7 ≈ 18.6 px each.
        val dh = (h - vPadding - topPadding) / days.toFloat()

        // Router date plus time, read as seconds since the epoch in a zero-offset zone; without an
        // activity, both parts fall back to 0.
        val routerSeconds = (frag.act?.getSysDate() ?: 0) + (frag.act?.getSysTime()?.toLong() ?: 0L)

        val calendar = Calendar.getInstance(MtUtils.tzZero)
        calendar.timeInMillis = routerSeconds * 1000
        val dow = calendar[Calendar.DAY_OF_WEEK]
        val now_minutes = calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]

        val today = Kid.cal2kidWeekday(dow)

        // The y argument counts rows up from the bottom, so Sunday (7) is topmost and Saturday (1)
        // is lowest.
        paintDay(user, Kid.Weekday.SUNDAY, w, dh, 7, canvas, today)
        paintDay(user, Kid.Weekday.MONDAY, w, dh, 6, canvas, today)
        paintDay(user, Kid.Weekday.TUESDAY, w, dh, 5, canvas, today)
        paintDay(user, Kid.Weekday.WEDNESDAY, w, dh, 4, canvas, today)
        paintDay(user, Kid.Weekday.THURSDAY, w, dh, 3, canvas, today)
        paintDay(user, Kid.Weekday.FRIDAY, w, dh, 2, canvas, today)
        paintDay(user, Kid.Weekday.SATURDAY, w, dh, 1, canvas, today)


        // draw now
        val px = (w / (24f * 60f)) * now_minutes.toFloat()

        // Stroke width is saved and restored around the line, but colour and alpha stay as set
        // here until the next onDraw resets the colour to textColor.
        val sw = textpaint.strokeWidth
        textpaint.color = Color.DKGRAY
        textpaint.alpha = 150
        textpaint.strokeWidth = 2f * MainActivity.DENSITY
        // The line sits at minutes × w / 1440 and spans only the seven rows; for example, 12:30
        // (750 min) on a 720 px view gives x = 375.
        canvas.drawLine(px, canvas.height.toFloat() - dh * days, px, canvas.height.toFloat(), textpaint)
        textpaint.strokeWidth = sw
        val p = Paint()
        p.color = Color.WHITE

    }

    /**
     * Paints one row; later layers cover earlier ones, so ok time shows over limited time and
     * limited time shows over blocked.
     */
    private fun paintDay(user: Kid, day: Kid.Weekday, maxw: Float, h: Float, y: Int, canvas: Canvas, today: Kid.Weekday) {
        paintDayBase(maxw, h, y, canvas)

        val ok = R.color.kidcontrol_ok
        val limited = R.color.kidcontrol_limited

        // The label baseline is 12 px above the row's bottom edge, inset 4 px from the left.
        val yp = sh - y * h + h - 12
        val xp = 4f
        val text = weekDayNames.get(day)?: ""


        paintDay(user.getLimitedRange(day).toMutableList(), maxw, h, y, canvas, limited)
        paintDay(user.intersectedTimes(day), maxw, h, y, canvas, ok)
        // Every day except the router's current one is hatched, and this happens before the label
        // so the text stays clear.
        if (today != day) {
            fadeDay(maxw, h, y, canvas)
        }
        // textpaint here still has the translucent white set by the ranges painter, not textColor.
        canvas.drawText(text, xp, yp, textpaint)

    }

    /**
     * Full-width rounded bar in the blocked colour, inset 2 px at top and bottom, with corner
     * radius h / 8.
     */
    private fun paintDayBase(maxw: Float, h: Float, y: Int, canvas: Canvas) {
        val yp = y * h
        val pad = 2f
        val rx = h / 8
        val ry = h / 8

        val rp = Paint()
        rp.setColor(ContextCompat.getColor(context, R.color.kidcontrol_blocked))
        rp.setStrokeWidth(0f)
        canvas.drawRoundRect(0f, sh - yp + pad, maxw, sh - yp + h - pad, rx, ry, rp)
    }

    private fun fadeDay(maxw: Float, h: Float, y: Int, canvas: Canvas) {
        val rp = Paint()
        rp.setColor(Color.WHITE)
        rp.setAlpha(150)
        rp.setStrokeWidth(1.5f * MainActivity.DENSITY)

        val yp = y * h
        val top = sh - yp
        val bottom = sh - yp + h

        val gap = h / 2

        // Lines are spaced h / 2 apart, and each runs from two gaps to the right at the top down
        // to its own x at the bottom; starting at i = -1 covers the left corner. For example, maxw
        // 720 and h 18 give gap 9 and lines for i = -1..80.
        val iterations = (maxw / gap).toInt()

        // diagonal hatching over the whole row
        for( i in -1..iterations) {
            canvas.drawLine((i + 2)*gap, top, i*gap, bottom, rp)
        }
    }

    /**
     * Takes consecutive values as start/end pairs and fills one rectangle per pair in the row's 2
     * px inset band, mapping seconds of the day to x by maxw / 86400. For example, 28800 (8:00) at
     * maxw 720 lands at x = 240. An empty list draws no fill.
     */
    private fun paintDay(ranges: List<Int>, maxw: Float, h: Float, y: Int, canvas: Canvas, res: Int) {
        val max = ranges.size
        val rp = Paint()
        rp.setColor(ContextCompat.getColor(context, res))

        val yp = y * h

        val pad = 2f
        val top = sh - yp + pad
        val bottom = sh - yp + h - pad

        // data holds start/end pairs in seconds of the day
        var i = 0
        while (i < max) {
            val start = ranges[i]
            val end = ranges[i+1]

            canvas.drawRect(start * (maxw / 86400), top, end * (maxw / 86400), bottom, rp)

            i += 2
        }

        textpaint.color = 0xAAFFFFFF.toInt()

        // Separators at 6, 12 and 18 hours are drawn with textpaint after it is set to translucent
        // white.
        val threehours = maxw / 4;
        for (i in 1..3) {
            canvas.drawLine(threehours * i, top, threehours * i, bottom, textpaint)
        }
    }

}
