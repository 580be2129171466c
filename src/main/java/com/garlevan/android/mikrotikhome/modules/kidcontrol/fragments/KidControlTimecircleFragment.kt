/*
 * Edits one kid's allowed time windows on two clock pages, weekdays and weekends, held in a
 * ViewPager2. onCreateView wires the title bar, the two tab buttons and the page adapter. The
 * adapter keeps the ClockFragment instances it creates, and save reads each page's range through
 * it. save then turns each range into flat second-of-day bounds, stores them on the Kid and sends
 * the Kid's message to the router over the activity's connection. Back navigation asks before
 * leaving if either page reports changes.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.models.Kid

class KidControlTimecircleFragment(val kid: Kid) : MtFragment() {
    private var viewPager : ViewPager2? = null
    private var pageAdapter: ClockPageAdapter? = null

    private var tab1btn: Button? = null
    private var tab2btn: Button? = null
    private var tab1sep: View? = null
    private var tab2sep: View? = null


    private var leftTitleText: TextView? = null
    private var rightTitleText: TextView? = null

    private var titleText: TextView? = null

    private var btnDetailed: Button? = null

    private var leftTitleButton: LinearLayout? = null
    private var rightTitleButton: LinearLayout? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_kidcontrol_timecircle, container, false)



        leftTitleButton = root.findViewById(R.id.leftTitleButton)
        rightTitleButton = root.findViewById(R.id.rightTitleButton)

        leftTitleText = root.findViewById(R.id.leftTitleText)
        rightTitleText = root.findViewById(R.id.rightTitleText)
        titleText = root.findViewById(R.id.titleText)

        btnDetailed = root.findViewById(R.id.btnDetailed)

        viewPager = root.findViewById(R.id.viewPager)



        titleText?.setText(R.string.device_details_title)

        leftTitleText?.setText(R.string.device_details_back)
        rightTitleText?.setText(R.string.device_details_edit)
        leftTitleButton?.setOnClickListener {
            // A page the pager has not created yet leaves frag0 or frag1 null, and null counts as
            // unchanged here because only an explicit true passes. The Save choice passes true, so
            // the screen closes only after the router confirms; on an error it stays open.
            if (pageAdapter?.frag0?.isChanged() == true || pageAdapter?.frag1?.isChanged() == true) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.settings_close_without_save_title)
                    .setMessage(R.string.settings_close_without_save_message)
                    .setPositiveButton(R.string.save) { dlg, _ ->
                        save(true)

                    }
                    .setNegativeButton(R.string.dont_save) { dlg, _ ->
                        fragmentManager?.popBackStack()
                    }
                    .setNeutralButton(R.string.cancel, null)
                    .show()
            } else {
                fragmentManager?.popBackStack()
            }
        }


        tab1btn = root.findViewById(R.id.tab1btn)
        tab2btn = root.findViewById(R.id.tab2btn)
        tab1sep = root.findViewById(R.id.tab1sep)
        tab2sep = root.findViewById(R.id.tab2sep)
        val textSelected = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        val separatorSelected = ContextCompat.getColor(requireContext(), R.color.colorRedButton)

        val textUnselected = ContextCompat.getColor(requireContext(), R.color.text_dark_primary)
        val separatorUnselected = ContextCompat.getColor(requireContext(), R.color.separator)
        // Each tab click restyles both tabs, so only one tab shows as selected after any click.
        tab1btn?.setOnClickListener {
            viewPager?.setCurrentItem(0, true)
            tab1sep?.setBackgroundColor(separatorSelected)
            tab2sep?.setBackgroundColor(separatorUnselected)
            tab1btn?.setTextColor(textSelected)
            tab2btn?.setTextColor(textUnselected)
        }
        tab2btn?.setOnClickListener {
            viewPager?.setCurrentItem(1, true)
            tab2sep?.setBackgroundColor(separatorSelected)
            tab1sep?.setBackgroundColor(separatorUnselected)
            tab2btn?.setTextColor(textSelected)
            tab1btn?.setTextColor(textUnselected)
        }


        // The right title button becomes Save; save(false) keeps the screen open after a
        // successful save.
        rightTitleButton?.visibility = View.VISIBLE
        rightTitleText?.setText(R.string.save)
        titleText?.text = kid.name
        rightTitleButton?.setOnClickListener {
            save(false)
        }

        // This screen is popped before the timetable is added, so the timetable takes its place on
        // the back stack instead of sitting above it. Unsaved clock edits are dropped without the
        // prompt the back button gives.
        btnDetailed?.setOnClickListener {
            val frag = KidControlTimetableFragment(kid)
            fragmentManager?.popBackStack()
            fragmentManager?.beginTransaction()
                ?.add(R.id.container, frag)
                ?.addToBackStack("kid-timetable")
                ?.commit()
        }


        // Without an activity no adapter is set, and save then returns at once because pageAdapter
        // stays null.
        val act = getAct() ?: return root

        // With only two pages, a limit of 2 lets the pager create and keep both. frag0 and frag1
        // are then both set, and save reads real ranges instead of the adapter's full-day
        // fallback.
        viewPager?.offscreenPageLimit = 2
        pageAdapter = ClockPageAdapter(act, kid, root)
        viewPager?.adapter = pageAdapter
        // Swiping is off, so the tab buttons are the only way to switch pages and their styling
        // stays in step with the pager.
        viewPager?.isUserInputEnabled = false
        return root
    }

    // A range that wraps past midnight is split into two ranges within the day
    private fun buildRanges(rangeMin: Int, rangeMax: Int) : IntArray {

        // Example: start 72000 and end 28800 give [0, 28800, 72000, 86400]. Equal bounds are not
        // wrapped and come back as a single pair.
        if (rangeMin > rangeMax) {
            return intArrayOf(0, rangeMax, rangeMin, (24 * 3600))
        }

        return intArrayOf(rangeMin, rangeMax)
    }

    private fun save(exit: Boolean) {
        val adapter = pageAdapter ?: return
        // In each Triple, first is a flag and second and third are the start and end in seconds.
        val weekday = adapter.getWeekdayRange()
        val weekend =  adapter.getWeekendRange()

        Log.d("kidcontrol", "weekday range: ${weekday.first} | ${weekday.second} ... ${weekday.third}")
        Log.d("kidcontrol", "weekend range: ${weekend.first} | ${weekend.second} ... ${weekend.third}")

        val noRanges = mutableListOf<Int>()
        val weekendRanges = buildRanges(weekend.second, weekend.third).toMutableList()

        val weekdayRanges = buildRanges(weekday.second, weekday.third).toMutableList()

        // When the flag is set, the shared empty noRanges list replaces the computed ranges as the
        // second argument. The computed ranges are still passed as the first argument.
        val weekendUnlimited = if (weekend.first) {
            noRanges
        } else {
            weekendRanges
        }
        val weekdayUnlimited = if (weekday.first) {
            noRanges
        } else {
            weekdayRanges
        }


        kid.setWeekendRanges(weekendRanges, weekendUnlimited)
        kid.setWeekdayRanges(weekdayRanges, weekdayUnlimited)



        //send to changed data to router
        val msg = Message(true, Nova.CMD_SETOBJ, intArrayOf(134, NovaKc.ID_USERS))
        // The Kid's fields, updated just above, are merged into a set-object request.
        msg.merge(kid.msg, false)

        val connection = getAct()?.connection ?: return
        // The reply handler posts every UI action through runOnUiThread. An error shows resp.error
        // and leaves both pages unchanged.
        connection.sendMessage(msg) { resp ->
            if (resp.hasErrors()) {
                getAct()?.runOnUiThread {
                    Toast.makeText(getAct(), resp.error, Toast.LENGTH_SHORT).show()
                }
            } else {
                // resetRange runs in the reply handler, before the UI-thread post, and not through
                // runOnUiThread.
                adapter.resetRange()
                getAct()?.runOnUiThread {
                    Toast.makeText(getAct(), R.string.kc_timetable_saved, Toast.LENGTH_SHORT).show()
                    if (exit) fragmentManager?.popBackStack()
                }
            }
        }

    }



    /**
     * FragmentStateAdapter calls createFragment for each position it shows. Each new instance
     * replaces the stored reference, so frag0 and frag1 always point to the latest page for their
     * position.
     */
    private class ClockPageAdapter(fm: FragmentActivity, val kid: Kid, val parent: View) : FragmentStateAdapter(fm) {
        var frag0 : ClockFragment? = null
        var frag1 : ClockFragment? = null

        override fun createFragment(position: Int): Fragment {
            return if (position == 0) {
                // Both pages share the same Kid object and this screen's root view; only the day
                // group differs.
                frag0 = ClockFragment(kid, parent, Kid.DayGroup.WEEKDAYS)
                frag0!!
            } else {
                frag1 = ClockFragment(kid, parent, Kid.DayGroup.WEEKENDS)
                frag1!!
            }
        }


        fun getWeekdayRange() : Triple<Boolean, Int, Int> {
            // The fallback is unflagged and covers the whole day, 0 to 86400 seconds, which
            // buildRanges keeps as [0, 86400].
            val frag0Local = frag0 ?: return Triple(false, 0, 60 * 60 * 24)
            return frag0Local.getRange() ?: Triple(false, 0, 60 * 60 * 24)
        }

        fun getWeekendRange() : Triple<Boolean, Int, Int> {
            val frag1Local = frag1 ?: return Triple(false, 0, 60 * 60 * 24)

            return frag1Local.getRange() ?: Triple(false, 0, 60 * 60 * 24)
        }

        fun resetRange() {
            frag0?.resetRange()
            frag1?.resetRange()
        }

        /**
         * The count is fixed at 2 to match the two tab buttons and the positions handled in
         * createFragment.
         */
        override fun getItemCount(): Int {
            return 2
        }
    }
}
