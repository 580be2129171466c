/*
 * Draws a compact one-day strip of a kid's schedule. Hour labels appear every six hours along the
 * top, with a weekdays row and then a weekends row beneath them. Each row paints the allowed
 * intervals over a blocked-colour background and is hatched unless it is the group for the
 * router's current day. A vertical marker shows the router's current time. onDraw stores the view
 * height in sh, and the row helpers position themselves from that value, so they are valid only
 * when called from onDraw.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.views

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import androidx.core.content.ContextCompat

import com.garlevan.android.mikrotikhome.MainActivity
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.models.Kid
import com.garlevan.android.mikrotikhome.utils.MtUtils

import java.util.Calendar

class InlineSimpleTimeTableCanvas(val frag: MtFragment, val user: Kid) : View(frag.context) {
    val textpaint = Paint()
    var sh: Float = 0f
    var textColor: Int = 0xFF5C5C5C.toInt()

    init {
        context?.let { ctx ->
            textColor = ContextCompat.getColor(ctx, R.color.text_color_overview_value)
        }
        textpaint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val _sh = height.toFloat()
        val _sw = width.toFloat()
        sh = _sh

        // The width is split into twelve two-hour steps; for example, at a width of 1200 dx is
        // 100, so the 6:00 label sits at x=300.
        val dx = _sw / 12.0f
        val texty = _sh/4.0f

        textpaint.textSize = _sh / 6
        textpaint.color = textColor
        for (hrs in 0..24) {
            val pos = (hrs.toFloat() / 2.0f * dx)
            if (hrs % 6 == 0) {
                val txt = "$hrs:00"
                // "0:00" is left-aligned, "24:00" is right-aligned (hrs/24 is 1, so it shifts by
                // the full text width) and the other labels are centred.
                val x = when(hrs) {
                    0 -> 0.0f
                    24 -> pos-(textpaint.measureText(txt)*hrs/24)
                    else -> pos-(textpaint.measureText(txt)/2f)
                }
                canvas.drawText(txt, x, texty, textpaint)
            }
        }

        // The height below the labels, less a half-label gap, is split between the two rows; for
        // example, a height of 120 gives texty 30 and a row height of (120-30-15)/2 = 37.5.
        val main_line_step = (_sh-texty-texty/2f)/2f

        // router clock, read in a zero-offset time zone
        val routerSeconds = (frag.getAct()?.getSysDate() ?: 0) + (frag.getAct()?.getSysTime() ?: 0)
        val timeAtRouter = routerSeconds * 1000L
        // Reading in a zero-offset zone keeps the phone's own zone from shifting the router's
        // hour, minute and weekday.
        val calx = Calendar.getInstance(MtUtils.tzZero).apply {
            setTimeInMillis(timeAtRouter)
        }
        val currentWeekday = calx.get(Calendar.DAY_OF_WEEK)
        val minutesFromMidnight = calx.get(Calendar.HOUR_OF_DAY)*60 + calx.get(Calendar.MINUTE)
        val kidWeekday = Kid.cal2kidWeekday(currentWeekday)

        // ydown counts rows up from the bottom: 2 places the weekdays row on top and 1 places the
        // weekends row below it.
        paintDay(user, Kid.DayGroup.WEEKDAYS, _sw, main_line_step, 2, canvas, kidWeekday)
        paintDay(user, Kid.DayGroup.WEEKENDS, _sw, main_line_step, 1, canvas, kidWeekday)

        // Minutes are mapped over the 1440 in a day; for example, 720 minutes at a width of 1200
        // gives x=600.
        val nowx = width/1440.0f*minutesFromMidnight
        // Only the stroke width is restored; the colour and alpha are reset at the next onDraw
        // when textColor is assigned.
        val sw = textpaint.strokeWidth
        textpaint.color = Color.DKGRAY
        textpaint.alpha = 150
        textpaint.strokeWidth = MainActivity.DENSITY*2f
        canvas.drawLine(nowx, canvas.height.toFloat()-main_line_step*2f, nowx, canvas.height.toFloat(), textpaint)
        textpaint.strokeWidth = sw
        Paint().apply {
            color = Color.WHITE
        }
    }

    private fun paintDay(user: Kid, grp: Kid.DayGroup, maxw: Float, h: Float, ydown: Int, canvas: Canvas, currentWeekday: Kid.Weekday) {
        paintDayBase(maxw, h, ydown, canvas)
        // labels
        val okColor = R.color.kidcontrol_ok
        // The label baseline sits 20 px above the bottom edge of its row.
        val texty = sh-ydown*h+h-20f
        val textx = 4f
        val groupLabel = when (grp) {
            Kid.DayGroup.WEEKDAYS -> frag.getString(R.string.kidcontrol_weekdays)
            Kid.DayGroup.WEEKENDS -> frag.getString(R.string.kidcontrol_weekends)
        }
        // Only Monday's range is read for weekdays and only Sunday's range for weekends, so each
        // row shows one day as the model for its whole group.
        val dataLimited = when (grp) {
            Kid.DayGroup.WEEKDAYS -> {
                user.getLimitedRange(Kid.Weekday.MONDAY)
            }
            Kid.DayGroup.WEEKENDS -> {
                user.getLimitedRange(Kid.Weekday.SUNDAY)
            }
        }
        paintDay(dataLimited.toMutableList(), maxw, h, ydown, canvas, okColor)
        // A row whose group differs from the router's current day is hatched over.
        if (Kid.getGroupForDay(currentWeekday) != grp) {
            fadeDay(maxw, h, ydown, canvas)
        }
        // The label is drawn last, so it sits above the fill and the hatching, and it uses the
        // translucent white that the lines step left in textpaint.
        canvas.drawText(groupLabel, textx, texty, textpaint)
    }

    private fun paintDayBase(maxw: Float, h: Float, ydown: Int, canvas: Canvas) {
        // The row is inset 2 px at the top and bottom, with a corner radius of h/8.
        canvas.drawRoundRect(0f, sh-ydown*h+2f, maxw, sh-ydown*h+h-2f, h/8, h/8, Paint().apply {
            color = ContextCompat.getColor(context, R.color.kidcontrol_blocked_alt)
            strokeWidth = 0f
        })
    }

    private fun fadeDay(maxw: Float, h: Float, ydown: Int, canvas: Canvas) {
        val fadecolor = Color.WHITE
        // The diagonals are spaced h/2 apart, and each runs from x=fadestep*(i+2) at the top to
        // fadestep*i at the bottom; starting at i=-1 also covers the left edge, so with h=40 the
        // first line goes from 20 to -20.
        val fadestep = h/2f
        val paint = Paint().apply {
            color = fadecolor
            alpha = 150
            strokeWidth = 1.5f*MainActivity.DENSITY
        }
        for (i in -1..(maxw/fadestep).toInt()) {
            canvas.drawLine(fadestep*(i+2), sh-ydown*h, fadestep*i, sh-ydown*h+h, paint)
        }
    }

    /**
     * The list is read as consecutive start/end pairs in seconds from midnight, scaled by
     * maxw/86400; for example, 28800 (8:00) at a width of 1200 maps to x=400.
     */
    private fun paintDay(dataLimited: MutableList<Int>, maxw: Float, h: Float, ydown: Int, canvas: Canvas, rescolor: Int) {
        val c = dataLimited.size
        val paint = Paint().apply {
            color = ContextCompat.getColor(context, rescolor)
        }
        // main time row
        val ymin = sh-ydown*h+2f
        val ymax = sh-ydown*h+h-2f

        for (i in 0..c-1 step 2) {
            val start = dataLimited[i]
            val fin = dataLimited[i+1]
            canvas.drawRect(maxw/(24f * 3600)*start, ymin, maxw/(24f * 3600)*fin, ymax, paint)
        }

        // lines
        val linestep = maxw/4
        // The quarter lines at 6, 12 and 18 hours use textpaint, and the colour is left set
        // afterwards.
        textpaint.color = 0xAAFFFFFF.toInt()
        for (i in 1..3) {
            canvas.drawLine(linestep*i, ymin, linestep*i, ymax, textpaint)
        }
    }

}
