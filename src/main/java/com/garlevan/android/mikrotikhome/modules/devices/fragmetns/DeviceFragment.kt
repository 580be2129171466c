/*
 * Shows one network device from the activity's device map, keyed by deviceId, as a list of cells
 * in a BeautifulSettingsAdapter, and lets the user rename it, change its type, remove it or reset
 * its counters. buildCells runs once from onCreateView, and each cell holds lambdas that read the
 * Device fetched at that moment. Later refreshes only call notifyDataSetChanged, which a timer
 * chain started in onResume does about every second until onPause cancels it. Edits go through
 * saveDevice, which sends a set or add message over the activity's connection and, for a dynamic
 * device, moves the map entry to the id in the reply. setDeviceId should be called before the view
 * is created, because getDevice falls back to an empty Device when the id is not in the map.
 */
package com.garlevan.android.mikrotikhome.modules.devices.fragmetns

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaDevice
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import com.garlevan.android.mikrotikhome.modules.devices.adapters.DeviceTypeAdapter
import com.garlevan.android.mikrotikhome.modules.more.adapters.BeautifulSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.adapters.BeautifulSettingsAdapter.CellOrder
import com.garlevan.android.mikrotikhome.utils.MtUtils
import java.util.Timer
import java.util.TimerTask

class DeviceFragment : MtFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: BeautifulSettingsAdapter? = null
    private var updateTimerTask: TimerTask? = null
    /**
     * -1 until setDeviceId is called; saveDevice replaces it with the server-assigned id after a
     * dynamic device is added.
     */
    private var deviceId = -1
    /**
     * One Timer is used for the fragment's whole life; its tasks run on the timer thread, so each
     * task posts its UI work through runOnUiThread.
     */
    private val updateTimer = Timer()
    private var leftTitleButton: LinearLayout? = null
    private var rightTitleButton: LinearLayout? = null
    private var leftTitleText: TextView? = null
    private var rightTitleText: TextView? = null
    private var titleText: TextView? = null

    /**
     * The remove callback reads the id through this getter, so it uses the value at reply time,
     * which saveDevice may have changed.
     */
    fun getDeviceId(): Int = deviceId

    fun setDeviceId(deviceId: Int) {
        this.deviceId = deviceId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_beautiful_recycler, container, false)

        recyclerView = root.findViewById(R.id.recyclerView)

        leftTitleButton =  root.findViewById(R.id.leftTitleButton)
        rightTitleButton =  root.findViewById(R.id.rightTitleButton)

        leftTitleText = root.findViewById(R.id.leftTitleText)
        rightTitleText = root.findViewById(R.id.rightTitleText)
        titleText = root.findViewById(R.id.titleText)

        titleText?.setText(R.string.device_details_title)

        leftTitleText?.setText(R.string.device_details_back)
        rightTitleText?.setText(R.string.device_details_edit)

        leftTitleButton?.setOnClickListener { fragmentManager?.popBackStack() }
        rightTitleButton?.setOnClickListener { openEditDialog() }

        adapter = BeautifulSettingsAdapter(this)
        // Must follow the adapter's creation: buildCells hands its list to adapter?.setCells, and
        // that safe call would drop the cells if the adapter were still null.
        buildCells()

        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter

        return root
    }


    private fun buildCells() {
        val cells = mutableListOf<BeautifulSettingsAdapter.CellDescriptor>()
        // Every value lambda below captures this one object, so the cells keep showing it even if
        // the map entry is later replaced; a missing id yields a blank Device whose fields are
        // shown as they are.
        val dev = getDevice()

        val ifaceType = dev.ifaceType

        // The subtitle reads disconnected only when isDisconnected and isInactive are both true;
        // either flag alone still shows connected.
        cells.add(BeautifulSettingsAdapter.HeaderIconCellDescriptor("",
            icon = { dev.iconRes },
            subtitle = { if (dev.isDisconnected && dev.isInactive) getString(R.string.device_status_disconnected)
                else getString(R.string.device_status_connected)},
            title = { dev.displayName ?: "" },
            onClick = { openEditDialog() }))

        cells.add(BeautifulSettingsAdapter.GroupTitleCellDescriptor(title = { getString(R.string.device_client_info_subtitle) },
            subtitle = { "" }))

        // An ip4 of 0 is shown as not assigned instead of being formatted as an address.
        cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.FIRST,
            getString(R.string.common_ip_address),
            value = { if (dev.ip4 == 0) getString(R.string.device_address_not_assigned) else dev.addressStr }))

        cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.LAST,
            getString(R.string.common_mac_address),
            value = { dev.macStr }))

        // The connection group is added only for a nonzero interface type; a type other than
        // wireless or Ethernet adds just the interface row.
        if (ifaceType != 0) {
            cells.add(BeautifulSettingsAdapter.GroupTitleCellDescriptor(title = { getString(R.string.device_connection_info_subtitle) },
                subtitle = { "" }))

            cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.FIRST,
                getString(R.string.device_interface_title),
                value = { dev.getIfaceName(false) ?: "-" }))

            if (ifaceType == NovaDevice.T_WIRELESS) {
                cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.LAST,
                    getString(R.string.device_band_title),
                    value = { dev.getFrequencyStr() ?: "-" }))

            } else if (ifaceType == NovaDevice.T_ETH) {
                cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.LAST,
                    getString(R.string.device_rate_title),
                    value = { dev.getRateStr() ?: "-" }))
            }
        }


        // The group's subtitle doubles as the reset control through its onClick.
        cells.add(BeautifulSettingsAdapter.GroupTitleCellDescriptor(title = { getString(R.string.device_statistics_subtitle) },
            subtitle = { getString(R.string.device_reset_statistics_btn_title) },
            onClick = { onResetClick() }))

        cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.FIRST,
            getString(R.string.device_dl_rate_title),
            value = { MtUtils.humanReadableByteRate(dev.rxRate, true) }))

        cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.MIDDLE,
            getString(R.string.device_ul_rate_title),
            value = { MtUtils.humanReadableByteRate(dev.txRate, true) }))

        cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.MIDDLE,
            getString(R.string.device_dl_bytes_title),
            value = { MtUtils.humanReadableByteCount(dev.rxBytes, true) }))

        cells.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(CellOrder.LAST,
            getString(R.string.device_ul_bytes_title),
            value = { MtUtils.humanReadableByteCount(dev.txBytes, true) }))

        cells.add(BeautifulSettingsAdapter.GroupTitleCellDescriptor(title = { "" },
            subtitle = { "" }))


        adapter?.setCells(cells)
    }

    private fun onResetClick() {
        val dev = getDevice()
        // The id is read before the dialog opens, so the reset targets the device as it was when
        // the dialog was shown.
        val id = dev.msg.stdId
        AlertDialog.Builder(context)
            .setMessage(getString(R.string.device_statistics_clear_confirm, dev.displayName))
            .setPositiveButton(R.string.yes) { dialog: DialogInterface?, which: Int ->
                val msg = Message(true, NovaKc.CMD_RESET_COUNTERS, intArrayOf(134, NovaKc.ID_DEVICES))
                msg.stdId = id
                // Only failures are reported; the toast is posted to the UI thread from the reply
                // callback, and a successful reset shows nothing until the next timer refresh.
                act?.connection?.sendMessage(msg) {
                    if (it.hasErrors()) {
                        act?.runOnUiThread { Toast.makeText(act, it.error, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
            .setNegativeButton(R.string.no, null).show()
    }

    fun openEditDialog(): Boolean {
        val edev = getDevice()
        // Inflated without a parent because the dialog becomes its container through setView.
        val view = layoutInflater.inflate(R.layout.dialog_edit_device_details, null)
        val name = view.findViewById<TextView>(R.id.name)
        name.text = edev.displayName
        val spinner = view.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = DeviceTypeAdapter(requireContext(), Device.getTypeOptions())
        // Spinner positions are the icon value shifted by 4
        spinner.setSelection(edev.icon + 4)

        // The dialog is built on the UI thread; the name and spinner views inflated above are read
        // later in the button handlers.
        act?.runOnUiThread {
            AlertDialog.Builder(act, R.style.CustomRoundedAlertDialog)
                .setTitle(R.string.device_edit_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.save) { dialog: DialogInterface, which: Int ->
                    edev.name = name.text.toString() + ";" + (spinner.selectedItemPosition - 4)
                    // The name is saved as the entered text, a semicolon, then the spinner
                    // position minus 4, which undoes the offset; for example, text Phone at
                    // position 4 becomes "Phone;0".
                    saveDevice()
                }
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.remove) { dialog: DialogInterface, which: Int ->
                    AlertDialog.Builder(context).setTitle(R.string.device_remove_dialog_title)
                        .setMessage(R.string.device_remove_dialog_message)
                        .setPositiveButton(R.string.yes) { dialog: DialogInterface?, which: Int ->
                            val msg = Message(true, Nova.CMD_REMOVEOBJ, intArrayOf(134, NovaKc.ID_DEVICES))
                            // Removal addresses the device by the field deviceId, not by the id
                            // captured when the dialog opened.
                            msg.stdId = deviceId
                            act?.connection?.sendMessage(msg) {
                                if (it.hasErrors()) {
                                    act?.runOnUiThread { Toast.makeText(act, it.error, Toast.LENGTH_SHORT).show() }
                                } else {
                                    // On success the entry is dropped from the map under the
                                    // current id before the fragment closes.
                                    act?.devices?.remove(getDeviceId())
                                    close()
                                }
                            }
                        }
                        .setNegativeButton(R.string.no) { dialog: DialogInterface?, which: Int -> }
                        .show()
                }.show()
        }
        // Always returns true, whatever the user later chooses in the dialog.
        return true
    }

    /**
     * Only redraws the existing cells; the cell list is not rebuilt, so groups chosen from
     * ifaceType stay as they were when the view was created.
     */
    internal fun update() {
        activity?.runOnUiThread { adapter?.notifyDataSetChanged() }
    }

    fun saveDevice(versionCheck: Boolean = true) {
        val dev = getDevice()
        val msg = Message(true, Nova.CMD_SETOBJ, intArrayOf(134, NovaKc.ID_DEVICES))

        // Before 6.48 the device needs a user id; a placeholder user is created when none exists yet
        if (versionCheck && (dev.userid == -1)) {
            val aact = act
            if (aact != null && aact.getVersion().below("6.48")) {
                if (aact.getDummyUserId() == -1) {
                    aact.createDummyUser {
                        dev.userid = it
                        saveDevice(false)
                    }
                    return
                } else {
                    dev.userid = aact.getDummyUserId()
                }
            }
        }

        // Copies the device's own message fields into the set command built above.
        msg.merge(dev.msg, false)

        // A dynamic device is sent as an add with stdId -1 instead of being updated in place.
        if (dev.isDynamic) {
            msg.cmd = Nova.CMD_ADDOBJ
            msg.stdId = -1
        }

        act?.connection?.sendMessage(msg) {
            if (!it.hasErrors()) {
                if (dev.isDynamic) {
                    // The device is removed under its old stdId and stored again under the id from
                    // the reply, and deviceId follows it so getDevice keeps finding the same
                    // object.
                    act?.devices?.remove(dev.msg.stdId)
                    deviceId = it.stdId
                    act?.devices?.put(deviceId, dev)
                }

                act?.runOnUiThread {
                    update()
                    Toast.makeText(act, "Device saved", Toast.LENGTH_SHORT).show()
                }
            } else {
                act?.runOnUiThread { Toast.makeText(act, it.error, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Each task runs once and schedules the next one from the UI thread, so an interval of 1000
     * gives a refresh about every second; updateTimerTask always holds the latest task, which is
     * the one onPause cancels. Intervals of 100 or less run only once.
     */
    private fun scheduleUpdate(interval: Long) {
        val task = object : TimerTask() {
            override fun run() {
                act?.runOnUiThread {
                    adapter?.notifyDataSetChanged()
                    Log.d("SCHEDULER", "Timer upodate req")
                    if (interval > 100) scheduleUpdate(interval)
                }
            }
        }
        updateTimerTask = task
        updateTimer.schedule(task, interval)
    }


    override fun onResume() {
        super.onResume()

        // Any leftover task is cancelled first so that two refresh chains never run at once.
        updateTimerTask?.let {
            it.cancel()
            updateTimerTask = null
        }

        scheduleUpdate(1000)

        // The navbar is hidden while this screen is resumed, and onPause shows it again.
        act?.hideNavbar()
    }

    override fun onPause() {
        super.onPause()

        updateTimerTask?.let {
            it.cancel()
            updateTimerTask = null
        }

        act?.showNavbar()
    }

    /**
     * Never returns null: an unknown id gives a fresh Device on an empty Message, and that object
     * is not stored in the map.
     */
    private fun getDevice(): Device {
        return act?.devices?.get(deviceId) ?: Device(Message())
    }
}
