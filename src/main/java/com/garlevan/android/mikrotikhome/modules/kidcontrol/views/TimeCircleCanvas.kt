/*
 * Draws a square 24-hour dial on which two draggable knobs mark a start and an end time, fills the
 * arc between them, and shows both times and the duration in the centre. Times are kept as minutes
 * of the day in knob1 and knob2. onDraw turns them into screen points and stores those points, and
 * onTouchEvent hit-tests against the stored points, so touches only find the knobs after a first
 * draw. A drag moves one knob, or moves both when it starts on the filled arc, snapping to 15
 * minutes and redrawing on every event. Callers size the view with setCanvasSize, load values with
 * setRange, read them in seconds through getStart and getEnd, and compare against a saved baseline
 * with isChanged and resetRange.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.garlevan.android.mikrotikhome.MainActivity
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.models.Kid

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * One degree of the dial is four minutes, so 1440 minutes make one full turn, with midnight at the
 * top and time running clockwise.
 */
class TimeCircleCanvas(context: Context?, public val user: Kid, fragment: MtFragment)  :  View(context){
    private val typedValue = TypedValue()
    private val circleOuterPaint = Paint()
    private val circleSubOuterPaint = Paint()
    private val circleInnerPaint = Paint()
    private val knobSweepPaint = Paint()
    private val knobPaint = Paint()
    private val knobLinePaint = Paint()
    private val clockTextPaint = Paint()
    private val clockLargeTextPaint = Paint()
    private val clockStepLinePaint = Paint()
    private val clockMajorStepLinePaint = Paint()
    private val clockSubTextPaint = Paint()
    private val clockSubTextMiniPaint = Paint()
    /**
     * Width of the coloured rim left around each white knob face.
     */
    private val knobPad  : Float = 1 * MainActivity.DENSITY

    /**
     * Built from the view's width at construction; setLimited replaces it, and recalculateDimens
     * calls setLimited with the new size.
     */
    private var sweepShader : LinearGradient = LinearGradient(width.toFloat(), width.toFloat(), 0F, 0F,
        Color.parseColor("#79b700"), Color.parseColor("#aeea00"), Shader.TileMode.CLAMP)

    var h : Float = 1.0f
    var w : Float = 1.0f

    /**
     * Default and current knob positions in minutes of the day: 480 is 8:00 and 1260 is 21:00. The
     * defaults are the baseline that isChanged compares against.
     */
    var knob1def = 480
    var knob2def = 1260
    var knob1 = knob1def
    var knob2 = knob2def
    /**
     * knobZero is a knob centre at midnight and knobZeroA the small marker dot at the same angle;
     * onDraw rotates both to each knob's angle.
     */
    val knobZero = PointF(0.0f, 0.0f)
    val knobZeroA = PointF(0.0f, 0.0f)
    /**
     * Written by onDraw and read by onTouchEvent for hit testing, so before the first draw both
     * knobs sit at (0,0).
     */
    var knobPoint1: PointF = PointF(0.0f,0.0f)
    var knobPoint2: PointF = PointF(0.0f,0.0f)
    var knobPoint1A: PointF = PointF(0.0f,0.0f)
    var knobPoint2A: PointF = PointF(0.0f,0.0f)
    var knobOrigin: PointF = PointF(0.0f, 0.0f)
    /**
     * Replaced by recalculateDimens with one twentieth of the view size.
     */
    private var mKnobRadius = 20.0f

    /**
     * Which of knob 1, knob 2 or the filled arc is being dragged; set on ACTION_DOWN and cleared
     * on ACTION_UP.
     */
    private var knob1touched = false
    private var knob2touched = false
    private var knobVirttouched = false
    /**
     * For arc drags, the touch angle at the start in [0, 2π) and the knob values at that moment;
     * each move applies the total rotation since then to these saved values, not to the current
     * ones.
     */
    private var sweepStartAngle =  0.0
    private var knob1start = 0
    private var knob2start = 0

    /**
     * Selects the orange gradient instead of the green one; kept so recalculateDimens rebuilds the
     * matching shader for a new size.
     */
    private var   limited = false

