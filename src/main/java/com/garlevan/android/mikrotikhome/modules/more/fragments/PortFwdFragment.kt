/*
 * Shows the router's port-forwarding NAT rules in a list that a poller keeps current. onCreateView
 * builds the toolbar and recycler view, then wires an ItemListPoller over natPath whose callbacks
 * edit the shared rules list through updateRules, updateRule and removeRule before refreshing the
 * adapter. The poller is started in onResume and stopped in onPause. Rules are matched by stdId:
 * known ids are merged in place, and new ones are added when NatRule reports a port forward.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.RouterActivity
import com.garlevan.android.mikrotikhome.api.helpers.ItemListPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.NatRule
import com.garlevan.android.mikrotikhome.modules.more.adapters.PortFwdAdapter

import java.util.LinkedList

class PortFwdFragment: MtFragment() {

    private var adapter: PortFwdAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var toolbar: Toolbar? = null
    private var appBarLayout: AppBarLayout? = null

    private var natPoller: ItemListPoller? = null

    private val natPath = intArrayOf(20, 5)
    /**
     * Holds one entry per stdId across callbacks, because updateRules merges into an existing id
     * instead of appending a second copy.
     */
    internal val rules = mutableListOf<Message>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)

        adapter = PortFwdAdapter(this).also {
            it.setHasStableIds(true)
        }
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView?.adapter = adapter

        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)

        toolbar?.setTitle(R.string.settings_portfwd_title)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar?.setNavigationOnClickListener {
            fragmentManager?.popBackStack()
        }

        // A local copy of act lets the null check smart-cast; while wanIfaceList is still -1, the
        // activity is asked to poll the interface list.
        val act = act
        if (act != null && act.wanIfaceList == -1) {
            act.pollInterfaceList()
        }

        val connection = act?.connection
        // Without a connection no poller exists, so the later start and stop calls do nothing.
        if (connection != null) {
            natPoller = ItemListPoller(connection, natPath, 7, 2*1000L, true).also {
                it.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                        // A full load drops rules missing from stdObjs (removed while this screen
                        // was away), then merges or adds the rest; on the UI thread, as the list
                        // shrinks under the adapter.
                        act?.runOnUiThread {
                            rules.removeAll { rule -> stdObjs.none { it.stdId == rule.stdId } }
                            updateRules(stdObjs)
                            notifyChanges()
                        }
                    }

                    // This callback and the two below change rules on the callback's thread; only
                    // the adapter refresh is posted to the UI thread.
                    override fun onObjectRemoved(stdObjs: LinkedList<Message>, obj: Message) {
                        removeRule(obj)
                        notifyChanges()
                    }

                    override fun onObjectChanged(stdObjs: LinkedList<Message>, obj: Message) {
                        updateRule(obj)
                        notifyChanges()
                    }

                    // Added objects whose stdId is already listed are merged rather than
                    // duplicated, and ones that are not port forwards are dropped.
                    override fun onObjectsAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {
                        updateRules(addedObjs)
                        notifyChanges()
                    }
                })
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        natPoller?.start()
    }

    override fun onPause() {
        super.onPause()
        natPoller?.stop()
    }

    /**
     * A null batch changes nothing. Example: rules holds A, and the batch is [A', B a port
     * forward, C not one]; A merges A', B is appended, and C is ignored.
     */
    private fun updateRules(stdObjs: LinkedList<Message>?) {
        if (stdObjs == null) return
        stdObjs.forEach { stdObj ->
            if (!updateRule(stdObj)) {
                if (NatRule(stdObj).isPortFwd()) rules.add(stdObj)
            }
        }
    }

    private fun removeRule(stdObj: Message) {
        rules.removeAll { it.stdId == stdObj.stdId }
    }

    /**
     * Returns true when an entry with the same stdId absorbed the new fields, telling updateRules
     * not to add it.
     */
    private fun updateRule(stdObj: Message): Boolean {
        val rule = rules.find { it.stdId == stdObj.stdId }
        return if (rule != null) {
            rule.merge(stdObj)
            true
        } else {
            false
        }
    }

    /**
     * Rebuilds every row rather than single positions, since callbacks may add, merge and remove
     * in one pass.
     */
    private fun notifyChanges() {
        act?.runOnUiThread {
            adapter?.notifyDataSetChanged()
        }
    }
}
