/*
 * A singleton no-argument action object that fits wherever a () -> Unit callback is expected.
 */
package com.garlevan.android.mikrotikhome

object RouterTimeoutAction : () -> Unit {
    override fun invoke() {
    }
}
