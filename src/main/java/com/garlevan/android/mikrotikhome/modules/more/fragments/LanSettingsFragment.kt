/*
 * Shows the router's LAN settings (address, netmask, DHCP range, NAT and UPnP) as a read-only list
 * and edits them through a dialog. Each list cell holds a lambda that reads the activity's qsmsg
 * each time the cell is drawn, so it is not given a copy of the values. The toolbar's edit item
 * opens the dialog from buildDialog, which is filled from that message. The dialog builds a set
 * command, and the fragment sends it over the activity's connection. On success the sent fields
 * are merged back into qsmsg and the list is redrawn, so it shows the new values without a reload.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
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
import com.garlevan.android.mikrotikhome.extensions.toBe32
import com.garlevan.android.mikrotikhome.extensions.toIP4
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.data.NetmaskEnum
import com.garlevan.android.mikrotikhome.modules.more.dialogs.EditDialog
import com.garlevan.android.mikrotikhome.utils.MtUtils
import com.garlevan.android.mikrotikhome.views.collapse
import com.garlevan.android.mikrotikhome.views.expand

class LanSettingsFragment : MtFragment() {

    private var recyclerView: RecyclerView? = null
    /**
     * Created in onCreateView, so it is null before the view exists and every use goes through a
     * safe call.
     */
    var adapter: GenericSettingsAdapter? = null
    private var toolbar: Toolbar? = null
    private var appBarLayout: AppBarLayout? = null
    /**
     * Filled once in onCreateView from act.qsmsg.
     */
    private val tmpMsg = Message()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)

        // If act or qsmsg is null, tmpMsg stays empty.
        act?.qsmsg?.let { tmpMsg.merge(it) }


        // The adapter has to exist before buildCells runs, because buildCells hands its cells over
        // through adapter?.setCells and the list would be left empty if the adapter were still
        // null.
        adapter = GenericSettingsAdapter(this).apply {
            setHasStableIds(true)
        }

        buildCells()

        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView?.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = this@LanSettingsFragment.adapter
        }

        toolbar = v.findViewById(R.id.toolbar)
        appBarLayout = v.findViewById(R.id.appBarLayout)
        toolbar?.apply {
            setTitle(R.string.settings_dhcp_title)
            setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
            setNavigationOnClickListener { fragmentManager?.popBackStack() }
            // The edit item is added straight to the toolbar menu with Menu.NONE ids, so it is
            // told apart only by its own click listener, which returns true to consume the click.
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.edit).apply {
                setIcon(R.drawable.ic_pencil_outline)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setOnMenuItemClickListener {
                    // The dialog opens only while qsmsg is present, and act and its qs path must
                    // then be non-null because the !! asserts throw otherwise; the dialog's own
                    // onSaveError callback is an empty lambda here.
                    act?.qsmsg?.let {
                        buildDialog(inflater, act!!.getQsPath()!!, it, { msg ->
                            act?.connection?.sendMessage(msg) { result ->
                                if (result.hasErrors()) {
                                    // Toasts and list refreshes from the send callback are posted
                                    // with runOnUiThread so they touch views on the UI thread.
                                    act?.runOnUiThread {
                                        Toast.makeText(act, result.error, Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    // Merging the sent fields into qsmsg is enough to update the
                                    // screen, because the cell lambdas read qsmsg again when
                                    // notifyDataSetChanged rebinds them.
                                    act?.qsmsg?.merge(msg, false)
                                    act?.runOnUiThread { adapter?.notifyDataSetChanged() }
                                }
                            }
                        }, {}).show()
                    }
                    true
                }
            }
        }

        return v
    }

    private fun buildCells() {
        val cells = ArrayList<GenericSettingsAdapter.CellDescriptor>()
        // Runs on each bind and reads act.qsmsg live, not tmpMsg; it yields null if the activity
        // or message is missing.
        cells.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(getString(R.string.common_ip_address), {
             act?.qsmsg?.get(NovaQs.LAN_ADDRESS, 0)?.toIP4()
        }))

        cells.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(getString(R.string.common_netmask), {
            // A missing mask reads as 0, and any value that masks has no entry for is shown as
            // "Unknown" through the two-argument get.
            NetmaskEnum.masks[act?.qsmsg?.get(NovaQs.LAN_ADDRESS_MASK, 0) ?: 0, "Unknown"]
        }))

        cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())
        cells.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor(getString(R.string.settings_dhcp_range), {
            // The range is shown only while the DHCP server flag is true; a missing flag or a
            // missing message counts as disabled.
            val enabled = act?.qsmsg?.get(NovaQs.DHCP_SERVER, false) ?: false
            if (enabled) {
                // default range bounds when the router sends none
                val start = act?.qsmsg?.get(NovaQs.DHCP_RANGE_START, 173582528) ?: 173582528
                val end = act?.qsmsg?.get(NovaQs.DHCP_RANGE_END, -262625088) ?: -262625088
                "${start.toIP4()}-${end.toIP4()}"
            } else {
                getString(R.string.settings_dhcp_disabled)
            }
        }))

        cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())
        cells.add(GenericSettingsAdapter.OneLineCellDescriptor("NAT", {
            // A message that lacks the NAT field shows enabled, while a missing activity or
            // message falls back to disabled.
            val enabled = act?.qsmsg?.get(NovaQs.NAT, true) ?: false
            getString(if (enabled) R.string.enabled else R.string.disabled)
        }))

        cells.add(GenericSettingsAdapter.OneLineCellDescriptor("UPnP", {
            // Same rule as NAT: a missing field reads as enabled, a missing message as disabled.
            val enabled = act?.qsmsg?.get(NovaQs.UPNP, true) ?: false
            getString(if (enabled) R.string.enabled else R.string.disabled)
        }))

        cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())
        cells.add(GenericSettingsAdapter.HelpCellDescriptor(getString(R.string.settings_disconnect_warning)))

        // Replaces the adapter's whole cell list in the order built above.
        adapter?.setCells(cells)
    }

    companion object {

        /**
         * Sits in the companion so it can be used without this fragment's state. It returns the
         * dialog unshown, and the caller shows it. qspath becomes the address of the set message.
         */
        fun buildDialog(inflater: LayoutInflater, qspath: IntArray, qsmsg: Message,
                        onSaveSuccess: (msg: Message) -> Unit,
                        onSaveError: (err: String) -> Unit): EditDialog {
            val view = inflater.inflate(R.layout.dialog_lan_settings, null)

            val ipAddressText: EditText = view.findViewById(R.id.ipAddressText)
            val dhcpRangeStartText: EditText = view.findViewById(R.id.dhcpRangeStartText)
            val dhcpRangeEndText: EditText = view.findViewById(R.id.dhcpRangeEndText)
            val dhcpRangeContainer: LinearLayout = view.findViewById(R.id.dhcpRangeContainer)
            val netmaskSpinner: Spinner = view.findViewById(R.id.netmaskSpinner)
            val dhcpCheckbox: CheckBox = view.findViewById(R.id.dhcpCheckbox)
            val natCheckbox: CheckBox = view.findViewById(R.id.natCheckbox)
            val upnpCheckbox: CheckBox = view.findViewById(R.id.upnpCheckbox)

            val ipAddressError: TextView = view.findViewById(R.id.ipAddressError)
            val dhcpRangeError: TextView = view.findViewById(R.id.dhcpRangeError)

            // Both error labels start hidden, and the watchers created below decide whether they
            // show.
            ipAddressError.visibility = View.GONE
            dhcpRangeError.visibility = View.GONE


            val netmasks = NetmaskEnum.stringArray
            netmaskSpinner.adapter = ArrayAdapter(inflater.context,
                    android.R.layout.simple_list_item_1, netmasks)
            val maskValue = qsmsg.get(NovaQs.LAN_ADDRESS_MASK, 0)
            // The selection is found by matching the display string for the current mask value
            // against the spinner's string list.
            netmaskSpinner.setSelection(netmasks.indexOf(NetmaskEnum.masks[maskValue]))

            ipAddressText.setText(qsmsg.get(NovaQs.LAN_ADDRESS, 0).toIP4())
            // default range bounds when the router sends none
            dhcpRangeStartText.setText(qsmsg.get(NovaQs.DHCP_RANGE_START, 173582528).toIP4())
            dhcpRangeEndText.setText(qsmsg.get(NovaQs.DHCP_RANGE_END, -262625088).toIP4())

            val dhcpServerValue = qsmsg.get(NovaQs.DHCP_SERVER, false)
            dhcpCheckbox.isChecked = dhcpServerValue
            // The first visibility is set directly without animation, while later checkbox changes
            // animate through expand and collapse.
            if (dhcpServerValue) {
                dhcpRangeContainer.visibility = View.VISIBLE
            } else {
                dhcpRangeContainer.visibility = View.GONE
            }
            dhcpCheckbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    dhcpRangeContainer.expand()
                } else {
                    dhcpRangeContainer.collapse()
                }
            }
            // A missing field is checked, as the list shows it enabled.
            natCheckbox.isChecked = qsmsg.get(NovaQs.NAT, true)
            upnpCheckbox.isChecked = qsmsg.get(NovaQs.UPNP, true)

            val dialog = EditDialog(
                    inflater.context, inflater.context.getString(R.string.settings_lan_edit_dialog_title),
                    view)

            val ipAddressWatcher = dialog.makeEditDialogWatcher(ipAddressText.id,
                    Regex("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])"),
                    false, { true }, ipAddressError)
            ipAddressText.addTextChangedListener(ipAddressWatcher)
            ipAddressWatcher.checkErrors(ipAddressText.text.toString())

            // The start and end watchers share dhcpRangeError, so that one label reports on both
            // range fields.
            val dhcpRangeStartWatcher = dialog.makeEditDialogWatcher(
                    dhcpRangeStartText.id,
                    Regex("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])"),
                    false, { true }, dhcpRangeError
            )
            dhcpRangeStartText.addTextChangedListener(dhcpRangeStartWatcher)
            dhcpRangeStartWatcher.checkErrors(dhcpRangeStartText.text.toString())

            val dhcpRangeEndWatcher = dialog.makeEditDialogWatcher(
                    dhcpRangeEndText.id,
                    Regex("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])"),
                    false, { true }, dhcpRangeError
            )
            dhcpRangeEndText.addTextChangedListener(dhcpRangeEndWatcher)
            dhcpRangeEndWatcher.checkErrors(dhcpRangeEndText.text.toString())


            dialog.onSaveSuccess = onSaveSuccess
            dialog.onSaveError = onSaveError
            // Every field of qsmsg is copied first, so any field the dialog does not set is sent
            // with its current value. With DHCP unchecked, the old range bounds therefore still go
            // out with the server flag false. The addressing, reply-expected flag and set command
            // are then added, and the edited fields overwrite the copied ones.
            dialog.onSaveClick = {
                val msg = Message()
                msg.merge(qsmsg, false)
                msg.addField(Nova.SYS_TO, qspath)
                msg.addField(Nova.SYS_REPLYEXP, true)
                msg.setCmd(Nova.CMD_SET)

                msg.addField(NovaQs.LAN_ADDRESS, ipAddressText.text.toString().toBe32())

                val mask = MtUtils.len2netmask(netmaskSpinner.selectedItemPosition + 8)

                msg.addField(NovaQs.LAN_ADDRESS_MASK, mask)
                if (dhcpCheckbox.isChecked) {
                    msg.addField(NovaQs.DHCP_SERVER, true)
                    msg.addField(
                            NovaQs.DHCP_RANGE_START,
                            dhcpRangeStartText.text.toString().toBe32()
                    )
                    msg.addField(NovaQs.DHCP_RANGE_END, dhcpRangeEndText.text.toString().toBe32())
                } else {
                    msg.addField(NovaQs.DHCP_SERVER, false)
                }

                msg.addField(NovaQs.NAT, natCheckbox.isChecked)
                msg.addField(NovaQs.UPNP, upnpCheckbox.isChecked)

                msg


            }


            // Save callbacks and the message builder are set on the dialog before it is returned,
            // so the caller only has to show it.
            return dialog
        }
    }
}
