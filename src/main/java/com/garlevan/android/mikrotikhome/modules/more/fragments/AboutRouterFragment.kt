/*
 * Shows a read-only list of router facts in a toolbar screen: model, serial, OS and firmware
 * versions, uptime, CPU load and memory use. Model, OS version, uptime, CPU and memory are read
 * from the host activity's system info, while serial and firmware are read from rbMsg, which an
 * ItemPoller fills by running a get command on pathbooter. The poller starts in onResume and stops
 * in onPause. It is registered on the activity under the path joined with underscores, so a later
 * visit reuses it. Each poller reply is merged into rbMsg, and the adapter is then refreshed on
 * the UI thread.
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
import com.garlevan.android.mikrotikhome.api.helpers.ItemPoller
import com.garlevan.android.mikrotikhome.api.helpers.RbName
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaBooter
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter
import com.garlevan.android.mikrotikhome.utils.MtUtils

class AboutRouterFragment : MtFragment() {

    private var appBarLayout: AppBarLayout? = null
    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: GenericSettingsAdapter? = null

    /**
     * Path polled for booter data; its "_"-joined form is the registry key, so startPollers and
     * stopPollers must build it the same way.
     */
    private val pathbooter = intArrayOf(
            24,
            NovaSystem.syst.ID_BOOTER_CFG
    )
    /**
     * Collects fields merged from poller replies; the serial and firmware cells read from it and
     * show "-" until a value is present.
     */
    private val rbMsg = Message()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)

        // toolbar
        toolbar?.setTitle(R.string.more_about_title)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        // Back navigation pops this fragment off the back stack.
        toolbar?.setNavigationOnClickListener { fragmentManager?.popBackStack() }

        // The adapter gets its cells before it is attached to the recycler view.
        adapter = GenericSettingsAdapter(this)
        buildList()
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        // adapter
        recyclerView?.adapter = adapter


        return view
    }

    private fun buildList() {

        // The list order is the display order; separators split the cells into model/serial,
        // versions, and live load.
        val list = ArrayList<GenericSettingsAdapter.CellDescriptor>()

        // Values are lambdas, not strings, so they read rbMsg and system info when called rather
        // than when the list is built.
        list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                title = getString(R.string.more_about_model),
                value = {
                    RbName.getDisplayName(act?.getSysInfo()?.get(NovaSystem.syst.DISPLAY_NAME, "-") ?: "-")
                }))

        list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                title = getString(R.string.more_about_serial),
                value = { rbMsg.get(NovaBooter.SERIAL, "-") }))

        list.add(GenericSettingsAdapter.SeparatorCellDescriptor())

        list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                title = getString(R.string.more_about_ros_ver),
                value = {
                    act?.getSysInfo()?.get(NovaSystem.syst.OS_VERSION, "-")
                }))

        list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                title = getString(R.string.more_about_fw_ver),
                value = { rbMsg.get(NovaBooter.S_VERSION, "-") }))

        list.add(GenericSettingsAdapter.SeparatorCellDescriptor())

        list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                title = getString(R.string.more_about_uptime),
                value = { MtUtils.timeToString(act?.getSysInfo()?.get(NovaSystem.syst.UPTIME, 0) ?: 0) }))

        list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                title = getString(R.string.more_about_cpu_load),
                value = { "${act?.getSysInfo()?.get(NovaSystem.syst.CPU_LOAD, 0)} %" }))

        // Values are scaled by 1024 in Long to avoid Int overflow; total 65536 and free 16384 give
        // 50331648 bytes used of 67108864 and (1 - 0.25) * 100 = 75 %.
        list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                title = getString(R.string.more_about_mem_usage),
                value = {
                    val total = act?.getSysInfo()?.get(NovaSystem.syst.MEM_TOTAL, 0) ?: 0
                    val free = act?.getSysInfo()?.get(NovaSystem.syst.MEM_FREE, 0) ?: 0

                    if (total == 0) "-"
                    else
                        "${MtUtils.humanReadableByteCount(total.toLong() * 1024 - free.toLong() * 1024, false)}/${MtUtils.humanReadableByteCount(total.toLong() * 1024, false)} (${((1 - free.toFloat() / total) * 100).toInt()} %)"
                }))

        adapter?.setCells(list)
    }

    override fun onResume() {
        super.onResume()
        startPollers()
    }

    override fun onPause() {
        super.onPause()
        stopPollers()
    }

    private fun stopPollers() {
        // Looks up the poller by the same key used to register it; the poller remains registered
        // for the next onResume.
        act?.getItemPoller(pathbooter.joinToString("_"))?.stop()
    }

    private fun startPollers() {

        // existing item poller, if any
        var poller = act?.getItemPoller(pathbooter.joinToString("_"))

        // callbacks
        val booterClbk = object : ItemPoller.OnItemLoadListener {
            override fun onLoaded(message: Message) {
                // Merges the reply and then refreshes the adapter through runOnUiThread, because
                // view updates must run on the UI thread.
                rbMsg.merge(message)
                act?.runOnUiThread { adapter?.notifyDataSetChanged() }
            }

            override fun onObjectChanged(obj: Message) {
            }

            override fun onObjectRemoved(obj: Message) {
            }

            override fun onStopped() {
            }
        }

        val sysClbk = object : ItemPoller.OnItemLoadListener {
            override fun onLoaded(message: Message) {
                act?.runOnUiThread { adapter?.notifyDataSetChanged() }
            }

            override fun onObjectChanged(obj: Message) {
            }

            override fun onObjectRemoved(obj: Message) {
            }

            override fun onStopped() {
            }
        }

        // Builds a poller only when none is registered: it sets path, id, command and listener,
        // calls setup, then registers it.
        if (poller == null) {
            poller = ItemPoller(act?.connection)
            poller.path = pathbooter
            poller.stdid = -1
            poller.setCmd(Nova.CMD_GET)
            poller.setOnItemLoadListener(booterClbk)

            poller.setup()
            act?.registerItemPoller(pathbooter.joinToString("_"), poller)
        } else {
            // With a reused poller, its last message is copied in so the cells can show values
            // before the next reply.
            rbMsg.merge(poller.getLastMessage())
        }

        // Runs for both new and reused pollers.
        poller.start()
    }
}
