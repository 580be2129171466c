/*
 * Lists discovered routers and opens a login screen for the chosen one. Each row shows the
 * router's image, name, identity and IP address. A tap starts login by IP, while a long press
 * offers IP or MAC login in a popup, with the MAC choice disabled when no MAC is known. Both paths
 * add a LoginFragment carrying the Routerboard to the container on the back stack, so Back returns
 * to the list.
 */
package com.garlevan.android.mikrotikhome.modules.login.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.models.Routerboard
import com.garlevan.android.mikrotikhome.modules.login.fragments.DiscoveryFragment
import com.garlevan.android.mikrotikhome.modules.login.fragments.LoginFragment

class DiscoveredDeviceAdapter(val frag: DiscoveryFragment, val routers: List<Routerboard>) : RecyclerView.Adapter<DiscoveredDeviceViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoveredDeviceViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_discovered_device, parent, false)
        return DiscoveredDeviceViewHolder(v)
    }

    override fun getItemCount(): Int {
        return routers.size
    }

    override fun onBindViewHolder(holder: DiscoveredDeviceViewHolder, position: Int) {
        val rb = routers[position]
        holder.image.setImageResource(rb.imageRes)
        holder.model.text = rb.displayName
        holder.identity.text = rb.identity
        holder.address.text = rb.ip

        // Listeners are set on every bind, replacing any left from the row's previous item.
        holder.background.setOnClickListener {
            connectToIp(rb)
        }
        holder.background.setOnLongClickListener {
            val popup = PopupMenu(frag.requireContext(), holder.image)
            val ip = popup.menu.add(R.string.connect_to_ip)
            val mac = popup.menu.add(R.string.connect_to_mac)
            ip.setOnMenuItemClickListener {
                connectToIp(rb)
            }
            mac.setOnMenuItemClickListener {
                connectToMac(rb)
            }
            if (rb.mac.isEmpty()) {
                mac.isEnabled = false
            }
            popup.show()
            // Returning true consumes the long press so it does not also count as a click.
            true
        }

    }

    /**
     * Returns true so a menu item click counts as handled; if the fragment has no manager, nothing
     * is shown.
     */
    private fun connectToIp(rb: Routerboard): Boolean {
        val login = LoginFragment()
        login.routerBoard = rb
        frag.fragmentManager?.beginTransaction()?.add(R.id.container, login)?.addToBackStack("discover-login")?.commit()
        return true
    }

    private fun connectToMac(rb: Routerboard): Boolean {
        // Guards the MAC path even though the menu item is already disabled for an empty MAC.
        if (rb.mac.isEmpty())
            return false
        val login = LoginFragment()
        login.routerBoard = rb
        login.macMode = true
        frag.fragmentManager?.beginTransaction()?.add(R.id.container, login)?.addToBackStack("discover-login")?.commit()
        return true
    }
}
