/*
 * Shows and edits the router's internet connection settings, using the message held in the hosting
 * activity's qsmsg as the single source of values. buildCells chooses a PPPoE, static or DHCP
 * section from the address mode and hands cell descriptors to GenericSettingsAdapter. Each
 * descriptor's value lambda re-reads qsmsg when bound, and a periodic refresh re-binds the list,
 * so shown values follow qsmsg without rebuilding. The toolbar's edit action opens the dialog from
 * buildDialog, and the message given to the success callback is sent over the activity's
 * connection. If the router accepts it, the message is merged into qsmsg and the cells are
 * rebuilt.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.api.nova.NovaResolver
import com.garlevan.android.mikrotikhome.extensions.toMac
import com.garlevan.android.mikrotikhome.extensions.toIP4
import com.garlevan.android.mikrotikhome.extensions.toBe32
import com.garlevan.android.mikrotikhome.extensions.toMacBytes
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter.ButtonCellDescriptor
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter.CellDescriptor
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter.SeparatorCellDescriptor
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter.Subtitle2CellDescriptor
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter.TwoButtonCellDescriptor
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter.TwoLineInfoCellDescriptor
import com.garlevan.android.mikrotikhome.modules.more.data.NetmaskEnum
import com.garlevan.android.mikrotikhome.modules.more.dialogs.EditDialog
import com.garlevan.android.mikrotikhome.utils.MtUtils

/**
 * Every value it shows comes from act?.qsmsg, so when there is no activity or message the cells
 * show defaults rather than failing.
 */
class InternetSettingsFragment : MtFragment() {


