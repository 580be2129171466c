/*
 * Builds an Iface for each polled interface object, keyed by id, and then runs internet detection
 * so it sees the new entries. Ids missing from a poll stay in the map.
 */
package com.garlevan.android.mikrotikhome

import com.garlevan.android.mikrotikhome.api.helpers.ItemListPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.modules.common.models.Iface

import java.util.LinkedList

class IfacesLoadListener(private val activity: RouterActivity) : ItemListPoller.OnLoadListener {

    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
        stdObjs.forEach { a -> activity.ifaces.put(a.stdId, Iface(a)) }
        activity.detectInternet()
    }
}
