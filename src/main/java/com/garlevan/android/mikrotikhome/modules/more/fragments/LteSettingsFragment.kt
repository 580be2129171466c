/*
 * Shows a router's LTE settings as a list of cells whose text comes from lambdas reading the
 * activity's qsmsg (and tempMsg), redrawn once per second. The toolbar edit action opens the
 * PIN/APN dialog from buildDialog; a successful save sends a set command and merges the sent
 * fields into act.qsmsg. On close, fields pending in tempMsg are compared with qsmsg, and if any
 * differ the user is asked whether to save them. Saving sends qsmsg and tempMsg merged into one
 * set command, guarded by a 3-second timer that disconnects on timeout.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.connection.RosVersion
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.dialogs.EditDialog
import java.util.Timer
import java.util.TimerTask
import kotlin.text.Regex

class LteSettingsFragment : MtFragment() {

	var adapter : GenericSettingsAdapter? = null
	private var toolbar : Toolbar? = null
	private var appBarLayout : AppBarLayout? = null
	private var recyclerView : RecyclerView? = null

	override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?,
	                          savedInstanceState : Bundle?) : View {
		val view = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)

		// Stable ids are set before the adapter is attached to the RecyclerView, because
		// RecyclerView rejects this change once an adapter has observers.
		adapter = GenericSettingsAdapter(this).apply { this.setHasStableIds(true) }

		// Must run after the adapter exists: buildCells ends with adapter?.setCells, so a null
		// adapter would silently drop every cell.
		buildCells()

		recyclerView = view.findViewById(R.id.recyclerView)
		recyclerView?.layoutManager = LinearLayoutManager(requireContext(),
			LinearLayoutManager.VERTICAL, false)
		recyclerView?.adapter = adapter

		toolbar = view.findViewById(R.id.toolbar)
		appBarLayout = view.findViewById(R.id.appBarLayout)
		toolbar?.setTitle(R.string.settings_lte_title)
		toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
		toolbar?.setNavigationOnClickListener { close() }

		// The refresh only re-runs notifyDataSetChanged, which makes each cell lambda re-read
		// current values; the call is posted to the UI thread.
		enableAutoRefresh({
			act?.runOnUiThread { adapter?.notifyDataSetChanged() }
			true
		}, 1000)

		val editItem = toolbar?.menu?.add(Menu.NONE, 0, Menu.NONE, R.string.edit)
		editItem?.setIcon(R.drawable.ic_pencil_outline)
		editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		editItem?.setOnMenuItemClickListener {
			val qsmsg = act?.qsmsg
			// If no qsmsg is loaded yet, the click is still consumed but no dialog opens.
			if (qsmsg != null)
				buildDialog(inflater, act!!.getQsPath(), qsmsg, { msg ->
					act?.connection?.sendMessage(msg) { reply ->
						if (reply.hasErrors())
							act?.runOnUiThread {
								Toast.makeText(act, reply.error, Toast.LENGTH_SHORT).show()
							}
						else {
							// Merging the sent fields into qsmsg lets the list show the new
							// PIN/APN without a refetch; on error qsmsg stays unchanged and only a
							// toast is shown.
							act?.qsmsg?.merge(msg, false)
							act?.runOnUiThread { adapter?.notifyDataSetChanged() }
						}
					}
				}, {}).show()
			return@setOnMenuItemClickListener true
		}
		return view
	}

	private fun buildCells() {
		val cells = ArrayList<GenericSettingsAdapter.CellDescriptor>()


		cells.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor("PIN", {
			// Any non-empty PIN is shown as four dots, so neither its digits nor its length
			// appear.
			tempMsg[NovaQs.LTE_PIN, "", act?.qsmsg].let { if (it.isNotEmpty()) "••••" else "" }
		}))
		cells.add(GenericSettingsAdapter.TwoLineInfoCellDescriptor("APN", {
			tempMsg[NovaQs.LTE_APN, "", act?.qsmsg] ?: ""
		}))
		cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())

		cells.add(GenericSettingsAdapter.Subtitle2CellDescriptor(
			getString(R.string.settings_lte_status_subtitle)))
		cells.add(GenericSettingsAdapter.OneLineCellDescriptor(
			getString(R.string.settings_lte_signal_level), {
			val sysInfo = act?.getSysInfo() ?: Message()
			// RSRQ is scaled by 10 depending on the RouterOS version
			val rsrqScale = sysInfo[NovaSystem.syst.OS_VERSION, "6.0"].split(" ")[0].let {
				RosVersion(it).compare(RosVersion("6.43.8"), true)
			}.let { if (it) 10f else 1f }

			// average of the RSRP and RSRQ ratings (1..4)
			var signalLevel = 0.0f
			// A missing reading defaults to 0, which falls in the top band of both scales.
			val rsrp = act?.qsmsg?.get(NovaQs.LTE_RSRP, 0) ?: 0
			// Example: RSRP -85 scores 3, RSRQ -12 scores 3, so the average is 3.0, which maps to
			// "good".
			signalLevel += when {
				rsrp >= -80 -> 4
				rsrp >= -90 -> 3
				rsrp >= -100 -> 2
				else -> 1
			}

			val rsrq = (act?.qsmsg?.get(NovaQs.LTE_RSRQ, 0) ?: 0).let { it / rsrqScale }
			signalLevel += when {
				rsrq >= -10 -> 4
				rsrq >= -15 -> 3
				rsrq >= -20 -> 2
				else -> 1
			}
			// With two scores from 1 to 4, the average moves in half steps; 4 and 3 give 3.5,
			// which is not above 3.5 and so maps to "good", not "excellent".
			signalLevel /= 2

			when {
				signalLevel > 3.5 -> getString(R.string.settings_lte_signal_excellent)
				signalLevel > 2.5 -> getString(R.string.settings_lte_signal_good)
				signalLevel > 1.5 -> getString(R.string.settings_lte_signal_fair)
				else -> getString(R.string.settings_lte_signal_poor)
			}
		}))
		cells.add(GenericSettingsAdapter.OneLineCellDescriptor(
			getString(R.string.settings_lte_operator), {
			act?.qsmsg?.get(NovaQs.LTE_CURRENT_OP, "") ?: ""
		}))
		cells.add(GenericSettingsAdapter.OneLineCellDescriptor("RSRP", {
			val rsrp = act?.qsmsg?.get(NovaQs.LTE_RSRP, 0) ?: 0
			"$rsrp dBm"
		}))
		cells.add(GenericSettingsAdapter.OneLineCellDescriptor("RSRQ", {
			val sysInfo = act?.getSysInfo() ?: Message()
			// Repeats the scale rule from the signal-level cell, so both must change together or
			// the two cells will disagree.
			val rsrqScale = sysInfo[NovaSystem.syst.OS_VERSION, "6.0"].split(" ")[0].let {
				RosVersion(it).compare(RosVersion("6.43.8"), true)
			}.let { if (it) 10f else 1f }
			val value = act?.qsmsg?.get(NovaQs.LTE_RSRQ, 0)
			"${(value ?: 0) / rsrqScale} dB"
		}))

		adapter?.setCells(cells)
	}

	override fun close() {
		// With no pending edits, or when every pending field equals the data in qsmsg, the screen
		// closes without asking.
		if (tempMsg.fields.isEmpty()) {
			super.close()
			return
		}

		// If act is null the comparison is skipped and the save prompt is shown.
		act?.let {
			val unchanged = !tempMsg.fields.any { (k, v) ->
				val field = it.qsmsg.fields[k]
				field?.data != v.data
			}
			if (unchanged) {
				super.close()
				return
			}
		}

		AlertDialog.Builder(context)
			.setTitle(R.string.settings_lte_save_confirm_title)
			.setPositiveButton(R.string.yes, { _, _ ->
				act?.let {
					// qsmsg is merged first and tempMsg second, so the command carries the full
					// current settings together with the pending edits.
					val msg = Message(true, Nova.CMD_SET, it.getQsPath())
					msg.merge(it.qsmsg, false)
					msg.merge(tempMsg, false)

					val timer = Timer()
					val timeoutTask = object : TimerTask() {
						override fun run() {
							act?.disconnectRb(getString(R.string.connection_timeod_out))
						}
					}
					// Scheduled before the send, as a fast reply cancels the timer and a cancelled timer
					// takes no task.
					timer.schedule(timeoutTask, 3000)
					it.connection?.sendMessage(msg) { reply ->
						timer.cancel()
						if (reply.hasErrors())
							act?.runOnUiThread { Toast.makeText(it, reply.error, Toast.LENGTH_SHORT).show() }
						else {
							// Moving the edits into qsmsg and clearing tempMsg means a later close
							// passes the first check; on error tempMsg is kept and the screen
							// stays open.
							it.qsmsg.merge(tempMsg)
							tempMsg.clear()
							super.close()
						}
					}
				}
			})
			.setNegativeButton(R.string.no, { _, _ -> super.close() })
			.create().let { act?.runOnUiThread { it.show() } }
	}

	companion object {

		/**
		 * Builds the PIN/APN edit dialog, prefilled from qsmsg. The PIN must match one or more
		 * digits, while the APN pattern accepts any text. Each watcher's check runs once on the
		 * prefilled text, so the error views are correct before the user types anything.
		 */
		fun buildDialog(inflater : LayoutInflater, qspath : IntArray, qsmsg : Message,
		                onSaveSuccess : (msg : Message) -> Unit,
		                onSaveError : (errMsg : String) -> Unit) : EditDialog {
			val view = inflater.inflate(R.layout.dialog_lte_settings, null)
			val pinText = view.findViewById<EditText>(R.id.pinText)
			val apnText = view.findViewById<EditText>(R.id.apnText)
			val pinError = view.findViewById<TextView>(R.id.pinError)
			val apnError = view.findViewById<TextView>(R.id.apnError)

			pinText.setText(qsmsg.get(NovaQs.LTE_PIN, ""))
			apnText.setText(qsmsg.get(NovaQs.LTE_APN, ""))

			val dialog = EditDialog(inflater.context,
				inflater.context.getString(R.string.settings_lte_edit_dialog_title), view)
			val pinWatcher = dialog.makeEditDialogWatcher(pinText.id, Regex("\\d+"), true,
				{ true }, pinError)
			pinText.addTextChangedListener(pinWatcher)
			pinWatcher.checkErrors(pinText.text.toString())
			val apnWatcher = dialog.makeEditDialogWatcher(apnText.id, Regex(".*"), true,
				{ true }, apnError)
			apnText.addTextChangedListener(apnWatcher)
			apnWatcher.checkErrors(apnText.text.toString())
			dialog.onSaveSuccess = onSaveSuccess
			dialog.onSaveError = onSaveError
			// Save copies every qsmsg field into a new set command addressed to qspath that
			// expects a reply, then adds the typed APN and PIN.
			dialog.onSaveClick = {
				val msg = Message()
				msg.merge(qsmsg, false)
				msg.addField(Nova.SYS_TO, qspath)
				msg.addField(Nova.SYS_REPLYEXP, true)
				msg.cmd = Nova.CMD_SET

				msg.addField(NovaQs.LTE_APN, apnText.text.toString())
				msg.addField(NovaQs.LTE_PIN, pinText.text.toString())

				msg
			}

			return dialog
		}
	}
}
