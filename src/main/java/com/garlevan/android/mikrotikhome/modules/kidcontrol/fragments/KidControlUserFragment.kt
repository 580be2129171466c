/*
 * Shows one kid-control user as a settings-style list and keeps it current while the screen is
 * visible. An ItemPoller created in onCreateView fetches the user object repeatedly; each result
 * goes through updateKid, which refreshes the shared kid and the traffic totals and then redraws
 * the list. Cells built by buildCells hold lambdas that read those fields when drawn, so a redraw
 * shows new values without rebuilding the cells. onResume starts the poller and onPause stops it,
 * so polling runs only while the fragment is in the foreground. The edit dialog sends save or
 * remove requests over the activity connection and changes the screen only when the answer has no
 * errors.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.helpers.ItemPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters.KidUserAdapter
import com.garlevan.android.mikrotikhome.modules.more.adapters.BeautifulSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.models.Kid
import com.garlevan.android.mikrotikhome.utils.MtUtils

class KidControlUserFragment(val kid: Kid) : MtFragment() {
    /*<editor-fold desc="Fragmen implementation">*/
    private var recyclerView: RecyclerView? = null
    var adapter: KidUserAdapter? = null

    private var titleText: TextView? = null
    private var leftTitleButton: LinearLayout? = null
    private var rightTitleButton: LinearLayout? = null
    private var leftTitleText: TextView? = null
    private var rightTitleText: TextView? = null

    private var kidPoller: ItemPoller? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_beautiful_recycler, container, false)

        recyclerView = rootView.findViewById(R.id.recyclerView)

        leftTitleButton = rootView.findViewById(R.id.leftTitleButton)
        rightTitleButton = rootView.findViewById(R.id.rightTitleButton)
        leftTitleText = rootView.findViewById(R.id.leftTitleText)
        rightTitleText = rootView.findViewById(R.id.rightTitleText)
        titleText = rootView.findViewById(R.id.titleText)

        titleText?.setText(R.string.device_details_title)
        leftTitleText?.setText(R.string.back)
        rightTitleText?.setText(R.string.device_details_edit)

        leftTitleButton?.setOnClickListener {
            fragmentManager?.popBackStack()
        }
        rightTitleButton?.setOnClickListener {
            openEditDialog()
        }

        // The poller asks for the single object whose id is the kid's id under the users path. The
        // setup steps run before the listener is attached and before onResume calls start.
        kidPoller = ItemPoller(act?.connection)
        kidPoller?.setCmd(Nova.CMD_GETOBJ)
        kidPoller?.stdid = kid.id
        kidPoller?.path = intArrayOf(134, NovaKc.ID_USERS)
        kidPoller?.setFullDelay(1000)
        kidPoller?.setup()
        // Both the first load and later change notifications go through updateKid. Stop and
        // removal events are ignored here.
        kidPoller?.setOnItemLoadListener(object: ItemPoller.OnItemLoadListener {
            override fun onLoaded(msg: Message) {
                updateKid(msg)
            }

            override fun onStopped() {

            }

            override fun onObjectChanged(obj: Message) {
                updateKid(obj)
            }

            override fun onObjectRemoved(obj: Message) {

            }

        })

        // The adapter must exist before buildCells, because buildCells hands its cells over
        // through adapter?.setCells and would drop them if adapter were still null.
        adapter = KidUserAdapter(this)

        buildCells()
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter

        return rootView
    }

    /*</editor-fold>*/
    /*<editor-fold desc="App logic 1">*/

    private var txRate: Long = 0
    /**
     * Traffic totals for all of this kid's devices, recomputed on every updateKid and read by the
     * internet usage cells.
     */
    private var rxRate: Long = 0
    private var txBytes: Long = 0
    private var rxBytes: Long = 0

    /**
     * Resets the totals to zero before summing, so each poll result replaces the previous totals
     * instead of adding to them.
     */
    private fun updateKid(msg: Message) {
        rxRate = 0
        txRate = 0
        rxBytes = 0
        txBytes = 0

        // The status flags are cleared before kid.update(msg), so a flag left out of the new
        // message does not carry over from an earlier update.
        kid.msg.removeField(NovaKc.IS_BLOCKED)
        kid.msg.removeField(NovaKc.IS_PAUSED)
        kid.msg.removeField(NovaKc.IS_LIMITED)

        kid.update(msg)

        // Sum traffic of all devices belonging to this kid
        val devices = act?.devices
        if (devices != null) {
            // Rates are summed only over connected devices, but byte counters over all of the
            // kid's devices. For example, a connected device at rxRate 100 and a disconnected one
            // at rxRate 50, each with 1000 rxBytes, give rxRate 100 and rxBytes 2000.
            for (i in 0..<devices.size()) {
                val d = devices.valueAt(i)
                if (d.userid == kid.id) {
                    if (!d.isDisconnected) {
                        rxRate += d.rxRate
                        txRate += d.txRate
                    }
                    rxBytes += d.rxBytes
                    txBytes += d.txBytes
                }
            }
        }

        // The adapter is notified on the UI thread, where RecyclerView changes have to be made.
        act?.runOnUiThread {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The dialog reuses the add-kid layout with its user and template sections hidden, so only the
     * name field is shown, prefilled with the current name.
     */
    fun openEditDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_add_kid, null)

        val name = view.findViewById<EditText>(R.id.name)
        val userContainer = view.findViewById<LinearLayout>(R.id.userContainer)
        val templateContainer = view.findViewById<LinearLayout>(R.id.templateContainer)

        userContainer.visibility = View.GONE
        templateContainer.visibility = View.GONE

        name.setText(kid.name)

        // The buttons get null listeners here and real ones after show(). getButton returns the
        // buttons only once the dialog is shown, and handling the clicks directly keeps the dialog
        // open until the server's answer has come back.
        val dialog = AlertDialog.Builder(act)
            .setView(view)
            .setTitle(R.string.kidcontrol_edit_user_dialog_title)
            .setPositiveButton(R.string.save, null)
            .setNeutralButton(R.string.remove, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // The request starts from a copy of the kid's current message fields, and the typed
            // name is added on top of them. The local name changes only after an error-free
            // answer.
            val msgUsrEdit = Message(true, Nova.CMD_SETOBJ, intArrayOf(134, NovaKc.ID_USERS))
            msgUsrEdit.merge(kid.msg)
            msgUsrEdit.addField(Nova.STD_NAME, name.text.toString())

            act?.connection?.sendMessage(msgUsrEdit) { answer ->
                if (answer.hasErrors()) {
                    act?.runOnUiThread { Toast.makeText(act, answer.error, Toast.LENGTH_SHORT).show() }
                } else {
                    kid.name = name.text.toString()
                    act?.runOnUiThread {
                        adapter?.notifyDataSetChanged()
                    }
                    dialog.dismiss()
                }
            }
        }

        // Removing asks for confirmation first. On success it closes both dialogs and pops this
        // screen, because the user it showed no longer exists.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
            val confirmDialog = AlertDialog.Builder(requireContext())
                .setMessage(R.string.kidcontrol_remove_confirm)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null)
                .create()
            confirmDialog.show()
            confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val msgRemoveUser = Message(true, Nova.CMD_REMOVEOBJ, intArrayOf(134, NovaKc.ID_USERS))
                msgRemoveUser.stdId = kid.id
                act?.connection?.sendMessage(msgRemoveUser) { answer ->
                    if (answer.hasErrors()) {
                        act?.runOnUiThread { Toast.makeText(act, answer.error, Toast.LENGTH_SHORT).show() }
                    } else {
                        confirmDialog.dismiss()
                        dialog.dismiss()
                        fragmentManager?.popBackStack()
                    }
                }
            }

        }
    }

    /*</editor-fold>*/
    /*<editor-fold desc="Cells">*/
    fun buildCells() {
        // Cells are grouped under title cells, and CellOrder marks each cell as the first, middle
        // or last of its group.
        val tempList = ArrayList<BeautifulSettingsAdapter.CellDescriptor>()
        tempList.add(BeautifulSettingsAdapter.HeaderIconCellDescriptor(
            "",
            icon = { R.drawable.ic_account_circle_outline },
            subtitle = {
                kid.getStatusDesc(requireContext()).text
            },
            title = {
                kid.name
            },
            onClick = {
                openEditDialog()
            },
            iconTint = {
                ContextCompat.getColor(requireContext(), kid.getStatusDesc(requireContext()).color)
            }
        ))

        // Time management
        tempList.add(BeautifulSettingsAdapter.GroupTitleCellDescriptor({ getString(R.string.kidcontrol_time_management_subtitle) }, { "" }))
        // The availability text follows a fixed order of precedence: paused, then blocked, then
        // limited, else available. A kid both paused and blocked shows as paused.
        tempList.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(
            BeautifulSettingsAdapter.CellOrder.FIRST,
            getString(R.string.kidcontrol_internet_availability),
            value = {
                if (kid.paused) {
                    getString(R.string.kidcontrol_internet_paused)
                } else if (kid.blocked) {
                    getString(R.string.kidcontrol_internet_blocked)
                } else if (kid.limited) {
                    getString(R.string.internet_status_limited)
                }
                else {
                    getString(R.string.kidcontrol_internet_available)
                }
            }
        ))
        // hasAdvancedRanges is checked only when the cells are built, so the rate-limit row
        // appears or disappears on the next buildCells (onResume), not on a plain redraw. When it
        // is absent, the group has only a FIRST and a LAST cell.
        if (kid.hasAdvancedRanges()) {
            tempList.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(
                BeautifulSettingsAdapter.CellOrder.MIDDLE,
                getString(R.string.kidcontrol_internet_rate_limit),
                value = {
                    val rate = kid.rateLimit
                    if (rate.isEmpty()) getString(R.string.kidcontrol_internet_rate_limit_none) else rate
                }
            ))
        }
        // The timetable cell opens one of two editors, chosen by hasAdvancedRanges at click time.
        // Each editor is added over this fragment in the container with a back-stack entry, so
        // Back returns here.
        tempList.add(KidUserAdapter.TimetableCellDescriptor(
            BeautifulSettingsAdapter.CellOrder.LAST,
            getString(R.string.kidcontrol_internet_rate_timetable),
            onClick = {
                if (kid.hasAdvancedRanges()) {
                    val fragment = KidControlTimetableFragment(kid)
                    fragmentManager?.beginTransaction()
                        ?.add(R.id.container, fragment)
                        ?.addToBackStack("kid-timetable")
                        ?.commit()
                }
                else {
                    val fragment = KidControlTimecircleFragment(kid)
                    fragmentManager?.beginTransaction()
                        ?.add(R.id.container, fragment)
                        ?.addToBackStack("kid-timecircle")
                        ?.commit()
                }
            }
        ))
        // Devices
        tempList.add(BeautifulSettingsAdapter.GroupTitleCellDescriptor({ getString(R.string.kidcontrol_devices_subtitle) }, { "" }))
        // Shows active devices against all registered devices, for example 1 of 3.
        tempList.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(
            BeautifulSettingsAdapter.CellOrder.FIRST,
            getString(R.string.kidcontrol_active_devices),
            value = {
                getString(R.string.kidcontrol_registred_devices_count, kid.activeDevices.size, kid.devices.size)
            }
        ))
        tempList.add(BeautifulSettingsAdapter.ButtonCellDescriptor(
            BeautifulSettingsAdapter.CellOrder.LAST,
            getString(R.string.kidcontrol_manage_devices),
            onClick = {
                val fragment = KidControlDeviceListFragment(kid)
                fragmentManager?.beginTransaction()
                    ?.add(R.id.container, fragment)
                    ?.addToBackStack("kid-devices")
                    ?.commit()
            }
        ))

        // Internet usage
        tempList.add(BeautifulSettingsAdapter.GroupTitleCellDescriptor({ getString(R.string.kidcontrol_internet_usage_subtitle) }, { "" }))
        // The rate cells format the summed rates and the byte cells format the summed counters,
        // both read when the cell is drawn.
        tempList.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(BeautifulSettingsAdapter.CellOrder.FIRST, getString(R.string.device_dl_rate_title), value = {
            MtUtils.humanReadableByteRate(rxRate, true)
        }))
        tempList.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(BeautifulSettingsAdapter.CellOrder.MIDDLE, getString(R.string.device_ul_rate_title), value = {
            MtUtils.humanReadableByteRate(txRate, true)
        }))
        tempList.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(BeautifulSettingsAdapter.CellOrder.MIDDLE, getString(R.string.device_dl_bytes_title), value = {
            MtUtils.humanReadableByteCount(rxBytes, true)
        }))
        tempList.add(BeautifulSettingsAdapter.TwoLineCellDescriptor(BeautifulSettingsAdapter.CellOrder.LAST, getString(R.string.device_ul_bytes_title), value = {
            MtUtils.humanReadableByteCount(txBytes, true)
        }))

        // An empty group title ends the list after the last group.
        tempList.add(BeautifulSettingsAdapter.GroupTitleCellDescriptor({ "" }, { "" }))
        adapter?.setCells(tempList)
    }

    /*</editor-fold>*/

    override fun onResume() {
        super.onResume()

        // Cells are rebuilt on every resume so that the structure decided at build time, such as
        // the rate-limit row, follows changes made on the screens opened from here. Polling then
        // starts again.
        buildCells()
        adapter?.notifyDataSetChanged()
        kidPoller?.start()

        act?.hideNavbar()
    }

    override fun onPause() {
        super.onPause()

        // Polling stops whenever the fragment leaves the foreground, including when an editor is
        // opened over it. The navbar, hidden in onResume, is shown again.
        kidPoller?.stop()

        act?.showNavbar()
    }

}
