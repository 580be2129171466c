/*
 * Builds a settings screen for the guest wireless network as a list of cell descriptors shown by
 * GenericSettingsAdapter. Edits are written into tempMsg, and reads go through tempMsg.get with
 * act.qsmsg passed alongside. When the fragment stops, tempMsg is handed to onClose. On creation
 * it may also start a poller that fills the activity's country cache once. Turning the enable
 * switch rebuilds the cell list, so the name and password rows appear or disappear with it.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.helpers.ItemListPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.WlanCountry
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter

import java.util.LinkedList

class WlanGuestSettingsFragment: MtFragment() {
    private var toolbar: Toolbar? = null
    private var appBarLayout: AppBarLayout? = null
    private var recyclerView: RecyclerView? = null

    private var adapter: GenericSettingsAdapter? = null

    /**
     * Receives tempMsg from onStop; the default does nothing.
     */
    var onClose : (Message) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)
        act?.let {
            tempMsg.get(NovaQs.GUEST_NETWORK, false, it.qsmsg)
            // Load the wireless country list once, if it is not cached yet
            if (it.countries.size() == 0) {
                // Runs only while the activity's country cache is empty; each loaded message is
                // stored in countries keyed by its stdId.
                val poller = ItemListPoller(it.connection!!, intArrayOf(88, NovaWireless.COUNTRIES),  0, 500L, false, true)
                poller.setOnLoadListener(object: ItemListPoller.OnLoadListener {
                    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                        stdObjs.forEach {
                                msg -> it.countries.put(msg.stdId, WlanCountry(msg))
                        }
                        // The adapter is refreshed through runOnUiThread so the view update is
                        // posted to the UI thread.
                        it.runOnUiThread {
                            adapter?.notifyDataSetChanged()
                        }
                        // Only a non-empty load stops the poller; an empty result leaves it
                        // running.
                        if (stdObjs.isNotEmpty()) poller.stop()
                    }
                })
                poller.start()
            }
        }

        // The adapter must exist before buildCells, which passes cells to it through
        // adapter?.setCells; with a null adapter the cells would be dropped.
        adapter = GenericSettingsAdapter(this).apply {
            setHasStableIds(true)
        }
        buildCells()

        recyclerView = root.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(
            requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView?.adapter = adapter

        toolbar = root.findViewById(R.id.toolbar)
        appBarLayout = root.findViewById(R.id.appBarLayout)


        toolbar?.title = "Wireless settings"
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar?.setNavigationOnClickListener {
            // Leaving by the back arrow ends with onStop, which reports tempMsg.
            fragmentManager?.popBackStack()
        }



        return root
    }

    /**
     * Rebuilds the whole cell list from the current tempMsg state and replaces the adapter's
     * cells; setEnabled calls it again so the row set follows the switch.
     */
    private fun buildCells() {
        val cells = ArrayList<GenericSettingsAdapter.CellDescriptor>()
        act?.isDualWlan()

        fun isEnabled() = tempMsg.get(NovaQs.GUEST_NETWORK, false, act?.qsmsg)

        // Writes the new flag, rebuilds the cells, then refreshes the adapter on the UI thread.
        fun setEnabled(enabled: Boolean) {
            tempMsg.addField(NovaQs.GUEST_NETWORK, enabled)
            buildCells()
            act?.runOnUiThread {
                adapter?.notifyDataSetChanged()
            }

        }

        cells.add(
            GenericSettingsAdapter.HeaderSwitchCellDescriptor(
                "Enable guest network",
                ::isEnabled, ::setEnabled
            )
        )
        // With the guest network off, the list is switch, separator and help (3 cells); with it
        // on, the name and password rows are added (5 cells).
        if (tempMsg.get(NovaQs.GUEST_NETWORK, false, act?.qsmsg)) {
            fun getSsidShortSummary() = tempMsg.get(NovaQs.GUEST_SSID, "", act?.qsmsg)
            // TODO add SSIDs length checking
            fun openGeneralSettings() {
                openSimpleEditTextDialog(
                    R.string.settings_wlan_ssid_title,
                    tempMsg.get(NovaQs.GUEST_SSID, "", act?.qsmsg), {
                        // The validator returns null to accept, so any SSID passes here.
                        null
                    }, {
                        tempMsg.addField(NovaQs.GUEST_SSID, it)
                        act?.runOnUiThread {
                            adapter?.notifyDataSetChanged()
                        }
                    })
            }

            // The summary never shows the key itself, only whether one is set.
            fun getPasswordShortSummary() =
                if (tempMsg.get(NovaQs.GUEST_KEY, "", act?.qsmsg).isEmpty()) {
                    "Not set"
                } else {
                    "••••••••"
                }

            fun openPasswordSettings() {
                openSimpleEditTextDialog(
                    R.string.settings_wlan_password_title,
                    tempMsg.get(NovaQs.GUEST_KEY, "", act?.qsmsg), {
                        // Lengths 1 to 7 are refused, e.g. "abc" gives "Password too short"; an
                        // empty string is accepted.
                        if (it.length in 1..7) {
                            "Password too short"
                        } else {
                            null
                        }
                    }, {
                        // Security is turned on only when the key is non-empty, so clearing the
                        // password also turns security off.
                        tempMsg.addField(NovaQs.GUEST_SECURITY, it.isNotEmpty())
                        tempMsg.addField(NovaQs.GUEST_KEY, it)
                        act?.runOnUiThread {
                            adapter?.notifyDataSetChanged()
                        }
                    })
            }

            cells.add(
                GenericSettingsAdapter.TwoLineCellDescriptor(
                    "Guest network name",
                    ::getSsidShortSummary, ::openGeneralSettings
                )
            )
            cells.add(
                GenericSettingsAdapter.TwoLineCellDescriptor(
                    "Guest WiFi Password",
                    ::getPasswordShortSummary, ::openPasswordSettings
                )
            )

        }
        cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())
        // The separator and help text are added in both states, after any guest rows.
        cells.add(GenericSettingsAdapter.HelpCellDescriptor(getString(R.string.settings_wlan_guest_info)))

        adapter?.setCells(cells)
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop, not just when the screen is closed, so onClose can receive tempMsg
        // more than once.
        onClose(tempMsg)
    }
}