    companion object {
        /**
         * Drag results are floored to a multiple of this many minutes.
         */
        const val TIME_STEP : Int = 15 //in minutes
        /**
         * 24 hours times 15 degrees make the full 360 degree dial.
         */
        const val TIME_HOUR_DEGREES : Int = 15
        const val TIME_MINUTE_STEPS : Int = 4
        /**
         * A quarter hour as a fraction of an hour, used to place four ticks within each hour.
         */
        const val TIME_MINUTE_STEPS_MOD : Double = 1.0 / TIME_MINUTE_STEPS
        const val RADIAN = 2.0 * PI
        const val MAX_CIRCLE_WIDTH_DP = 400
        const val TOUCH_KNOB_PADDING = 1
    }

    init {
        clockLargeTextPaint.apply {
            fragment.requireContext().theme.resolveAttribute(R.attr.colorConnectTextPrimary, typedValue, true)
        }

        circleOuterPaint.color = Color.LTGRAY
        circleInnerPaint.color = Color.GRAY
        circleSubOuterPaint.color = 0xFFAAAAAA.toInt()
        knobSweepPaint.color = Color.GREEN

        knobPaint.color = Color.GREEN
        // The knob face is white whenever a context was passed, green otherwise.
        if (context != null) {
            knobPaint.color =  Color.WHITE
        }

        circleOuterPaint.textSize = 16.0f * MainActivity.DENSITY
        circleOuterPaint.textAlign = Paint.Align.CENTER
        clockStepLinePaint.color = Color.LTGRAY
        clockStepLinePaint.strokeWidth = MainActivity.DENSITY
        clockMajorStepLinePaint.color = Color.WHITE
        clockMajorStepLinePaint.strokeWidth = MainActivity.DENSITY
        knobLinePaint.color = Color.LTGRAY
        knobLinePaint.strokeWidth = MainActivity.DENSITY * 2.5f

        clockSubTextPaint.textSize = 16.0f * MainActivity.DENSITY
        clockSubTextPaint.textAlign = Paint.Align.LEFT
        clockSubTextPaint.color = Color.LTGRAY
        clockSubTextPaint.isAntiAlias = true

        clockSubTextMiniPaint.textSize =  12 * MainActivity.DENSITY
        clockSubTextMiniPaint.textAlign = Paint.Align.LEFT
        clockSubTextMiniPaint.color = Color.LTGRAY
        clockSubTextMiniPaint.isAntiAlias = true


        clockTextPaint.textSize = 16.0f * MainActivity.DENSITY
        clockTextPaint.textAlign = Paint.Align.CENTER
        clockTextPaint.color = Color.WHITE
        clockTextPaint.isAntiAlias = true

        clockLargeTextPaint.textSize = 24 * MainActivity.DENSITY
        clockLargeTextPaint.color = Color.WHITE
        clockLargeTextPaint.isAntiAlias = true
    }