    /**
     * Set once in onCreateView and then reached from connection and refresh callbacks, which only
     * touch it through runOnUiThread.
     */
    var adapter : GenericSettingsAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var toolbar: Toolbar? = null
    private var appBarLayout: AppBarLayout? = null
    private val tmpMsg = Message()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)


        act?.qsmsg?.let { tmpMsg.merge(it) }

        // Must exist before buildCells runs, since buildCells ends with adapter?.setCells and a
        // null adapter would silently drop the list.
        adapter = GenericSettingsAdapter(this).apply { setHasStableIds(true) }
        buildCells()

        // The callback posts notifyDataSetChanged to the UI thread, so the value lambdas re-read
        // qsmsg every 1000 units passed to enableAutoRefresh. Only values refresh this way. A
        // change of address mode arriving by this path keeps the old section until buildCells runs
        // again.
        enableAutoRefresh({
            act?.runOnUiThread {
                adapter?.notifyDataSetChanged()
            }
            true
        }, 1000)

        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter

        toolbar = v.findViewById(R.id.toolbar)
        appBarLayout = v.findViewById(R.id.appBarLayout)

        toolbar?.setTitle(R.string.more_internet_title)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar?.setNavigationOnClickListener {
            fragmentManager?.popBackStack()
        }
        // SHOW_AS_ACTION_ALWAYS keeps the pencil as a visible toolbar icon rather than moving it
        // into the overflow menu.
        toolbar?.menu?.add(0, 0, 0, R.string.edit)?.apply {
            setIcon(R.drawable.ic_pencil_outline)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                // The dialog opens only while qsmsg exists, because it is filled from that
                // message. The error callback passed last does nothing.
                act?.qsmsg?.let { qsmsg ->
                    buildDialog(inflater, act!!.getQsPath(), qsmsg, { msg ->
                        act?.connection?.sendMessage(msg) { reply ->
                            if (reply.hasErrors()) {
                                // Reply callbacks are not assumed to run on the UI thread, so the
                                // Toast is posted there.
                                act?.runOnUiThread {
                                    Toast.makeText(act, reply.error, Toast.LENGTH_SHORT)
                                        .show()
                                }
                            } else {
                                // The merge must come before buildCells, because buildCells reads
                                // ADDRESS_MODE to pick its section. For example, a save that
                                // switches from DHCP to PPPoE needs the new mode in qsmsg before
                                // the PPPoE cells can be built.
                                act?.qsmsg?.merge(msg, false)
                                act?.runOnUiThread {
                                    buildCells()
                                    adapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    }, {
                    }).show()
                }

                // Returning true tells the menu that the click was handled.
                true
            }
        }


        return v
    }


    private fun buildCells() {
        // The address mode is read here, at open and after a save, and it fixes which section of
        // cells is built. The value lambdas below re-read qsmsg on every bind. A missing field
        // gives 0, while -1 only results when there is no act or qsmsg.
        val addressmode = act?.qsmsg?.get(NovaQs.ADDRESS_MODE, 0) ?: -1
        // Cells are shown in the order they are added here.
        val cells = mutableListOf<CellDescriptor>()

        // Uses the captured addressmode, not a fresh read, so the label always matches the section
        // built below. Any value other than the three known modes, including -1, is labelled as
        // automatic.
        cells.add(TwoLineInfoCellDescriptor(
            getString(R.string.settings_internet_addrsrc), {
                if (addressmode == NovaQs.AMODE_DHCP) {
                    getString(R.string.settings_internet_addrsrc_auto)
                } else if (addressmode == NovaQs.AMODE_STATIC) {
                    getString(R.string.settings_internet_addrsrc_static)
                } else if (addressmode == NovaQs.AMODE_PPPOE) {
                    getString(R.string.settings_internet_addrsrc_pppoe)
                } else {
                    getString(R.string.settings_internet_addrsrc_auto)
                }
        }, {
            Unit
        }
        ))

        // Exactly one of the three mode sections is added. Any other mode value adds none, leaving
        // only the source row and the MAC and firewall rows.
        if (addressmode == NovaQs.AMODE_PPPOE) {
            cells.add(SeparatorCellDescriptor())

            cells.add(Subtitle2CellDescriptor(getString(R.string.settings_internet_pppoe_settings)))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.settings_internet_pppoe_user), {
                act?.qsmsg?.get(NovaQs.PPPOE_USER, "")
            }))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.settings_internet_pppoe_password), {
                val password = act?.qsmsg?.get(NovaQs.PPPOE_PASSWORD, "") ?: ""
                // Any stored password shows as eight fixed bullets, so its length is not shown,
                // and an absent password shows as blank.
                if (password.isEmpty()) {
                    ""
                } else {
                    "••••••••"
                }
            }))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.settings_internet_pppoe_service), {
                act?.qsmsg?.get(NovaQs.PPPOE_SERVICE, "")
            }))

            // PPPoE status
            cells.add(SeparatorCellDescriptor())
            cells.add(Subtitle2CellDescriptor(getString(R.string.settings_internet_pppoe_status_subtitle)))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.settings_internet_pppoe_status), {
                act?.qsmsg?.get(NovaQs.PPPOE_STATUS, "")
            }))

            // The reply is not checked. Success or failure only triggers a re-bind so that
            // PPPOE_STATUS and the addresses are read again.
            cells.add(ButtonCellDescriptor(getString(R.string.settings_internet_pppoe_reconnect), {
                val msg = Message(true, NovaQs.CMD_PPPOE_RECONNECT, act?.getQsPath())
                act?.connection?.sendMessage(msg) {
                    act?.runOnUiThread {
                        adapter?.notifyDataSetChanged()
                    }
                }
            }))

            // A missing address reads as 0 and is formatted by toIP4 like any other value.
            cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_ip_address), { (act?.qsmsg?.get(
                NovaQs.PPPOE_ADDRESS, 0) ?: 0).toIP4() }))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_gateway), { (act?.qsmsg?.get(
                NovaQs.PPPOE_GATEWAY, 0) ?: 0).toIP4() }))
        } else if (addressmode == NovaQs.AMODE_STATIC) {
            // manual settings
            cells.add(SeparatorCellDescriptor())


            cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_ip_address), {
                (act?.qsmsg?.get(NovaQs.WAN_ADDRESS, 0) ?: 0).toIP4()
            }))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_netmask), {
                // The raw mask value is the lookup key into NetmaskEnum.masks. A value with no
                // entry shows "Unknown" here, while the DHCP section shows blank for the same
                // case.
                NetmaskEnum.masks.get(act?.qsmsg?.get(NovaQs.WAN_ADDRESS_MASK, 0) ?: 0, "Unknown")
            }))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_gateway), {
                (act?.qsmsg?.get(NovaQs.GATEWAY, 0) ?: 0).toIP4()
            }))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.settings_internet_dsn_servers), {
                // Lists one IPv4 server per line, and each line ends with a newline, including the
                // last. Entries without ADDR4 are skipped. A missing field gives an empty array
                // and so an empty string, and a missing act or qsmsg also gives "".
                act?.qsmsg?.get(NovaQs.DNS_SERVERS, emptyArray<Message>())?.let {
                    StringBuilder().also { builder ->
                        for (obj in it) {
                            if (obj.has(NovaResolver.ADDR4)) {
                                builder.append(obj.get(NovaResolver.ADDR4, 0).toIP4())
                                builder.append("\n")
                            }
                        }
                    }.toString()
                } ?: ""
            }))
        } else if (addressmode == NovaQs.AMODE_DHCP) {
            // DHCP state
            cells.add(SeparatorCellDescriptor())

            // The DHCP section reuses the PPPoE status subtitle string.
            cells.add(Subtitle2CellDescriptor(getString(R.string.settings_internet_pppoe_status_subtitle)))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_ip_address), { (act?.qsmsg?.get(
                NovaQs.DHCP_WAN_ADDRESS, 0) ?: 0).toIP4(true) }))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_netmask), { NetmaskEnum.masks.get(
                act?.qsmsg?.get(NovaQs.DHCP_WAN_ADDRESS_MASK, 0) ?: 0, "") }))

            cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_gateway), {
                (act?.qsmsg?.get(NovaQs.DHCP_GATEWAY, 0) ?: 0).toIP4(true)
            }))



            // One cell carries both actions, with renew on the first button and release on the
            // second.
            cells.add(TwoButtonCellDescriptor(getString(R.string.settings_internet_renew), {
                val msg = Message(true, NovaQs.CMD_DHCP_RENEW, act?.getQsPath())
                act?.connection?.sendMessage(msg) {
                    act?.runOnUiThread {
                        adapter?.notifyDataSetChanged()
                    }
                }
            }, getString(R.string.settings_internet_release), {
                val msg = Message(true, NovaQs.CMD_DHCP_RELEASE, act?.getQsPath())
                act?.connection?.sendMessage(msg) {
                    // a released lease leaves no address, mask or gateway; a refused release keeps them
                    if (!it.hasErrors()) {
                        // The fields are zeroed before the UI-thread post below, so the re-bind
                        // shows the cleared values rather than the old lease.
                        act?.qsmsg?.addField(NovaQs.DHCP_WAN_ADDRESS, 0)
                        act?.qsmsg?.addField(NovaQs.DHCP_WAN_ADDRESS_MASK, 0)
                        act?.qsmsg?.addField(NovaQs.DHCP_GATEWAY, 0)
                    }
                    act?.runOnUiThread {
                        adapter?.notifyDataSetChanged()
                    }
                }
            }))
        }

        // firewall, mac address
        cells.add(SeparatorCellDescriptor())
        // A missing MAC field is read as an empty byte array before toMac formats it.
        cells.add(TwoLineInfoCellDescriptor(getString(R.string.common_mac_address), {
            (act?.qsmsg?.get(NovaQs.WAN_MAC_ADDR, byteArrayOf()) ?: byteArrayOf()).toMac()
        }))

        cells.add(TwoLineInfoCellDescriptor(getString(R.string.settings_internet_firewall), {
            // A missing FIREWALL field reads as false, so the row shows disabled.
            val enabled = (act?.qsmsg?.get(NovaQs.FIREWALL, false) ?: false)

            if (enabled) {
                getString(R.string.enabled)
            } else {
                getString(R.string.disabled)
            }
        }))

        // Replaces the whole list, which is what lets a save that changes the address mode swap
        // one section for another.
        adapter?.setCells(cells)
    }


    companion object {
        /**
         * Needs nothing from a fragment instance, only an inflater, the target path and the
         * current settings message. The returned dialog has its callbacks set but is not yet
         * shown.
         */
        fun buildDialog(inflater: LayoutInflater, qspath: IntArray, qsmsg: Message, onSaveSuccess: (Message) -> Unit,
                                onSaveError: (String) -> Unit): EditDialog
        {
            // Inflated with no parent because EditDialog hosts the view.
            val vdialog = inflater.inflate(R.layout.dialog_internet_settings, null)
            val manualContainer: LinearLayout = vdialog.findViewById(R.id.manualContainer)
            val pppoeContainer: LinearLayout = vdialog.findViewById(R.id.pppoeContainer)
            val addressSrcSpinner: Spinner = vdialog.findViewById(R.id.addressSrcSpinner)
            val ipAddressText: EditText = vdialog.findViewById(R.id.ipAddressText)
            val ipAddressError: TextView = vdialog.findViewById(R.id.ipAddressError)
            val netmaskSpinner: Spinner = vdialog.findViewById(R.id.netmaskSpinner)
            val gatewayText: EditText = vdialog.findViewById(R.id.gatewayText)
            val gatewayError: TextView = vdialog.findViewById(R.id.gatewayError)
            val pppoeUserText: EditText = vdialog.findViewById(R.id.pppoeUserText)
            val pppoePasswordText: EditText = vdialog.findViewById(R.id.pppoePasswordText)
            val pppoeServiceNameText: EditText = vdialog.findViewById(R.id.pppoeServiceNameText)
            val macAddressText: EditText = vdialog.findViewById(R.id.macAddressText)
            val macAddressError: TextView = vdialog.findViewById(R.id.macAddressError)
            val firewallCheckBox: CheckBox = vdialog.findViewById(R.id.firewallCheckbox)

            // The order here fixes the spinner positions: 0 is automatic (DHCP), 1 is static and 2
            // is PPPoE. The selection code, both watcher lambdas, the item listener and
            // onSaveClick all compare against these same numbers and must change with this list.
            val addressSrcTypes = arrayListOf(
                inflater.context.getString(R.string.settings_internet_addrsrc_auto),
                inflater.context.getString(R.string.settings_internet_addrsrc_static),
                inflater.context.getString(R.string.settings_internet_addrsrc_pppoe)
            )

            addressSrcSpinner.adapter = ArrayAdapter(vdialog.context,android.R.layout.simple_list_item_1, addressSrcTypes)
            // The PPPoE fields are filled whatever the current mode, so switching the spinner to
            // PPPoE shows the stored values.
            pppoeUserText.setText(qsmsg.get(NovaQs.PPPOE_USER, ""))
            pppoePasswordText.setText(qsmsg.get(NovaQs.PPPOE_PASSWORD, ""))
            pppoeServiceNameText.setText(qsmsg.get(NovaQs.PPPOE_SERVICE, ""))


            val netmasks = NetmaskEnum.stringArray
            // Save sends selectedItemPosition + 8 as the prefix length, so this array must start
            // at a /8 mask and go up one bit per entry. For example, position 16 saves prefix
            // length 24.
            netmaskSpinner.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, netmasks)

            ipAddressText.setText(qsmsg.get(NovaQs.WAN_ADDRESS, 0).toIP4())
            // The stored mask is turned into its display string and then found by text in the
            // spinner array.
            netmaskSpinner.setSelection(netmasks.indexOf(NetmaskEnum.masks.get(qsmsg.get(NovaQs.WAN_ADDRESS_MASK, 0))))
            gatewayText.setText(qsmsg.get(NovaQs.GATEWAY, 0).toIP4())

            // Both groups start hidden and the mode reveals at most one. A mode value outside the
            // three known ones leaves the spinner selection untouched.
            manualContainer.visibility = View.GONE
            pppoeContainer.visibility = View.GONE
            val addressmode = qsmsg.get(NovaQs.ADDRESS_MODE, 0)
            if (addressmode == NovaQs.AMODE_STATIC) {
                manualContainer.visibility = View.VISIBLE
                addressSrcSpinner.setSelection(1)
            } else if (addressmode == NovaQs.AMODE_PPPOE) {
                pppoeContainer.visibility = View.VISIBLE
                addressSrcSpinner.setSelection(2)
            } else if (addressmode == NovaQs.AMODE_DHCP) {
                addressSrcSpinner.setSelection(0)
            }

            // Created before the watchers, because they are made through this dialog's
            // makeEditDialogWatcher.
            val dialog = EditDialog(inflater.context, inflater.context.getString(R.string.settings_internet_edit_dialog_title), vdialog)

            macAddressText.setText((qsmsg.get(NovaQs.WAN_MAC_ADDR, byteArrayOf())).toMac())
            firewallCheckBox.isChecked = (qsmsg.get(NovaQs.FIREWALL, false))

            // setup error watchers
            val ipAddressWatcher = dialog.makeEditDialogWatcher(ipAddressText.id,
                Regex("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])"), false, {
                addressSrcSpinner.selectedItemPosition == 1
            }, ipAddressError)
            ipAddressText.addTextChangedListener(ipAddressWatcher)
            // Checked once right away so that the prefilled text has its error state set before
            // the user types.
            ipAddressWatcher.checkErrors(ipAddressText.text.toString())


            val gatewayWatcher = dialog.makeEditDialogWatcher(gatewayText.id,
                Regex("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])"), false, {
                // Same octet rule and same static-mode condition as the IP address.
                addressSrcSpinner.selectedItemPosition == 1
            }, gatewayError)
            gatewayText.addTextChangedListener(gatewayWatcher)
            gatewayWatcher.checkErrors(gatewayText.text.toString())


            val macAddressWatcher = dialog.makeEditDialogWatcher(macAddressText.id,
                Regex("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})"), false, {
                // The MAC pattern is six hex pairs joined by ':' or '-', for example
                // "AA:BB:CC:DD:EE:FF". Its condition is always true because the MAC is sent in
                // every mode.
                true
            }, macAddressError)
            macAddressText.addTextChangedListener(macAddressWatcher)
            macAddressWatcher.checkErrors(macAddressText.text.toString())

            addressSrcSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The IP and gateway checks depend on the selected position, so they are
                    // re-run on each change. The MAC check does not depend on it and is not
                    // re-run.
                    ipAddressWatcher.checkErrors(ipAddressText.text.toString())
                    gatewayWatcher.checkErrors(gatewayText.text.toString())


                    // The else branch covers position 2 (PPPoE).
                    when (position) {
                        0 -> {
                            pppoeContainer.visibility = View.GONE
                            manualContainer.visibility = View.GONE
                        }
                        1 -> {
                            pppoeContainer.visibility = View.GONE
                            manualContainer.visibility = View.VISIBLE
                        }
                        else -> {
                            pppoeContainer.visibility = View.VISIBLE
                            manualContainer.visibility = View.GONE
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

            dialog.onSaveSuccess = onSaveSuccess
            dialog.onSaveError = onSaveError
            // Starts from a copy of qsmsg, addressed to qspath, with a reply expected and the set
            // command. Fields not written below keep the values copied from qsmsg, so choosing
            // DHCP still carries the old static address fields.
            dialog.onSaveClick = onSaveClick@{
                val msg = Message()
                msg.merge(qsmsg, false)
                msg.addField(Nova.SYS_TO, qspath)
                msg.addField(Nova.SYS_REPLYEXP, true)
                msg.setCmd(Nova.CMD_SET)

                // shared settings
                msg.addField(NovaQs.WAN_MAC_ADDR, macAddressText.text.toString().toMacBytes())
                // The MAC and the firewall flag are written whichever address mode is selected.
                msg.addField(NovaQs.FIREWALL, firewallCheckBox.isChecked)

                when (addressSrcSpinner.selectedItemPosition) {
                    0 -> {
                        msg.addField(NovaQs.ADDRESS_MODE, NovaQs.AMODE_DHCP)
                    }
                    1 -> {
                        msg.addField(NovaQs.ADDRESS_MODE, NovaQs.AMODE_STATIC)
                        // Dotted text is converted with toBe32, and the mask comes from the
                        // spinner position plus 8 as a prefix length.
                        msg.addField(NovaQs.WAN_ADDRESS, ipAddressText.text.toString().toBe32())
                        msg.addField(NovaQs.WAN_ADDRESS_MASK, MtUtils.len2netmask(netmaskSpinner.selectedItemPosition + 8))
                        msg.addField(NovaQs.GATEWAY, gatewayText.text.toString().toBe32())
                    }
                    2 -> {
                        msg.addField(NovaQs.ADDRESS_MODE, NovaQs.AMODE_PPPOE)
                        msg.addField(NovaQs.PPPOE_USER, pppoeUserText.text.toString())
                        msg.addField(NovaQs.PPPOE_PASSWORD, pppoePasswordText.text.toString())
                        msg.addField(NovaQs.PPPOE_SERVICE, pppoeServiceNameText.text.toString())
                    }
                }

                // The built message is the result of onSaveClick.
                return@onSaveClick msg
            }

            return dialog
        }
    }
}
