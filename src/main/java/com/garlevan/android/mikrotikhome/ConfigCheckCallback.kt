/*
 * Handles the router's reply to a default-config check. It reads the confirmation flag and stops
 * the check's timeout timer. It then either passes the message to the notifier as a new config or
 * shows the navbar and hides the connecting layout, with both UI paths run through runOnUiThread.
 */
package com.garlevan.android.mikrotikhome

import android.util.Log
import android.view.View

import com.garlevan.android.mikrotikhome.api.connection.Connection
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem

import java.util.Timer

internal class ConfigCheckCallback(private val cfgCheckTimeoutTimer: Timer,
                                  private val activity: RouterActivity,
                                  private val notifier: Connection.MtNotifier) : (Message) -> Unit {

    override fun invoke(it: Message) {
        val defconfField = it.findField(NovaSystem.syst.DEFCONF_CNFRM)
        val isDefault = defconfField.bool
        cfgCheckTimeoutTimer.cancel()
        // hasNewCfg is set before the UI block is posted, so it is already true when onNewConfig
        // runs.
        if (isDefault) activity.hasNewCfg = true
        activity.runOnUiThread {
            if (isDefault)
                notifier.onNewConfig(it)
            else {
                activity.showNavbar()
                activity.connectingLayout?.visibility = View.GONE
            }
        }
        Log.e("Connection", "Router has new config = $isDefault")
    }
}