    /**
     * Draws back to front: ring, filled arc, an inner disc covering the arc's centre, knobs, the
     * time and duration text, then the dial face.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cw = width.toFloat()
        val w2 = cw / 2.0f
        // For an 800 px view the ring's outer radius is 800 / 2.2 ≈ 363.6 px, and with a 40 px
        // knob radius the inner disc is 283.6 px, so the knobs exactly fill the band between them.
        val mKnobHole: Float = cw / 2.2f
        val mKnobInnerCircle = mKnobHole - mKnobRadius * 2
        val mKnobOuterCircle =  mKnobHole
        val cx = w2
        val cy = w2

        val arcRect = RectF(cx - mKnobOuterCircle, cy - mKnobOuterCircle,
            cx + mKnobOuterCircle, cy + mKnobOuterCircle)

        canvas.drawCircle(cx,cy, mKnobHole, circleOuterPaint)
        // At radius 323.6 in that example, this middle circle is the track the knob centres run
        // on.
        canvas.drawCircle(cx, cy, (mKnobOuterCircle + mKnobInnerCircle) / 2.0f, circleSubOuterPaint)

        knobSweepPaint.shader = sweepShader
        // Minutes to degrees: 480 / 4 = 120 degrees, 1260 / 4 = 315 degrees.
        val u1 = (knob1 / 4.0f)
        val u2 = (knob2 / 4.0f)
        // A range across midnight adds a full turn: 315 to 120 sweeps 120 − 315 + 360 = 165
        // degrees. Equal knobs sweep the whole circle.
        val sweepAngle =  if (u2 > u1)  u2 - u1 else  u2 - u1 + 360

        val ang1 = Math.toRadians(u1.toDouble()).toFloat() //There is a 90 offset, because of drawArc zero is in the right direction
        val ang2 = Math.toRadians(u2.toDouble()).toFloat()
        // Drawn as a pie wedge through the centre; the inner circle drawn next covers the centre,
        // so only a ring segment stays visible.
        canvas.drawArc(arcRect ,u1-90 , sweepAngle , true, knobSweepPaint)

        canvas.drawCircle(cx, cy, mKnobInnerCircle, circleInnerPaint)

        knobOrigin.set(cx, cy)

        // arcRect.left equals its top because the view is square and cx equals cy. The point is
        // straight above the centre, one knob radius inside the outer edge.
        knobZero.set(cx, arcRect.left + mKnobRadius )
        knobZeroA.set(cx, arcRect.left + mKnobRadius *1.8f )

        // rotatePoint turns clockwise from the top, matching the arc drawn from u1 − 90.
        knobPoint1 = rotatePoint(cx, cy, ang1, knobZero)
        knobPoint2 = rotatePoint(cx, cy, ang2, knobZero)
        knobPoint1A = rotatePoint(cx, cy, ang1, knobZeroA)
        knobPoint2A = rotatePoint(cx, cy, ang2, knobZeroA)

        var ks  = 1 * MainActivity.DENSITY
        // Each knob is a gradient disc with a slightly smaller white disc on top, so only a
        // knobPad-wide coloured rim shows. A small grey dot sits toward the centre.
        canvas.drawCircle(knobPoint1.x, knobPoint1.y, mKnobRadius  , knobSweepPaint)
        canvas.drawCircle(knobPoint1.x, knobPoint1.y, mKnobRadius - knobPad, knobPaint)
        canvas.drawCircle(knobPoint1A.x, knobPoint1A.y, 2f * MainActivity.DENSITY  , knobLinePaint)

        canvas.drawCircle(knobPoint2.x, knobPoint2.y, mKnobRadius , knobSweepPaint)
        canvas.drawCircle(knobPoint2.x, knobPoint2.y, mKnobRadius - knobPad, knobPaint)
        canvas.drawCircle(knobPoint2A.x, knobPoint2A.y, 2f * MainActivity.DENSITY  , knobLinePaint)


        //---------------------------- Draw a middle parts -------------------
        var mins = knob1
        var maxs = knob2
        // A range across midnight is measured into the next day. For example, 1260..480 gives 1920
        // - 1260 = 660, shown as 11 HR 0 MIN. Equal knobs are the whole day, 24 HR 0 MIN.
        if (knob1 >= knob2) {
            maxs += 24 * 60
        }

        val minutes = maxs - mins
        val hrstr = (minutes / 60).toString()
        val minstr = (minutes % 60).toString()

        val r1 = clockSubTextPaint.measureText(hrstr)
        val r2 = clockSubTextMiniPaint.measureText("HR ")
        val r3 = clockSubTextPaint.measureText(minstr)
        val r4 = clockSubTextMiniPaint.measureText("MIN")

        // Half the combined width of the four pieces, so the "H HR M MIN" line is centred
        // horizontally; it sits one large-text height below the centre.
        val woff2 = (r1 + r2 + r3 + r4) / 2.0f

        val woff = w2 - woff2
        val xtm = w2 + clockLargeTextPaint.textSize
        canvas.drawText(hrstr, woff, xtm, clockSubTextPaint)
        canvas.drawText("HR ", woff + r1, xtm, clockSubTextMiniPaint)
        canvas.drawText(minstr, woff + r1 + r2, xtm, clockSubTextPaint)
        canvas.drawText("MIN", woff + r1 + r2 + r3, xtm, clockSubTextMiniPaint)

        clockSubTextPaint.textAlign = Paint.Align.CENTER
        val fm = clockTextPaint.textSize

        clockSubTextPaint.textAlign = Paint.Align.LEFT
        // Shown as "start ... end", with the dots centred and the times aligned against them.
        // Alignment is set before each draw because the paint is shared and is left at RIGHT.
        val st1 = degToTime(u1)
        val st2 = degToTime(u2)

        clockLargeTextPaint.textAlign = Paint.Align.CENTER
        val woff0 =  (clockLargeTextPaint.measureText("...") / 2.0f)
        canvas.drawText("...", cx, cx , clockLargeTextPaint)
        clockLargeTextPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(st2, cx + woff0 , cx , clockLargeTextPaint)
        clockLargeTextPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(st1,  cx - woff0 , cx , clockLargeTextPaint)

        //----------------------------- Draw Big Face -------------------

        val faceTop = cx - mKnobInnerCircle
        // Hour labels sit 1.25 knob radii inside the inner disc's edge; tick marks run from 2 dp
        // to 8 dp inside it.
        val cx0 = PointF(cx, faceTop + mKnobRadius * 1.25f)
        val cx0a = PointF(cx, faceTop + 8 * MainActivity.DENSITY)
        val cx0b = PointF(cx, faceTop + 2f * MainActivity.DENSITY   )
        // Each hour is 15 degrees; even hours get a number, odd hours a dot.
        for (u in 0..23){
            val cx1 = rotatePoint(cx, cy, Math.toRadians(u * TIME_HOUR_DEGREES.toDouble()).toFloat(),cx0)
            if (u % 2 == 0) {
                val stru = u.toString()
                val bounds = Rect()
                clockTextPaint.getTextBounds(stru, 0, stru.length, bounds)
                val height = bounds.height()
                // Adding half the text bounds height lowers the baseline, so the label is
                // vertically centred on the point.
                canvas.drawText(stru , cx1.x , cx1.y + abs(height)/2 , clockTextPaint)
            }else {
                canvas.drawCircle(cx1.x , cx1.y , 2f * MainActivity.DENSITY   , clockTextPaint)
            }

            // Four ticks per hour at 0, 3.75, 7.5 and 11.25 degrees past the hour, one per 15
            // minutes; only v = 0 uses the white major paint.
            for (v in 0..TIME_MINUTE_STEPS -1) {
                val cx2 = cx0a
                val cx3 = cx0b
                val p = if (v % TIME_MINUTE_STEPS  == 0) clockMajorStepLinePaint else clockStepLinePaint
                val cx2r = Math.toRadians( (u + v * TIME_MINUTE_STEPS_MOD)  * TIME_HOUR_DEGREES).toFloat()
                val cx2a =  rotatePoint(cx, cy, cx2r, cx2)
                val cx3a =  rotatePoint(cx, cy, cx2r, cx3)

                canvas.drawLine(cx2a.x,  cx2a.y,
                               cx3a.x,  cx3a.y,
                               p)
            }
        }
    }
    /**
     * 315 degrees gives 1260 minutes, hrs 21 and mins 0, shown as "21:00"; minutes under 10 get a
     * leading zero.
     */
    private fun degToTime(deg: Float) : String {
        // one degree of the dial is four minutes
        val minutes = deg * 4
        val hrs = Math.floor((minutes / 60).toDouble()).toFloat().toInt()
        val mins = (minutes - hrs * 60).toInt()
        if (mins < 10) {
            return "$hrs:0$mins"
        }
        return "$hrs:$mins"
    }

