/*
 * Shows and edits one kid's weekly access timetable, with a TimeTableCanvas embedded in a
 * title-bar layout. The back button checks whether the canvas holds unsaved edits and, if so,
 * offers to save, discard or cancel. Saving builds a single set-object message from the kid's own
 * message plus the canvas timetable and sends it over the activity's connection. The reply is
 * shown as a toast on the UI thread, and the screen is closed only when asked to and only on
 * success. The simple-view button swaps this fragment for KidControlTimecircleFragment.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.views.TimeTableCanvas
import com.garlevan.android.mikrotikhome.modules.more.models.Kid

/**
 * The kid supplies the title text and the base message that every save merges in.
 */
class KidControlTimetableFragment(val kid: Kid) : MtFragment() {

    private var btnSimple: Button? = null
    private var canvas: TimeTableCanvas? = null
    private var timetableContainer: LinearLayout? = null
    private var leftTitleButton: LinearLayout? = null
    private var rightTitleButton: LinearLayout? = null
    private var leftTitleText: TextView? = null
    private var rightTitleText: TextView? = null
    private var titleText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_kidcontrol_timetable, container, false)
        timetableContainer = v.findViewById(R.id.timetableContainer)
        leftTitleButton = v.findViewById(R.id.leftTitleButton)
        rightTitleButton = v.findViewById(R.id.rightTitleButton)
        leftTitleText = v.findViewById(R.id.leftTitleText)
        rightTitleText = v.findViewById(R.id.rightTitleText)
        titleText = v.findViewById(R.id.titleText)
        btnSimple = v.findViewById(R.id.btnSimple)

        // Lines further down replace the title with the kid's name and the right-hand label with
        // the save text, so only the back label set here is kept.
        titleText?.setText(R.string.device_details_title)
        leftTitleText?.setText(R.string.device_details_back)
        rightTitleText?.setText(R.string.device_details_edit)

        leftTitleButton?.let { _it ->
            _it.setOnClickListener {
                // The comparison with true makes a missing canvas count as unchanged, so the back
                // button then closes the screen at once.
                if (canvas?.isChanged() == true) {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.settings_close_without_save_title)
                        .setMessage(R.string.settings_close_without_save_message)
                        .setPositiveButton(R.string.save) {di, i -> save(true) }
                        .setNegativeButton(R.string.dont_save) {i, _-> fragmentManager?.popBackStack() }
                        .setNeutralButton(R.string.cancel, null).show()
                } else {
                    fragmentManager?.popBackStack()
                }
            }
        }
        titleText?.text = kid.name
        // The right-hand title button is made visible here because it acts as the save button set
        // further down.
        rightTitleButton?.let { _it ->
            _it.visibility = View.VISIBLE
        }
        rightTitleText?.setText(R.string.save)

        val newCanvas = TimeTableCanvas(requireContext(), kid, this)
        canvas = newCanvas
        timetableContainer?.addView(newCanvas)

        btnSimple?.let { btn ->
            btn.setOnClickListener {
                val frag = KidControlTimecircleFragment(kid)
                // This fragment is popped before the circle view is added under the tag
                // "kid-timecircle", so the two editors never sit on the stack together; unsaved
                // canvas edits are not checked on this path.
                fragmentManager?.popBackStack()
                fragmentManager?.beginTransaction()?.add(R.id.container, frag)?.addToBackStack("kid-timecircle")?.commit()
            }
        }

        rightTitleButton?.setOnClickListener {
            save(false)
        }
        return v
    }

    private fun save(exit: Boolean) {
        canvas?.let { canvas ->
            val msg = Message(true, Nova.CMD_SETOBJ, intArrayOf(134, NovaKc.ID_USERS))
            msg.merge(kid.msg, false)
            msg.merge(canvas.getTimetableMessage(), false)
            // If the activity or its connection is null, nothing is sent and no feedback appears.
            getAct()?.connection?.let {connection ->
                connection.sendMessage(msg, {
                    if (it.hasErrors()) {
                        // The toast and any back-stack change are posted through runOnUiThread, so
                        // they run on the main thread whatever thread delivers the reply.
                        getAct()?.runOnUiThread {
                            Toast.makeText(getAct(), it.error, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        getAct()?.runOnUiThread {
                            Toast.makeText(getAct(), R.string.kc_timetable_saved, Toast.LENGTH_SHORT).show()
                            if (exit) {
                                fragmentManager?.popBackStack()
                            }
                        }
                    }
                })
            }
        }
    }
}
