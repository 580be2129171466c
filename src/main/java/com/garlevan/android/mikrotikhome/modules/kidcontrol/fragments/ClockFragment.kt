/*
 * Shows one day group's allowed time window for a kid as a circular dial, with a switch that turns
 * the limit on or off. onCreateView builds the canvas, seeds it from the kid's weekday or weekend
 * range and limit flag, and sizes it once the container has been laid out. The owner then reads or
 * undoes edits through getRange, isChanged and resetRange. These work on the canvas and switch
 * that onCreateView creates, so they only reflect edits after the view exists.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.Switch
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.views.TimeCircleCanvas
import com.garlevan.android.mikrotikhome.modules.more.models.Kid

class ClockFragment(val kid: Kid, val parent: View, private val grp: Kid.DayGroup) : MtFragment() {

    private var timetableContainer: LinearLayout? = null
    private var limitSwitch: Switch? = null
    private var canvas: TimeCircleCanvas? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_kidcontrol_timecircle_page_adapter, container, false)
        timetableContainer = root.findViewById(R.id.timetableContainer)
        limitSwitch = root.findViewById(R.id.limitSwitch)

        canvas = TimeCircleCanvas(context, kid, this)
        timetableContainer?.addView(canvas)

        // Both day groups read the same three values from their own accessors: the limit flag,
        // then the range pair split into start and end.
        val (limited, start, end) = when (grp) {
            Kid.DayGroup.WEEKDAYS -> Triple(kid.weekdaysIsLimited(), kid.getWeekdayRange().first, kid.getWeekdayRange().second)
            Kid.DayGroup.WEEKENDS -> Triple(kid.weekendsIsLimited(), kid.getWeekendRange().first, kid.getWeekendRange().second)
        }
        // Range values are divided by 60 before they reach the canvas, so 28800 and 64800 become
        // 480 and 1080, and integer division drops any remainder.
        canvas?.setRange(start / 60, end / 60)
        canvas?.setLimited(limited)
        limitSwitch?.isChecked = limited
        // Size the canvas once the container has been laid out
        timetableContainer?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                timetableContainer?.let { layout ->
                    if (layout.viewTreeObserver.isAlive) {
                        layout.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // The side is the smaller of the container width and half the parent height,
                    // e.g. width 720 and parent height 1600 give 720.
                    val minsize = Math.min(layout.width, this@ClockFragment.parent.height / 2)
                    layout.layoutParams = canvas?.setCanvasSize(minsize)?.apply {
                        gravity = Gravity.CENTER
                    }
                }
                // The listener removes itself above, so the sizing runs only once, and returning
                // true lets this frame draw.
                return true
            }
        })

        // The switch only updates the canvas here, while getRange reads the switch state directly.
        limitSwitch?.setOnCheckedChangeListener { _, checked ->
            canvas?.setLimited(checked)
        }

        return root
    }

    fun getRange(): Triple<Boolean, Int, Int> {
        // Before onCreateView has run, this falls back to false, 0 and 86400 (3600 × 24).
        return Triple(limitSwitch?.isChecked ?: false, canvas?.getStart() ?: 0, canvas?.getEnd() ?: (3600 * 24))
    }

    /**
     * Returns false before the canvas exists.
     */
    fun isChanged(): Boolean {
        return canvas?.isChanged() ?: false
    }

    fun resetRange() {
        canvas?.resetRange()
    }
}