    /**
     * Returns seconds since midnight, e.g. knob1 at 480 gives 28800. Equal knobs mean the whole
     * day, from 0 to the 86400 returned by getEnd.
     */
    fun getStart() : Int {
        if (knob1 == knob2) return 0
        return knob1 * 60
    }

    fun getEnd() : Int {
        if (knob1 == knob2) return 24 * 60 * 60
        return knob2 * 60
    }

    /**
     * Subtracts degOffset degrees, adds one full turn if the result is negative, then multiplies
     * by four. A touch directly right of centre gives atan2 π, 180 − 90 = 90 degrees, 360 minutes,
     * 6:00.
     */
    private fun rad2minutes(rad: Double, degOffset: Int = 0) : Int {
            val deg = Math.toDegrees(rad) - degOffset
        val min = (deg + if (deg < 0) 360 else 0) * 4
        return min.toInt()
    }
    /**
     * Rotates a copy of p around (cx, cy); p itself is unchanged. With screen y pointing down, a
     * positive angle turns clockwise, so the top point rotated by π/2 lands right of the centre.
     */
    private fun rotatePoint( cx: Float, cy: Float, angle: Float, p: PointF) : PointF{
        val s = sin(angle)
        val c = cos(angle)
        val ret = PointF(p.x, p.y)
        // translate point back to origin:
        ret.x -= cx
        ret.y -= cy
        // rotate point
        val xnew: Float = ret.x * c - ret.y * s
        val ynew: Float = ret.x * s + ret.y * c

        // translate point back:
        ret.x = xnew + cx
        ret.y = ynew + cy

        return ret
    }

