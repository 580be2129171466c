/*
 * Lists the router's Kid Control users in a vertical RecyclerView and lets the user add a new one
 * through a dialog. onCreateView builds the views and the add dialog, and creates an
 * ItemListPoller on the kid path when a connection exists; onResume starts it and onPause stops
 * it. Each completed poll goes to updateKids, which refills the activity's shared kids collection
 * and then asks the adapter to rebuild on the UI thread. The add dialog reads that same collection
 * to offer existing users as a schedule source, so its choices reflect the last finished poll.
 */
package com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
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
import com.garlevan.android.mikrotikhome.api.helpers.ItemListPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters.KidAdapter
import com.garlevan.android.mikrotikhome.modules.more.models.Kid

import java.util.LinkedList

class KidControlFragment: MtFragment() {
    private var kidPoller: ItemListPoller?= null
    /**
     * The add command in the dialog targets this same path, so a user added there is listed by the
     * poller's next load.
     */
    private val kidPath = intArrayOf(134, NovaKc.ID_USERS)

    private var adapter: KidAdapter ?= null

    private var recyclerView : RecyclerView ?= null
    private var toolbar: Toolbar ?= null
    private var appBarLayout : AppBarLayout ?= null

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_beautiful_recycler, container, false)

        adapter = KidAdapter(this).apply {
            // Stable ids must be turned on before the adapter is attached at the next step, since
            // RecyclerView rejects the change once an adapter has observers.
            setHasStableIds(true)
        }

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter

        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)

        toolbar?.title = "Kid Control"

        val leftTitleButton = view.findViewById<LinearLayout>(R.id.leftTitleButton)
        val rightTitleButton = view.findViewById<LinearLayout>(R.id.rightTitleButton)
        val leftTitleText = view.findViewById<TextView>(R.id.leftTitleText)
        val rightTitleText = view.findViewById<TextView>(R.id.rightTitleText)

        leftTitleText.setText(R.string.back)
        rightTitleText.setText(R.string.add)
        leftTitleButton.setOnClickListener { fragmentManager?.popBackStack() }
        rightTitleButton.setOnClickListener {
            // A null root is passed because the view goes into a dialog, which is what the
            // InflateParams suppression on this method covers.
            val dlgView = inflater.inflate(R.layout.dialog_add_kid, null)

            val nameText = dlgView.findViewById<EditText>(R.id.name)

            val templateSpinner = dlgView.findViewById<Spinner>(R.id.spinnerTemplate)
            val userSpinner = dlgView.findViewById<Spinner>(R.id.spinnerUser)

            val userContainer = dlgView.findViewById<LinearLayout>(R.id.userContainer)
            // Hidden at first and shown only while the third template is selected.
            userContainer.visibility = View.GONE

            val templates = arrayOf(
                getString(R.string.kidcontrol_add_user_dialog_schedule_template_default),
                getString(R.string.kidcontrol_add_user_dialog_schedule_template_always),
                getString(R.string.kidcontrol_add_user_dialog_schedule_template_copy))

            templateSpinner.adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, templates)

            // The user picker is only relevant for the "copy from user" template
            templateSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 2 is the third entry of templates, the copy template.
                    if (position == 2)
                        userContainer.visibility = View.VISIBLE
                    else
                        userContainer.visibility = View.GONE
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}

            }

            // Falls back to zero when there is no activity or kids collection, leaving the user
            // spinner empty.
            val kSize = act?.kids?.size() ?: 0

            val userArr = arrayOfNulls<String>(kSize)

            for (i in 0 until kSize) {
                val kid = act?.kids?.valueAt(i) ?: Kid(Message())
                userArr[i] = kid.name
            }

            userSpinner.adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, userArr)

            AlertDialog.Builder(act)
                .setView(dlgView)
                .setTitle(R.string.kidcontrol_add_user_dialog_title)
                .setPositiveButton(R.string.save) { _, _ ->
                    val msgAddUser = Message(true, Nova.CMD_ADDOBJ, intArrayOf(134, NovaKc.ID_USERS))
                    // A Kid around a fresh Message collects the name and schedule fields, which
                    // are later merged into the add command.
                    val kidMsg = Kid(Message())

                    kidMsg.name = nameText.text.toString()

                    // Position 0 applies Kid.defaultRange and position 1 applies Kid.fullRange to
                    // both weekday and weekend; position 2 copies another user's ranges.
                    when (templateSpinner.selectedItemPosition) {
                        0 -> {
                            kidMsg.setWeekdayRanges(Kid.defaultRange, Kid.defaultRange)
                            kidMsg.setWeekendRanges(Kid.defaultRange, Kid.defaultRange)
                        }

                        1 -> {
                            kidMsg.setWeekdayRanges(Kid.fullRange, Kid.fullRange)
                            kidMsg.setWeekendRanges(Kid.fullRange, Kid.fullRange)
                        }

                        2 -> {
                            // getOrNull turns an empty spinner's invalid position (-1) into null
                            // instead of throwing.
                            val userName = userArr.getOrNull(userSpinner.selectedItemPosition)

                            act?.kids?.let { kids ->
                                for (j in 0 until kids.size()) {
                                    val kid = kids.valueAt(j)
                                    // Matching is by name, so when two users share a name the
                                    // first one found in the collection is copied.
                                    if (kid.name == userName) {
                                        kidMsg.copyRanges(kid)
                                        break
                                    }
                                }
                            }
                        }
                    }

                    // Merged only after the name and ranges are set, so the command carries all of
                    // them.
                    msgAddUser.merge(kidMsg.msg)

                    // Only errors are reported; on success nothing is shown and the new user
                    // appears once the running poller reloads the list.
                    act?.connection?.sendMessage(msgAddUser) {
                        if (it.hasErrors()) {
                            // The reply callback may run off the main thread, so the Toast is
                            // posted to the UI thread.
                            act?.runOnUiThread {
                                Toast.makeText(act, it.error, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                .setNeutralButton(R.string.cancel, null)
                .show()
        }

        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar?.setNavigationOnClickListener { fragmentManager?.popBackStack() }

        view.findViewById<TextView>(R.id.titleText).setText(R.string.more_kc_title)

        act?.connection?.let {
            // If there is no connection when the view is created, kidPoller stays null and
            // onResume and onPause do nothing.
            kidPoller = ItemListPoller(it, kidPath, 7, 1000, false).apply {
                setOnLoadListener(object: ItemListPoller.OnLoadListener {
                    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                        updateKids(stdObjs)
                    }
                })
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        kidPoller?.start()
    }

    fun updateKids(stdObjs: LinkedList<Message>?) {
        // A null result returns before clearing, so the previous list stays in place.
        stdObjs?: return

        // Clearing first means users no longer returned by the router are dropped, not left stale.
        act?.kids?.clear()

        for (stdObj in stdObjs) {
            // Entries whose name is system-dummy are skipped; an entry with no name reads as an
            // empty string and is kept.
            if (stdObj.get(Nova.STD_NAME, "") != "system-dummy")
                // Entries are keyed by their std id, so an id that appears twice keeps only the
                // last entry.
                act?.kids?.put(stdObj.getStdId(), Kid(stdObj))
        }

        // The list is rebuilt and the adapter notified on the UI thread whichever thread delivers
        // the poll result, so the RecyclerView never lays out a list changing under it.
        act?.runOnUiThread {
            adapter?.buildList()
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the fragment is not resumed and restarts on the next onResume.
        kidPoller?.stop()
    }
}
