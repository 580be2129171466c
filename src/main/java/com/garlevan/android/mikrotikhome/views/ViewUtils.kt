/*
 * Animates a view's height to hide or show it: collapse shrinks from the measured height and then
 * hides, and expand measures the natural height and grows to it. Each frame sets
 * layoutParams.height and requests layout, and the duration is one millisecond per dp.
 */
package com.garlevan.android.mikrotikhome.views

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

fun View.collapse() {
    val initialHeight = this.measuredHeight

    val anim = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // On the last frame the view is hidden rather than sized to 0, so layoutParams.height
            // keeps the previous frame's value.
            if (interpolatedTime == 1f) {
                this@collapse.visibility = View.GONE
            } else {
                this@collapse.layoutParams.height =
                        initialHeight - (initialHeight * interpolatedTime).toInt()
                this@collapse.requestLayout()
            }
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }
    // Example: 300 px at density 2 gives 150 ms.
    anim.duration = (initialHeight / this.context.resources.displayMetrics.density).toInt().toLong()
    this.startAnimation(anim)
}

fun View.expand() {
    // The parent must be a View that is already laid out, since its width is the exact width used
    // to measure the unconstrained natural height.
    val parentView = parent as View
    parentView.let {
        measure(
                View.MeasureSpec.makeMeasureSpec(it.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    }
    val targetHeight = measuredHeight
    layoutParams.height = 1
    visibility = View.VISIBLE

    val anim = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            this@expand.layoutParams.height =
                    if (interpolatedTime == 1f)
                        // Ending on WRAP_CONTENT lets the view follow later content changes
                        // instead of staying at the measured pixel height.
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    else
                        (targetHeight.toFloat() * interpolatedTime).toInt()
            this@expand.requestLayout()
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }
    anim.duration = (targetHeight / this.context.resources.displayMetrics.density).toLong()
    this.startAnimation(anim)
}
