/*
 * Forwards connection events to a RouterActivity and sets up the activity's polling once
 * connected. onConnected stores three ItemListPollers on the activity, attaches their load
 * listeners and sends one-off requests whose replies go to callbacks. It then starts the pollers
 * and the system poller and shows the home screen. The pollers must be assigned and given
 * listeners before start() is called. The third poller's listener mirrors its events into
 * activity.brHosts, while error, timeout, disconnect and new-config events are passed on to
 * activity methods.
 */
package com.garlevan.android.mikrotikhome

import android.util.Log
import android.view.View
import com.garlevan.android.mikrotikhome.api.connection.Connection
import com.garlevan.android.mikrotikhome.api.helpers.ItemListPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaBridge
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

class RouterActivityNotifier(private val activity: RouterActivity) : Connection.MtNotifier {

    override fun onConnected(connection: Connection) {
        activity.ifacePoller =
            ItemListPoller(connection, intArrayOf(20, 0), 10, 2000, true, true)

        activity.ifacePoller?.setOnLoadListener(IfacesLoadListener(activity))

        // Hides the connecting layout and shows the navbar 750 ms after connecting; the same timer
        // is also handed to ConfigCheckCallback.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                activity.runOnUiThread {
                    activity.showNavbar()
                    activity.connectingLayout?.visibility = View.GONE
                }
            }
        }, 750)
        // The default-config reply goes to ConfigCheckCallback, which also receives this notifier.
        val req = Message(true, Nova.CMD_GET, intArrayOf(24, NovaSystem.syst.ID_DEFCONF))
        activity.connection?.sendMessage(req, ConfigCheckCallback(timer, activity, this))

        val m = Message(
            true,
            Nova.CMD_GETALL,
            intArrayOf(134, NovaKc.ID_USERS)
        )
        activity.connection?.sendMessage(m, KcEnabledCheckCallback(activity))

        activity.pollInterfaceList()
        activity.getSysDateTime()
        activity.devicePoller = ItemListPoller(connection, intArrayOf(134, NovaKc.ID_DEVICES), 0, 1000)
        activity.devicePoller?.setOnLoadListener(DevicesLoadListener(activity))

        activity.hostsPoller =
            ItemListPoller(connection, intArrayOf(16, NovaBridge.ENTRIES), 0, 0)
        activity.hostsPoller?.setOnLoadListener(object : ItemListPoller.OnLoadListener {
            override fun onObjectChanged(stdObjs: LinkedList<Message>, obj: Message) {
                // Only an entry already in brHosts with the same stdId is merged in place; a
                // change for an unknown id is dropped.
                val m = activity.brHosts.firstOrNull { msg -> msg.stdId == obj.stdId }
                if (m != null)
                    m.merge(obj)
            }

            override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                // A full load replaces the list, so entries missing from stdObjs do not survive.
                activity.brHosts.clear()
                activity.brHosts.addAll(stdObjs)
            }

            override fun onObjectRemoved(stdObjs: LinkedList<Message>, obj: Message) {
                // Every entry with a matching stdId is removed, so duplicates go too.
                activity.brHosts.removeAll { m -> m.stdId == obj.stdId }
            }

            override fun onObjectsAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {
                // Added objects are appended without an stdId check.
                activity.brHosts.addAll(addedObjs)
            }
        })


        // The calling thread is blocked for 500 ms after the pollers are wired and before any of
        // them starts.
        Thread.sleep(500)
        activity.ifacePoller?.start()
        activity.devicePoller?.start()
        activity.hostsPoller?.start()

        val qm = Message(true, NovaQs.CMD_QUERY, intArrayOf(120))
        activity.connection?.sendMessage(qm) {
            // qscaps takes the reply's MODE value, with -1 passed as the fallback, before
            // detectQsMode(1) runs.
            activity.qscaps = it.get(NovaQs.MODE, -1)
            activity.detectQsMode(1)
        }

        activity.startSysPoller()

        activity.runOnUiThread { activity.showHome() }
    }

    override fun showError(err: String) {
        activity.disconnectRb(err)
    }

    override fun onTimeout() {
        activity.onTimeout()
    }

    override fun disconnect(reason: String) {
        activity.routerDisconnected(reason)
        Log.e("Connection", "failed: $reason")
    }

    override fun disconnect(reasonid: Int) {
        activity.routerDisconnected(reasonid)
        Log.e("Connection", "failed: $reasonid")
    }

    override fun setStatus(status: String) {

    }

    override fun setDevStatus(status: String) {

    }

    override fun onNewConfig(m: Message) {
        // The flag is set before the quickset cell is shown and quick setup is opened.
        activity.hasNewCfg = true
        activity.homeFrag.showQsCell()
        activity.openQuickSetup()
    }
}