    /**
     * Integer division floors non-negative values to the step, e.g. 437 becomes 435; negative
     * values round toward zero.
     */
    private fun roundMinutes(minutes: Int, tick : Int = TIME_STEP) : Int {
        return minutes / tick * tick
    }

    /**
     * Every event returns true, so the view keeps receiving the gesture and is redrawn each time.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {

                     // Hit test on a square box, not a circle, whose half side is padding times
                     // the knob radius.
                     fun isTouchedKnob(kp : PointF, touch: PointF, padding: Double = 1.5) : Boolean {
                        val boxSize = mKnobRadius * padding
                          if ( touch.x >= (kp.x - boxSize)
                                            &&
                                touch.x <= (kp.x + boxSize)
                                &&
                                touch.y >= (kp.y - boxSize)
                                 && touch.y <= (kp.y + boxSize) ) {
                              return true
                          }

                        return false
                    }
                knob1touched = false
                knob2touched = false
                knobVirttouched = false
                val pointer = PointF(event.x, event.y)

                // Knob 1 is tested first, so it wins where both boxes overlap.
                if (isTouchedKnob(knobPoint1, pointer)) {
                    knob1touched = true
                    invalidate()
                    return true
                }

                if (isTouchedKnob(knobPoint2, pointer)) {
                    knob2touched = true
                    invalidate()
                    return true
                }

                // atan2 of centre minus touch, shifted by 90 degrees and kept in [0, 2π), is the
                // clockwise angle from the top, the same frame rotatePoint uses.
                val rad2 = Math.atan2((knobOrigin.y - event.y).toDouble(), (knobOrigin.x - event.x).toDouble()).toFloat().toDouble()
                var rad3 = rad2 - Math.toRadians(90.0)
                if (rad3 < 0.0 )  rad3+= RADIAN
                else if (rad3 > RADIAN )  rad3 -= RADIAN


                val w2 = width / 2.0f
                // The point on the knob track at the touch's angle; the touch counts as on the
                // ring only within one knob radius of it.
                val a0r = rotatePoint(w2, w2, rad3.toFloat(), knobZero)
                val virkn = PointF(a0r.x , a0r.y )

                if (isTouchedKnob(virkn, pointer, 1.0)) {
                    val u1 = (knob1 / 4.0f)
                    var u2 = (knob2 / 4.0f)
                    var dwrap = false
                    // For a range across midnight, the end gets a full turn added, and the touch
                    // angle moves into the second turn when that keeps it below the end. With 315
                    // to 480 degrees, a touch at 30 becomes 390 and is inside; one at 200 stays at
                    // 200 and is outside.
                    if (u1 > u2) {
                        u2 += 360
                        dwrap = true
                    }
                    val ang1 = Math.toRadians(u1.toDouble()).toFloat() //There is a 90 offset, because of drawArc zero is in the right direction
                    val ang2 = Math.toRadians(u2.toDouble()).toFloat()
                    var rad4 = rad3
                    if (dwrap && rad4 >= 0) rad4 += RADIAN
                    if (dwrap && rad4 > ang2) rad4 = rad3
                    Log.d("TimeCanvas", "Virtual knob  $rad4 in $ang1 .. $ang2")
                    if (ang1 <= rad4 && rad4 <= ang2) {
                        knobVirttouched = true
                        Log.i("TimeCanvas", "Virtual knob touched: $rad2")
                        // Uses the unshifted atan2 value, like ACTION_MOVE, so their difference is
                        // the rotation alone.
                        sweepStartAngle = if (rad2 < 0.0) rad2 + RADIAN else rad2
                        knob1start = knob1
                        knob2start = knob2
                    }

                }

            }
            MotionEvent.ACTION_UP -> {
                knob1touched = false
                knob2touched = false
                knobVirttouched = false

            }
            MotionEvent.ACTION_MOVE -> {
                if (knobVirttouched || knob1touched || knob2touched ) {

                    // Same 90 degree offset as in ACTION_DOWN, so the top of the dial is midnight.
                    val offdg = Math.toDegrees(PI / 2.0)
                    val rad = Math.atan2((knobOrigin.y - event.y).toDouble(), (knobOrigin.x - event.x).toDouble()).toFloat().toDouble()
                    val min = roundMinutes(rad2minutes(rad,
                        offdg.toInt()
                    ))

                    // The dragged knob jumps to the snapped touch time; knobs are not kept in
                    // order and may meet or cross. A haptic tick fires only when the value
                    // changes.
                    if (knob1touched) {
                        if (knob1 != min) {
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            knob1 = min
                        }
                    } else if (knob2touched) {
                        if (knob2 != min) {
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            knob2 = min
                        }
                    } else if (knobVirttouched) {

                        // A drag starting right of centre (π) and moving below it (−π/2) gives
                        // −3π/2, which rad2minutes turns into 90 degrees, 360 minutes, so both
                        // knobs move six hours later.
                        val rotateByRad = rad - sweepStartAngle
                        val rotateByLinear = roundMinutes(rad2minutes(rotateByRad))
                        // Kotlin's % keeps the dividend's sign, so negative results are brought
                        // back into range by the loops below.
                        val knob1new = (knob1start + rotateByLinear) % 1440
                        if (knob1 != knob1new) {
                            knob1 = knob1new

                            knob2 = knob2start + rotateByLinear
                            if (knob2 > 1440) knob2 %= 1440

                            while (knob1 < 0) knob1 += 1440
                            while (knob2 < 0) knob2 += 1440
                            Log.d("TimeCanvas", "Rotate by ${Math.toDegrees(rotateByRad)} degree")
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        }

                    }
                }
            }
        }
        invalidate()

        return true

    }

    /**
     * At density 2 the cap is 800 px, so a 1080 px width yields an 800 by 800 view.
     */
    fun setCanvasSize(px: Int, maxdp: Int = MAX_CIRCLE_WIDTH_DP) : LinearLayout.LayoutParams {
        val cppx = Math.min((maxdp * MainActivity.DENSITY).toInt(), px)
        val cllo = LinearLayout.LayoutParams(cppx, cppx)
        setLayoutParams(cllo)
        recalculateDimens(cppx)

        invalidate()

        return cllo
    }

