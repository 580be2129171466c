/*
 * Backs a RecyclerView of kid-control users split into two titled groups, active and inactive,
 * followed by a blank padding row. buildList copies kids and devices from the fragment's activity,
 * attaches each kid's devices and sorts both groups. Every row position is derived from the two
 * list sizes, so buildList must run before the adapter is notified. Binding looks each kid up
 * again in the activity by id, shows its status, summed traffic rates and a pause control, and
 * sends pause or resume commands over the activity's connection, then rebuilds and refreshes the
 * list.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.mikrotikhome.MainActivity
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlUserFragment
import com.garlevan.android.mikrotikhome.modules.more.models.Kid
import com.garlevan.android.mikrotikhome.utils.MtUtils
import java.util.Calendar
import kotlin.comparisons.compareBy

class KidAdapter(val frag: KidControlFragment) : RecyclerView.Adapter<KidBaseViewHolder>() {

    enum class RightMode {RATES, PAUSE}

    /**
     * Filled only by buildList: kids that are neither paused nor blocked go here, the rest go to
     * inactiveKids.
     */
    private val activeKids = mutableListOf<Kid>()
    private val inactiveKids = mutableListOf<Kid>()

    /**
     * Chooses whether kid rows show traffic rates or a pause switch; callers must refresh the
     * adapter after changing it.
     */
    var rightMode = RightMode.RATES

    /**
     * Row layout: 0 is the active title, then the active kids, then this title, then the inactive
     * kids, then padding. With 2 active and 1 inactive kid, rows are title 0, kids 1–2, title 3,
     * kid 4 and padding 5.
     */
    private val inactiveTitlePos get() = activeKids.size + 1
    private var activeTitlePos = 0
    /**
     * The padding row is the last row, so it always equals getItemCount() - 1.
     */
    private val bottomPaddingPos get() = activeKids.size + inactiveKids.size + 2

    /**
     * Stable ids rely on getItemId, which gives the three fixed rows the negative ids -3, -2 and
     * -1 and gives each kid row its kid id.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * The padding row uses the title layout too and is bound with empty text.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KidBaseViewHolder {
        if (viewType == TITLEVIEWTYPE) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.adapter_beautiful_group_title, parent, false)
            return KidGroupTitleViewHolder(view)
        }

        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_kid, parent, false)
        return KidViewHolder(view)
    }

    private val TITLEVIEWTYPE = 1

    /**
     * Every row that is not a title or padding row reports -1 and gets the kid layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == activeTitlePos) {
            return TITLEVIEWTYPE
        }

        if (position == inactiveTitlePos) {
            return TITLEVIEWTYPE
        }

        if (position == bottomPaddingPos) {
            return TITLEVIEWTYPE
        }

        return -1
    }


    override fun getItemCount(): Int {
        // The extra 3 rows are the two group titles and the bottom padding.
        return activeKids.size + inactiveKids.size + 3
    }


    override fun getItemId(position: Int): Long {
        if (position == activeTitlePos) {
            return -3L
        }
        if (position == inactiveTitlePos) {
            return -2L
        }
        if (position == bottomPaddingPos) {
            return -1L
        }

        // Rows past the inactive title index into inactiveKids; rows before it index into
        // activeKids, offset by the title at position 0.
        if (position > inactiveTitlePos) {
            return inactiveKids.getOrNull(position - inactiveTitlePos - 1)?.id?.toLong() ?: -1L
        }

        return activeKids.getOrNull(position - activeTitlePos - 1)?.id?.toLong() ?: -1L
    }


    override fun onBindViewHolder(holder: KidBaseViewHolder, position: Int) {
        if (position == activeTitlePos) {
            holder as KidGroupTitleViewHolder
            holder.title.setText(R.string.kids_active_subtitle)
            return
        }

        if (position == inactiveTitlePos) {
            holder as KidGroupTitleViewHolder
            holder.title.setText(R.string.kids_inactive_subtitle)
            return
        }

        if (position == bottomPaddingPos) {
            holder as KidGroupTitleViewHolder
            holder.title.setText("")
            return
        }


        holder as KidViewHolder
        val isActive = position < inactiveTitlePos
        val localId = if (isActive) {
            activeKids.getOrNull(position - activeTitlePos - 1)?.id
        } else {
            inactiveKids.getOrNull(position - inactiveTitlePos - 1)?.id
        } ?: -1

        val kid = frag.act?.kids?.get(localId) ?: Kid(Message())

        // The first and last rows of each group choose the rounded background. A group with one
        // kid gets full rounding. With 2 active kids, row 1 is first and row 2, which is
        // inactiveTitlePos - 1, is last.
        val isFirst = if (isActive) {
            position == activeTitlePos + 1
        } else {
            position == inactiveTitlePos + 1
        }

        val isLast = if (isActive) {
            position == inactiveTitlePos - 1
        } else {
            position == bottomPaddingPos - 1
        }


        frag.context?.let { ctx ->
            if (isFirst && isLast) {
                holder.background.background =
                    ContextCompat.getDrawable(ctx, R.drawable.round_adapter_background)
            } else if (isFirst) {
                holder.background.background =
                    ContextCompat.getDrawable(ctx, R.drawable.round_top_adapter_background)
            } else if (isLast) {
                holder.background.background =
                    ContextCompat.getDrawable(ctx, R.drawable.round_bottom_adapter_background)
            } else {
                holder.background.background =
                    ContextCompat.getDrawable(ctx, R.drawable.round_middle_adapter_background)
            }


            // The separator is hidden on the last row of each group.
            if (isLast || isFirst && isLast) {
                holder.separator.visibility = View.GONE
            } else {
                holder.separator.visibility = View.VISIBLE
            }
        }


        val tagText = "${kid.devices.size} devices"

        holder.name.text = kid.name

        val status = kid.getStatusDesc(holder.background.context)
        // The switch shows "running", so it is checked when the kid is not paused.
        holder.pauseSwitch.isChecked = !kid.paused
        holder.pauseSwitch.setOnClickListener {
            // By the time the click listener runs, the switch has already toggled, so an unchecked
            // switch means the user asked to pause.
            val mode = if (!holder.pauseSwitch.isChecked) NovaKc.CMD_PAUSE
            else NovaKc.CMD_RESUME

            val msg =
                Message(true, mode, intArrayOf(134, NovaKc.ID_USERS))
            msg.stdId = kid.id

            frag.act?.connection?.sendMessage(msg) {
                // The kid's paused flag changes only after an error-free reply. The list is
                // rebuilt either way, so a failed request puts the switch back.
                if (!it.hasErrors()) kid.paused = mode == NovaKc.CMD_PAUSE
                frag.act?.runOnUiThread {
                    buildList()
                    notifyDataSetChanged()
                }
            }
        }

        when (rightMode) {
            RightMode.PAUSE -> {
                holder.rates.visibility = View.GONE
                holder.pauseSwitch.visibility = View.VISIBLE
            }
            RightMode.RATES -> {
                holder.rates.visibility = View.VISIBLE
                holder.pauseSwitch.visibility = View.GONE
            }
        }


        holder.tag.visibility = View.GONE

        // Blocked or paused kids never show rates, whatever rightMode is.
        if (kid.blocked || kid.paused) {
            holder.rates.visibility = View.GONE
        }

        var tx = 0L
        var rx = 0L

        // Rates come from the devices attached by buildList, so they are zero for every kid until
        // buildList has run.
        kid.devices.forEach {
            tx += it.txRate
            rx += it.rxRate
        }

        holder.rateUp.text = MtUtils.humanReadableByteRate(tx, true)
        holder.rateDown.text = MtUtils.humanReadableByteRate(rx, true)
        holder.tag.text = tagText
        holder.status.text = status.text
        holder.icon.setImageResource(status.icon)

        val statusColor = ContextCompat.getColor(holder.background.context, status.color)

        holder.icon.imageTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(statusColor)
        )

        (holder.icon.background as? RippleDrawable)?.findDrawableByLayerId(R.id.btnOutline)
            ?.let { it as? GradientDrawable }
            ?.setStroke((2 * MainActivity.DENSITY).toInt(), statusColor)

        // Tapping the status icon toggles pause without going through the switch.
        holder.icon.setOnClickListener {
            val wasPaused = kid.paused
            val mode = if (wasPaused) NovaKc.CMD_RESUME else NovaKc.CMD_PAUSE

            val msg =
                Message(true, mode, intArrayOf(134, NovaKc.ID_USERS))
            msg.stdId = kid.id

            if (wasPaused) {
                // The router's date and time are combined in seconds and turned into milliseconds
                // for a Calendar in the tzZero zone.
                val st =
                    ((frag.act?.getSysDate() ?: 0) + (frag.act?.getSysTime() ?: 0)).toLong() * 1000
                val newCal = Calendar.getInstance(MtUtils.tzZero)
                newCal.setTimeInMillis(st)

                // Seconds since midnight; for example 14:30:05 gives 14*3600 + 30*60 + 5 = 52205.
                val daySecondsMax =
                    newCal[Calendar.HOUR_OF_DAY] * 60 * 60 + newCal[Calendar.MINUTE] * 60 + newCal[Calendar.SECOND]
                val dayOfWeek = Kid.cal2kidWeekday(newCal.get(Calendar.DAY_OF_WEEK))

                // On resume, blocked is recomputed from the schedule for the current weekday and
                // time. This decides which group the kid lands in.
                kid.blocked = kid.shouldBeBlocked(dayOfWeek, daySecondsMax)
            }

            // The new state is applied and shown before the command is sent. An error reply
            // restores it.
            kid.paused = !wasPaused

            buildList()

            frag.act?.runOnUiThread {
                notifyDataSetChanged()
            }

            // KidPauseResultHandler gets the previous state and this adapter so it can undo the
            // change.
            frag.act?.connection?.sendMessage(msg, KidPauseResultHandler(kid, wasPaused, this))
        }


        // Opens the kid's detail screen on top of R.id.container. The back stack entry lets the
        // back button return to this list.
        holder.clickarea.setOnClickListener {
            val newFrag = KidControlUserFragment(kid)

            frag.fragmentManager?.beginTransaction()
                ?.add(R.id.container, newFrag)
                ?.addToBackStack("kid-frag")
                ?.commit()
        }


    }

    /**
     * Does not notify the adapter itself; every caller in this file follows it with
     * notifyDataSetChanged.
     */
    fun buildList() {
        // A null activity or an empty device map leaves every kid without devices.
        Log.d("deviceadapter", "building list ${frag.act?.devices?.size()} | ${frag.act?.brHosts?.size}")

        val devices = mutableListOf<Device>()

        frag.act?.devices?.let { sparseDevs ->
            for (i in 0 until sparseDevs.size()) {
                devices.add(sparseDevs.valueAt(i))
            }
        }


        activeKids.clear()
        inactiveKids.clear()

        frag.act?.kids?.let { sparseKids ->

            for (i in 0 until sparseKids.size()) {
                val kid = sparseKids.valueAt(i)


                if (kid.paused || kid.blocked) {
                    inactiveKids.add(kid)
                } else {
                    activeKids.add(kid)
                }

                // Each kid's device list is replaced by the devices whose userid matches the kid
                // id. This scans all devices once per kid.
                kid.devices.clear()
                kid.devices.addAll(
                    devices.filter { it.userid == kid.id }
                )
            }
        }


        // Unlimited kids sort before limited ones because false orders before true. Ties are
        // broken by case-insensitive name.
        activeKids.sortWith(compareBy(
            { it.limited },
            { it.name.toLowerCase() }
        ))

        // Paused-only kids come before blocked ones. For example, a paused kid "Bo" sorts before a
        // blocked kid "Al".
        inactiveKids.sortWith(compareBy(
            { it.blocked },
            { it.paused },
            { it.name.toLowerCase() }
        ))
    }



}
