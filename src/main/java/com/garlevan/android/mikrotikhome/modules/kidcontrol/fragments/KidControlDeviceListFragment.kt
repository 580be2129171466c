/*
 * Lists devices so that one kid's device assignments can be toggled and saved. The adapter built
 * in onCreateView tracks edits and reports them as pairs of a device key and whether that device
 * now belongs to this kid. The back button and the save button both read these pairs. saveDevices
 * turns each pair into a set or add message on the connection, updates the kid's device list, and
 * then leaves the screen. notifyDataSetChanged lets the owner rebuild the list after the device
 * data changes.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters.KidDevicesAdapter
import com.garlevan.android.mikrotikhome.modules.more.models.Kid

class KidControlDeviceListFragment(val user: Kid) : MtFragment() {
    private var recyclerView: RecyclerView? = null
    private var leftTitleButton: LinearLayout? = null
    private var rightTitleButton: LinearLayout? = null
    private var leftTitleText: TextView? = null
    private var rightTitleText: TextView? = null
    private var titleText: TextView? = null
    private var adapter: KidDevicesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_beautiful_recycler, container, false)
        recyclerView = root.findViewById(R.id.recyclerView)
        leftTitleButton = root.findViewById(R.id.leftTitleButton)
        rightTitleButton = root.findViewById(R.id.rightTitleButton)
        leftTitleText = root.findViewById(R.id.leftTitleText)
        rightTitleText = root.findViewById(R.id.rightTitleText)
        titleText = root.findViewById(R.id.titleText)
        titleText?.setText(R.string.kidcontrol_devices_title)
        leftTitleText?.setText(R.string.back)
        rightTitleText?.setText(R.string.save)

        leftTitleButton?.setOnClickListener {
            // If there is no adapter, nothing happens. With no edits the screen closes at once;
            // otherwise a dialog offers save, leave without saving, or cancel, whose null listener
            // only dismisses the dialog.
            adapter?.getChangedDevices()?.let { changed ->
                if (changed.isEmpty()) {
                    fragmentManager?.popBackStack()
                } else {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.settings_close_without_save_title)
                        .setMessage(R.string.settings_close_without_save_message)
                        .setPositiveButton(R.string.save) { dialog, which ->
                            saveDevices(changed)
                        }
                        .setNegativeButton(R.string.dont_save) { dialog, which ->
                            fragmentManager?.popBackStack()
                        }
                        .setNeutralButton(R.string.cancel, null)
                        .show()
                }
            }
        }

        rightTitleButton?.setOnClickListener {
            // An empty change list still goes through saveDevices, which then just pops the back
            // stack.
            adapter?.getChangedDevices()?.let {
                saveDevices(it)
            }
        }

        adapter = KidDevicesAdapter(this@KidControlDeviceListFragment)
        // buildList runs before the adapter is attached to the RecyclerView, so rows already exist
        // when the list is first laid out.
        adapter!!.buildList()
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView?.adapter = adapter

        return root
    }

    /**
     * Each pair holds a key into act.devices and the new assignment flag. A key with no device, or
     * a missing activity or device list, is skipped.
     */
    private fun saveDevices(changedDevices:List<Pair<Int, Boolean>>) {
        val msglist = mutableListOf<Message>()
        changedDevices.forEach {
            act?.devices?.let { devices ->
                devices.get(it.first)?.let { device ->
                    device.userid = if (it.second) {
                        user.id
                    } else {
                        act?.getDummyUserId() ?: -1
                    }
                    device.msg.let { msg ->
                        val usermsg = Message(false, Nova.CMD_SETOBJ, Kid.devicesPath).also { usermsg ->
                            usermsg.merge(msg)
                            // Dynamic entries are added as new static records
                            if (device.isDynamic) {
                                // For a dynamic device, the kid's list gains the device whatever
                                // the flag is, and stdId is set to -1 for the added record.
                                usermsg.cmd = Nova.CMD_ADDOBJ
                                usermsg.stdId = -1
                                user.devices.add(device)
                            } else if(it.second) {
                                user.devices.add(device)
                            } else {
                                // A non-dynamic device that is unassigned is dropped from the
                                // kid's list; its userid was already changed above.
                                user.devices.remove(device)
                            }
                            msglist.add(usermsg)
                        }

                    }
                }
            }
        }
        // Messages go out only after every pair has been processed, each with a null second
        // argument, and nothing waits for them before the back stack is popped.
        msglist.forEach { msg ->
            act?.connection?.sendMessage(msg, null)
        }
        fragmentManager?.popBackStack()
    }

    /**
     * The list is rebuilt before notifying, so the rows match the new data.
     */
    fun notifyDataSetChanged() {
        adapter?.buildList()
        adapter?.notifyDataSetChanged()
    }
}
