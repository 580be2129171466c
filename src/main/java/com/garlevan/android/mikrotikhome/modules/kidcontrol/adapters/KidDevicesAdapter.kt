/*
 * Builds and shows the kid-control list that assigns network devices to one user. buildList sorts
 * each device from the activity into one of three groups (this user's, unassigned, another user's)
 * and appends a group title plus selector rows per group to the base adapter's cells. Binding
 * draws each selector row with rounded corners that match its place in the group, and a tap flips
 * its selected flag. After editing, getChangedDevices compares each row with its starting state to
 * report which devices the user toggled.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlDeviceListFragment
import com.garlevan.android.mikrotikhome.modules.more.adapters.BeautifulSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.adapters.BeautifulViewHolder
import com.garlevan.android.mikrotikhome.modules.more.models.Kid

class KidDevicesAdapter(val listFrag: KidControlDeviceListFragment) : BeautifulSettingsAdapter(listFrag) {
    companion object {
        /**
         * getItemViewType reports this value instead of CUSTOM's ordinal for selector rows, and
         * onCreateViewHolder switches on it to inflate SelectViewHolder.
         */
        val customTypeSelector = BeautifulSettingsAdapter.ViewType.MAX.ordinal + 1
    }

    private val currentDevices = mutableListOf<Device>()
    private val unassignedDevices = mutableListOf<Device>()
    private val otherDevices = mutableListOf<Device>()
    /**
     * Stays -1 until buildList copies the shown user's id.
     */
    private var userId = -1

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Non-device rows get ids from -2 down by position (the first row -2), distinct from each
        // other and from device ids.
        if (position == 0) return -2L
        val desc = cells[position]

        if (desc.type == ViewType.CUSTOM && desc.customType == customTypeSelector) {
            // Selector rows use the device's stdId, so a row keeps its id wherever the device
            // lands in the list.
            return (desc as SelectCellDescriptor).device.msg.stdId.toLong()
        }

        return -2L - position
    }

    fun buildList() {
        // Without a fragment no strings or devices can be read, so the list is left as it is.
        frag ?: return

        currentDevices.clear()
        unassignedDevices.clear()
        otherDevices.clear()
        userId = listFrag.user.id

        // If no dummy id is available, -1 is used, which the when below already treats as
        // unassigned.
        val dummyUserid = frag.act?.getDummyUserId() ?: -1

        frag.act?.devices?.let { devs ->
            for (i in 0 until devs.size()) {
                val device = devs.valueAt(i)
                // devices of the dummy user count as unassigned
                when (device.userid) {
                    // If the dummy id is -1 or equals userId, this first branch wins, so such
                    // devices count as unassigned.
                    dummyUserid, -1 -> unassignedDevices.add(device)
                    userId -> currentDevices.add(device)
                    else -> otherDevices.add(device)
                }
            }
        }

        // devices without a name go last
        if (unassignedDevices.size > 1) {
            // sortBy puts false before true and is stable, so named devices keep their order ahead
            // of unnamed ones, e.g. [" ", "tv", "", "pc"] becomes ["tv", "pc", " ", ""].
            unassignedDevices.sortBy { it.name.isBlank() }
        }

        cells.add(
                GroupTitleCellDescriptor(
                        { frag.getString(R.string.kidcontrol_current_assigned_devices) },
                        { "" }
                )
        )

        for (i in (0 until currentDevices.size)) {
            cells.add(
                    SelectCellDescriptor(
                            getCellOrder(i, currentDevices.size),
                            currentDevices[i],
                            "",
                            true
                    )
            )
        }

        cells.add(
                GroupTitleCellDescriptor(
                        { frag.getString(R.string.kidcontrol_unassigned_devices) },
                        { "" }
                )
        )

        for (i in (0 until unassignedDevices.size)) {
            cells.add(
                    SelectCellDescriptor(
                            getCellOrder(i, unassignedDevices.size),
                            unassignedDevices[i],
                            "",
                            false
                    )
            )
        }

        cells.add(
                GroupTitleCellDescriptor(
                        { frag.getString(R.string.kidcontrol_other_assigned_devices) },
                        { "" }
                )
        )

        for (i in (0 until otherDevices.size)) {
            val device = otherDevices[i]

            // A device whose owner is not in the kids map is shown under the name "unknown".
            val kid =
                    frag.act?.kids?.get(device.userid)
                            ?: Kid(Message().addField(Nova.STD_NAME, "unknown"))

            cells.add(
                    SelectCellDescriptor(
                            getCellOrder(i, otherDevices.size),
                            device,
                            kid.name,
                            false
                    )
            )
        }

        // A blank title row closes the list after the last group.
        cells.add(GroupTitleCellDescriptor({ "" }, { "" }))
    }

    /**
     * Each pair holds a device's stdId and whether that device was not assigned to this user when
     * the row was built. Only rows whose selected flag now differs from its starting value are
     * included, and the list is empty if nothing was toggled.
     */
    fun getChangedDevices(): List<Pair<Int, Boolean>> {
        val res = mutableListOf<Pair<Int, Boolean>>()

        cells.forEach { cell ->
            if (cell.type == ViewType.CUSTOM && cell.customType == customTypeSelector) {
                cell as SelectCellDescriptor

                if (cell.selected != cell.original) {
                    // True for devices from the unassigned and other-user groups, whose rows
                    // started unchecked, and false for this user's devices that were unchecked.
                    val onlyLimited = cell.device.userid != listFrag.user.id

                    res.add(Pair(cell.device.msg.stdId, onlyLimited))
                }
            }
        }

        return res
    }

    /**
     * Picks the corner style of a row within its group, e.g. total 3 gives FIRST, MIDDLE, LAST and
     * total 1 gives SINGLE.
     */
    private fun getCellOrder(pos: Int, total: Int): CellOrder {
        if (pos == 0 && total <= 1) return CellOrder.SINGLE
        if (pos == 0) return CellOrder.FIRST
        if (pos >= total - 1) return CellOrder.LAST

        return CellOrder.MIDDLE
    }

    class SelectCellDescriptor(
            val order: CellOrder,
            val device: Device,
            val subtitle: String,
            var selected: Boolean,
            val original: Boolean = selected
    ) :
            CellDescriptor(ViewType.CUSTOM, customTypeSelector)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeautifulViewHolder {
        if (viewType == customTypeSelector) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_device_select, parent, false)
            return SelectViewHolder(view)
        } else {
            return super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: BeautifulViewHolder, position: Int) {
        val type = getItemViewType(position)
        val desc = cells[position]

        if (type == customTypeSelector) {
            val selectHolder = holder as SelectViewHolder
            val deviceDesc = desc as SelectCellDescriptor

            selectHolder.name.text = deviceDesc.device.displayName
            selectHolder.checkBox.isChecked = deviceDesc.selected
            selectHolder.icon.setImageResource(Device.getIconRes(deviceDesc.device.icon))

            val backgroundRes = when (deviceDesc.order) {
                CellOrder.SINGLE -> R.drawable.round_adapter_background
                CellOrder.FIRST -> R.drawable.round_top_adapter_background
                CellOrder.MIDDLE -> R.drawable.round_middle_adapter_background
                CellOrder.LAST -> R.drawable.round_bottom_adapter_background
            }

            // Rows that close a group draw no separator below them.
            if (deviceDesc.order == CellOrder.SINGLE || deviceDesc.order == CellOrder.LAST) {
                selectHolder.separator.visibility = View.GONE
            } else {
                selectHolder.separator.visibility = View.VISIBLE
            }

            // The background drawable is set only when a context is available.
            frag?.context?.let {
                selectHolder.background.background = ContextCompat.getDrawable(it, backgroundRes)
            }

            selectHolder.background.setOnClickListener {
                // The new state is the opposite of what the checkbox shows, and the rebind then
                // copies it back into the checkbox.
                deviceDesc.selected = !selectHolder.checkBox.isChecked

                notifyItemChanged(position)
            }

            // Only rows from other users carry a subtitle (the owner's name), so the subtitle is
            // hidden for the first two groups.
            if (deviceDesc.subtitle.isEmpty()) {
                selectHolder.subtitle.visibility = View.GONE
            } else {
                selectHolder.subtitle.visibility = View.VISIBLE
                selectHolder.subtitle.text = deviceDesc.subtitle
            }

        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val type = super.getItemViewType(position)

        // Every CUSTOM row is mapped to its own customType, so the base adapter still gets every
        // other type unchanged.
        if (type == BeautifulSettingsAdapter.ViewType.CUSTOM.ordinal) {
            return cells[position].customType
        }

        return type
    }

    /**
     * Looks up the row's views once so binding can reuse them.
     */
    class SelectViewHolder(itemView: View) : BeautifulViewHolder(itemView) {
        val background = itemView.findViewById<View>(R.id.background) as LinearLayout
        val clickarea = itemView.findViewById<View>(R.id.clickarea) as LinearLayout

        val icon = itemView.findViewById<View>(R.id.icon) as ImageView

        val name = itemView.findViewById<View>(R.id.name) as TextView
        val subtitle = itemView.findViewById<View>(R.id.subtitle) as TextView

        val checkBox = itemView.findViewById<View>(R.id.checkBox) as CheckBox
        val separator = itemView.findViewById<View>(R.id.separator) as View
    }
}
