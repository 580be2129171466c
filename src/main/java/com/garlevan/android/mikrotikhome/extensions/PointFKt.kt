/*
 * Rotates the point in place about (cx, cy) by angle. The angle is in radians, because kotlin.math
 * sin and cos take radians.
 */
package com.garlevan.android.mikrotikhome.extensions

import android.graphics.PointF
import kotlin.math.cos
import kotlin.math.sin

fun PointF.rotate(cx: Float, cy: Float, angle: Float) {
    val s = sin(angle)
    val c = cos(angle)
// translate to origin:
    x -= cx
    y -= cy

// rotate:
    val xnew = x * c - y * s
    // xnew is held apart from x because this line still needs the old x.
    val ynew = x * s + y * c

// translate back:
    x = xnew + cx
    y = ynew + cy
}
