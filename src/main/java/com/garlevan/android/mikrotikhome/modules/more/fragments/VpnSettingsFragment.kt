/*
 * Shows a VPN access settings screen made of a toolbar and a list whose cells are described by
 * buildList and drawn by GenericSettingsAdapter. Each cell reads its value from act's qsmsg when
 * it is drawn, so the list shows whatever that message holds at the time. Toggling the header
 * switch or saving a new password builds a CMD_SET message from qsmsg plus the changed field in
 * tempMsg and sends it over act's connection. On success tempMsg is merged into qsmsg, cleared,
 * and the list is rebuilt on the UI thread; on error the response error is shown in a toast.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter

class VpnSettingsFragment : MtFragment() {
    private var appBarLayout: AppBarLayout?=null
    private var recyclerView: RecyclerView?=null
    private var toolbar: Toolbar?=null
    /**
     * Created in onCreateView before buildList runs, because buildList hands its cells over
     * through adapter?.setCells, which is skipped while this is null.
     */
    internal var adapter:GenericSettingsAdapter?=null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)
        recyclerView = v.findViewById(R.id.recyclerView)
        toolbar = v.findViewById(R.id.toolbar)
        appBarLayout = v.findViewById(R.id.appBarLayout)
        toolbar?.setTitle(R.string.settings_vpn_access)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar?.setNavigationOnClickListener{
            // Back navigation pops this fragment's back stack entry.
            fragmentManager?.popBackStack()
        }
        adapter = GenericSettingsAdapter(this)
        buildList()
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter
        return v
    }

    /**
     * Builds the whole cell list from scratch on each call, in this order: header switch, address,
     * then user, separator and password only when the VPN flag is set, then separator and help.
     * For example, VPN off gives 4 cells and VPN on gives 7.
     */
    internal fun buildList(){
        var list = mutableListOf<GenericSettingsAdapter.CellDescriptor>()


        list.add( GenericSettingsAdapter.HeaderSwitchCellDescriptor(
            getString(R.string.settings_vpn_access),
            value = {act?.qsmsg?.get(NovaQs.VPN, false)?:false},
            onChange = { vpnEnabled ->
                val msg = Message(true, Nova.CMD_SET, act?.getQsPath())
                act?.qsmsg?.let { msg.merge(it, false) }

                msg.cmd = Nova.CMD_SET
                tempMsg.addField(NovaQs.VPN, vpnEnabled)
                msg.merge(tempMsg)

                act?.connection?.sendMessage(msg) { rsp ->
                    if (!rsp.hasErrors()) {
                        act?.qsmsg?.merge(tempMsg)
                        tempMsg.clear()
                        // A rebuild is needed, not just a refresh, since toggling VPN adds or
                        // removes the username and password rows. The rebuild and the notify run
                        // through runOnUiThread, so the cells change on the main thread whichever
                        // thread delivers the response.
                        act?.runOnUiThread{
                            buildList()
                            adapter?.notifyDataSetChanged()
                        }
                    } else {
                        act?.runOnUiThread {
                            Toast.makeText(act, rsp.error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }
        ))
        //VPN server address
        list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
            getString(R.string.settings_vpn_address),
            {act?.qsmsg?.get(NovaQs.VPN_ADDR, "")},
            null,
            0,
            R.drawable.ic_content_copy_black_24dp,
            {onAddressClick()}
        ))
        //VPN server username
        var enabled = act?.qsmsg?.get(NovaQs.VPN, false)?:false
        // The flag is read once per build, so the set of rows only changes when buildList runs
        // again, which is why the success handlers rebuild.
        if(enabled){
            list.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                getString(R.string.settings_vpn_user),
                {act?.qsmsg?.get(NovaQs.VPN_USER, "")}
            ))

            // The password cell below never shows the stored text. It shows a fixed mask when a
            // non-empty password is stored, and the not-set string when the password is empty or
            // missing.
            list.add(GenericSettingsAdapter.SeparatorCellDescriptor())
            //VPN server password
            list.add(GenericSettingsAdapter.TwoLineCellDescriptor(
                getString(R.string.settings_vpn_password),
                {if(!act?.qsmsg?.get(NovaQs.VPN_PASSWORD, "").isNullOrEmpty())
                    "••••••••"
                else
                    getString(R.string.settings_vpn_password_not_set)
                },
                {onPasswordClick()}
            ))
        }
        // The separator and help cell are appended whether or not VPN is enabled.
        list.add(GenericSettingsAdapter.SeparatorCellDescriptor())
         list.add(GenericSettingsAdapter.HelpCellDescriptor(
            getString(R.string.settings_vpn_info)
        ))

        // The handlers that call buildList after a response follow it with notifyDataSetChanged so
        // the new cells are displayed.
        adapter?.setCells(list)
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onPause() {
        super.onPause()
    }

    private fun onAddressClick(){
        // Yields null when act is null, in which case no clip is set and the toast is also
        // skipped.
        val clipboard : ClipboardManager? = act?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(getString(R.string.settings_vpn_address), act?.qsmsg?.get(NovaQs.VPN_ADDR, "")?:"")
        clipboard?.setPrimaryClip(clip)
        act?.runOnUiThread{
            Toast.makeText(act, R.string.settings_vpn_address_copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onPasswordClick(){
        // The dialog is prefilled with the current password, or an empty string when none is
        // stored.
        openSimpleEditTextDialog(
            R.string.settings_vpn_password,
            act?.qsmsg?.get(NovaQs.VPN_PASSWORD, "")?:"",
            {null},
            { newPassw ->
                val msg = Message(true, Nova.CMD_SET, act?.getQsPath())
                // The outgoing message starts as a copy of the current qsmsg fields, and the
                // changed field is added after.
                act?.qsmsg?.let { msg.merge(it, false) }

                msg.cmd = Nova.CMD_SET
                // The new password is staged in tempMsg so that the same field can be merged into
                // qsmsg once the request succeeds.
                tempMsg.addField(NovaQs.VPN_PASSWORD, newPassw)
                msg.merge(tempMsg)

                act?.connection?.sendMessage(msg) { rsp ->
                    if (!rsp.hasErrors()) {
                        // qsmsg changes only after a response without errors, so the cells keep
                        // showing the old value while the request is pending.
                        act?.qsmsg?.merge(tempMsg)
                        tempMsg.clear()
                        // A rebuild lets the password cell switch between the mask and the not-set
                        // text.
                        act?.runOnUiThread{
                            buildList()
                            adapter?.notifyDataSetChanged()
                        }
                    } else {
                        act?.runOnUiThread {
                            Toast.makeText(act, rsp.error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }


            }
        )
    }
}
