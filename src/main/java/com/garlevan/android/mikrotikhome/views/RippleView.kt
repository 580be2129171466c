/*
 * Draws pulsing concentric rings centred in the view. Each Ripple pairs a radius animator and an
 * alpha animator in one AnimatorSet. Every tick of either animator calls back into this view,
 * which invalidates. onDraw then has each ripple stroke a circle from its animators' current
 * values. setMode builds the ring list, start and stop drive all sets together, and rippleAtXY
 * appends one extra ring to the same list.
 */
package com.garlevan.android.mikrotikhome.views

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

class RippleView: View, ValueAnimator.AnimatorUpdateListener {
    companion object {
        val TAG = "RippleView"
    }
    private var mRipples: MutableList<Ripple> =  mutableListOf()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(context, attrs, 0)
    }

    /**
     * In the layout editor this returns before any ring exists, so onDraw paints nothing there.
     * Every constructor passes mode 0.
     */
    private fun init(context: Context, attrs: AttributeSet, mode: Int) {
        if (isInEditMode) return

        setMode(mode)
    }

    /**
     * Mode 0 builds four rings alternating red and white, delayed 0, 500, 2500 and 3000 ms. Any
     * other mode builds two red rings 1250 ms apart. All share a 5000 ms cycle, grow from 0 to 1.2
     * times half the height and fade from 0.45 alpha to 0.
     */
    fun setMode(mode: Int) {
        mRipples = mutableListOf()
        val primaryColor = Color.parseColor("#DA3E41")

        when (mode) {
            0 -> {
                mRipples.add(
                    Ripple(
                        0f, 1.2f, 0.45f, 0f,
                        primaryColor, 0, 5000, 4.0F, this
                    )
                )
                mRipples.add(
                    Ripple(
                        0f, 1.2f, 0.45f, 0f,
                        Color.WHITE, 500, 5000, 4.0F, this
                    )
                )
                mRipples.add(
                    Ripple(
                        0f, 1.2f, 0.45f, 0f,
                        primaryColor, 2500, 5000, 4.0F, this
                    )
                )
                mRipples.add(
                    Ripple(
                        0f, 1.2f, 0.45f, 0f,
                        Color.WHITE, 3000, 5000, 4.0F, this
                    )
                )

            }
            else -> {
                mRipples.add(
                    Ripple(
                        0f, 1.2f, 0.45f, 0f,
                        primaryColor, 0, 5000, 4.0F, this
                    )
                )
                mRipples.add(
                    Ripple(
                        0f, 1.2f, 0.45f, 0f, primaryColor, 1250, 5000, 4.0F,
                        this
                    )
                )
            }
        }
    }

    /**
     * Each set honours its start delay once. After that its two animators repeat forever on their
     * own, so the staggered delays stay as fixed phase offsets between rings.
     */
    fun startAnimation() {
        visibility = VISIBLE
        for (ripple in mRipples) {
            ripple.startAnimation()
        }
    }

    /**
     * Rings added by rippleAtXY are in the same list, so they are cancelled too before the view is
     * hidden.
     */
    fun stopAnimation() {
        for (ripple in mRipples) {
            ripple.stopAnimation()
        }
        visibility = GONE
    }

    /**
     * Every animator of every ring calls this, so one frame may request several invalidations; the
     * framework merges them into one redraw.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        // Radius is a fraction of half the height. For example, height 400 px gives 200, so a 1.2
        // fraction draws a 240 px ring reaching past the top and bottom edges.
        val radiusMultiplicator = height / 2f
        for (ripple in mRipples) {
            ripple.draw(canvas, centerX, centerY, radiusMultiplicator)
        }
    }

    /**
     * One ring whose radius fraction and alpha animate together over the same duration with a
     * decelerating curve, repeating indefinitely; updateListener receives every frame of both.
     */
    private class Ripple(
        startRadiusFraction: Float,
        stopRadiusFraction: Float,
        startAlpha: Float,
        stopAlpha: Float,

        color: Int,
        delay: Long,
        duration: Long,

        strokeWidth: Float,
        updateListener: ValueAnimator.AnimatorUpdateListener
    ) {
        internal var mPaint: Paint
        internal var mRadiusAnimator : ValueAnimator
        internal var mAlphaAnimator : ValueAnimator
        internal var mAnimatorSet: AnimatorSet

        init {
            mRadiusAnimator = ValueAnimator.ofFloat(startRadiusFraction, stopRadiusFraction)
            mRadiusAnimator.duration = duration
            mRadiusAnimator.repeatCount = ValueAnimator.INFINITE
            mRadiusAnimator.addUpdateListener(updateListener)
            mRadiusAnimator.interpolator = DecelerateInterpolator()

            mAlphaAnimator = ValueAnimator.ofFloat(startAlpha, stopAlpha)
            mAlphaAnimator.duration = duration
            mAlphaAnimator.repeatCount = ValueAnimator.INFINITE
            mAlphaAnimator.addUpdateListener(updateListener)
            mAlphaAnimator.interpolator = DecelerateInterpolator()

            mAnimatorSet = AnimatorSet()
            mAnimatorSet.playTogether(mRadiusAnimator, mAlphaAnimator)
            mAnimatorSet.startDelay = delay

            mPaint = Paint()
            mPaint.style = Paint.Style.STROKE
            mPaint.color = color
            // Alpha is kept on a 0–255 scale, e.g. 0.45 becomes 114 after truncating 114.75.
            mPaint.alpha = (255 * startAlpha).toInt()
            mPaint.isAntiAlias = true
            mPaint.strokeWidth = strokeWidth

        }

        /**
         * Only alpha and radius change per frame; the paint colour and stroke stay as built.
         */
        internal fun draw(canvas: Canvas, centerX: Float, centerY: Float, radiusMultiplicator: Float) {
            val alpha = mAlphaAnimator.animatedValue as Float
            mPaint.alpha = (255 * alpha).toInt()
            val radiusFraction = mRadiusAnimator.animatedValue as Float
            canvas.drawCircle(centerX, centerY, radiusFraction * radiusMultiplicator, mPaint)
        }

        internal fun startAnimation() {
            mAnimatorSet.start()
        }

        internal fun stopAnimation() {
            mAnimatorSet.cancel()
        }

    }

    /**
     * Appends a white ring growing to the full half height while fading from opaque over 2000 ms
     * after a 500 ms delay. It repeats like the others, and each call adds another ring until
     * setMode rebuilds the list.
     */
    fun rippleAtXY() {
        Ripple(
            0f, 1f, 1f, 0f,
            Color.WHITE, 500, 2000, 5.0f, this
        ).also { mRipples.add(it) }.startAnimation()
    }
}
