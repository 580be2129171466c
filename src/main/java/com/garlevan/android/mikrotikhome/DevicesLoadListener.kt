/*
 * Keeps the activity's device map in step with each full poll. Polled objects are merged into
 * reused or new Device entries, ids absent from the poll are dropped, an rx-bytes pair is kept per
 * device, and the connected count is recomputed before the fragments refresh on the UI thread.
 */
package com.garlevan.android.mikrotikhome

import com.garlevan.android.mikrotikhome.api.helpers.ItemListPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.modules.common.models.Device

import java.util.LinkedList

class DevicesLoadListener(private val activity: RouterActivity) : ItemListPoller.OnLoadListener {
    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
        // Starts with every known id. Each id seen in this poll is removed, so only vanished
        // devices remain.
        val obsoleteIds = mutableListOf<Int>()
        activity.devices.run {
            val size = size()
            for (i in 0 until size) {
                val value = valueAt(i)
                obsoleteIds.add(value.msg.stdId)
            }
        }
        var connectedCount = 0
        stdObjs.forEach {
            val id = it.stdId
            obsoleteIds.remove(id)
            val loadedItem = activity.devices[id]

            // A known id reuses its Device object, so it is updated in place rather than replaced.
            val device = loadedItem ?: Device(Message())
            device.msg.merge(it)
            activity.devices.put(id, device)

            // set device traffic
            val rxBytes = device.rxBytes

            // Entries are (id, earlier rx, current rx). A first sighting stores rx twice. Later
            // polls keep the second value and replace the third, so (3, 100, 100) followed by rx
            // 160 gives (3, 100, 160).
            if (activity.devicesTraffic.none { t -> t.first == id }) {
                activity.devicesTraffic.add(Triple(id, rxBytes, rxBytes))
            } else {
                val triple = activity.devicesTraffic.find { t -> t.first == id }
                if (triple != null) {
                    val prevRxBytes = triple.second
                    activity.devicesTraffic.remove(triple)
                    activity.devicesTraffic.add(Triple(id, prevRxBytes, rxBytes))
                }
            }

            // load device details
            device.collectDetails(activity)
            // Only devices with a host count as connected.
            if (device.host != null)
                ++connectedCount
        }
        // free memory of non existent devices
        obsoleteIds.forEach {
            activity.devices.remove(it)
        }
        activity.connectedDeviceCount = connectedCount
        activity.runOnUiThread {
            activity.devicesFrag.notifyDataSetChanged()
            activity.homeFrag.setDeviceCount()
        }
    }

    /**
     * A single removal drops the entry by id but leaves connectedDeviceCount unchanged.
     */
    override fun onObjectRemoved(stdObjs: LinkedList<Message>, obj: Message) {
        activity.devices.remove(obj.stdId)
        activity.runOnUiThread {
            activity.devicesFrag.notifyDataSetChanged()
            activity.homeFrag.setDeviceCount()
        }
    }
}
