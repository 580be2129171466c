/*
 * Shows routers found on the local network and lets the user pick one or switch to manual login. A
 * DiscoverService created here reports each router through a listener into addRouter, which merges
 * it into the routers list that DiscoveredDeviceAdapter renders. On Wi-Fi the default IPv4 gateway
 * is merged the same way. Discovery runs only between onResume and onPause, and every change to
 * the list is followed by a UI-thread refresh of the subtitle count and the adapter.
 */
package com.garlevan.android.mikrotikhome.modules.login.fragments

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.DiscoverService
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.models.Routerboard
import com.garlevan.android.mikrotikhome.modules.login.adapters.DiscoveredDeviceAdapter
import com.garlevan.android.mikrotikhome.utils.MtUtils
import com.garlevan.android.mikrotikhome.views.RippleView

class DiscoveryFragment : Fragment() {

    private var adapter: DiscoveredDeviceAdapter? = null
    private var discoverService: DiscoverService? = null
    private var recyclerView: RecyclerView? = null
    private var subtitleText: TextView? = null
    /**
     * The adapter is given this same list, so changes made here appear after notifyDataSetChanged.
     */
    private val routers = mutableListOf<Routerboard>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_autoconnect, container, false)

        subtitleText = view.findViewById(R.id.subtitleText)
        recyclerView = view.findViewById(R.id.recyclerView)
        updateDevCount(0)

        view.findViewById<RippleView>(R.id.rippleView).startAnimation()

        view.findViewById<TextView>(R.id.connectManuallyBtn).setOnClickListener {
            val newFragment: LoginFragment = LoginFragment()
            // Adds LoginFragment on top of this fragment in R.id.container and records it on the
            // back stack, so Back returns to discovery.
            fragmentManager
                ?.beginTransaction()
                ?.add(R.id.container, newFragment)
                ?.addToBackStack("discover-login")
                ?.commit()

        }

        adapter = DiscoveredDeviceAdapter(this, routers)

        // Long press on the title drops entries without a real MAC address
        view.findViewById<TextView>(R.id.titleColored).setOnLongClickListener {
            // removeIf needs API 24, so on older devices the long press is consumed without
            // changing the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                routers.removeIf {
                    it.mac == "00:00:00:00:00:00"
                }
                activity?.runOnUiThread {
                    updateDevCount(routers.size)
                    adapter?.notifyDataSetChanged()
                }
            }
            true
        }


        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter


        val discoveryListener = object : DiscoverService.DiscoveryListener {
            override fun onDiscovered(rb: Routerboard) {
                Log.i("Discovery", "Discovered RB: ${rb.identity} : ${rb.ip} - ${rb.mac}")
                addRouter(rb)
            }
        }

        discoverService = DiscoverService(discoveryListener)

        val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On Wi-Fi, list the default IPv4 gateway as a candidate device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val linkProperties = cm.getLinkProperties(cm.activeNetwork)
            // Only an active network whose interface name contains "wlan" is scanned for default
            // routes.
            if (linkProperties?.interfaceName?.contains("wlan") == true) {

                for (route in linkProperties.routes) {
                    if (route.isDefaultRoute) {
                        route.gateway?.let {
                            // A default route whose gateway is not IPv4, for example an IPv6
                            // route, is skipped.
                            if (MtUtils.isIPv4(it.hostAddress)) {
                                val rba = Routerboard(it.hostAddress, "", getString(R.string.discovery_gateway), "")
                                addRouter(rba)
                            }
                        }
                    }
                }
            }
        }

        return view
    }

    fun addRouter(rb: Routerboard) {
        // Matching uses Routerboard equality, and an equal entry is updated in place from rb, so
        // repeated reports of one router keep a single row.
        val existing = routers.find { it == rb }
        if (existing == null) {
            routers.add(rb)
        } else {
            existing.update(rb)
        }

        // Views are touched only inside runOnUiThread, so listener calls from any thread update
        // the UI on its own thread. When the fragment is detached, activity is null and the
        // refresh is skipped.
        activity?.runOnUiThread {
            updateDevCount(routers.size)
            adapter?.notifyDataSetChanged()
        }
    }

    private fun updateDevCount(count: Int) {
        // Count both selects the plural form and fills its format argument, so a count of 1 gives
        // the singular text with 1 in it.
        subtitleText?.text = resources.getQuantityString(R.plurals.discovery_devices_found, count, count)

    }


    override fun onPause() {
        // Stopping here and restarting in onResume means the service runs only while the fragment
        // is in the foreground.
        discoverService?.stop()
        super.onPause()
    }

    override fun onResume() {
        discoverService?.start(requireContext())
        super.onResume()
    }
}
