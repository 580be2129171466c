/*
 * Shows devices in a vertical list. onCreateView inflates the layout, obtains the view model,
 * builds a DeviceAdapter with stable ids and attaches it to the RecyclerView. It then calls
 * notifyDataSetChanged so the list is built before the view is returned.
 */
package com.garlevan.android.mikrotikhome.modules.devices.fragmetns

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.devices.adapters.DeviceAdapter
import com.garlevan.android.mikrotikhome.modules.devices.models.DevicesViewModel

class DevicesFragment : MtFragment() {

    private lateinit var devicesViewModel: DevicesViewModel
    private var recyclerView: RecyclerView? = null
    private var adapter: DeviceAdapter? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        devicesViewModel =
                ViewModelProviders.of(this).get(DevicesViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_devices, container, false)

        // Stable ids require the adapter to return a unique, unchanging id for each item, which
        // lets RecyclerView keep rows matched across a full refresh.
        adapter = DeviceAdapter(this).apply {
            this.setHasStableIds(true)
        }

        recyclerView = root.findViewById(R.id.recyclerView)
            recyclerView?.apply {
                layoutManager = LinearLayoutManager(requireContext())
            }
        recyclerView?.adapter = adapter

        notifyDataSetChanged()
        return root
    }



    /**
     * Rebuilds the adapter's list before notifying, so rebinding reads the new data; before
     * onCreateView both calls do nothing because adapter is still null.
     */
    fun notifyDataSetChanged() {
        adapter?.buildList()
        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
    }
}