    /**
     * Draws the drawable scaled to an sz by sz bitmap, with sz truncated to whole pixels; if
     * getDrawable returns null the bitmap is returned blank.
     */
    private fun getBitmapFromVectorDrawable(context: Context, drawableId: Int, sz: Float): Bitmap {

        val sz2 = sz.toInt()
        var drawable = ContextCompat.getDrawable(context, drawableId)

        val bitmap = Bitmap.createBitmap(sz2, sz2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable?.setBounds(0, 0, canvas.width, canvas.height)
        drawable?.draw(canvas)

        return bitmap
    }

    private fun recalculateDimens(px: Int) {
        // The knob radius is one twentieth of the view size, for example 40 px for 800 px. The
        // shader is rebuilt for the new size, which the view's width reaches only at its next
        // layout.
        mKnobRadius = px / 20.0f
        setLimited(limited, px.toFloat())
    }

    /**
     * Without a size argument, the gradient spans the current width.
     */
    fun setLimited(checked: Boolean, size: Float = width.toFloat()) {

        limited = checked
        if (checked) {
            // The gradient runs diagonally from (size, size) to the top-left corner.
            sweepShader = LinearGradient(size, size, 0F, 0F,
                Color.parseColor("#FFA000"), Color.parseColor("#FFC107"), Shader.TileMode.CLAMP)
        } else {
            sweepShader = LinearGradient(size, size, 0F, 0F,
                Color.parseColor("#79b700"), Color.parseColor("#aeea00"), Shader.TileMode.CLAMP)
        }
        invalidate()
    }

    /**
     * Sets both baseline and current knobs, so isChanged is false right after. Values are minutes
     * of the day, not the seconds getStart returns.
     */
    fun setRange(start: Int, end: Int) {
        knob1def = start
        knob2def = end
        knob1 = knob1def
        knob2 = knob2def
    }

    /**
     * Makes the current knobs the new baseline, so isChanged is false until they move again.
     */
    fun resetRange() {
        knob1def = knob1
        knob2def = knob2
    }

    fun isChanged() : Boolean{
        return knob1 != knob1def || knob2 != knob2def
    }

}
