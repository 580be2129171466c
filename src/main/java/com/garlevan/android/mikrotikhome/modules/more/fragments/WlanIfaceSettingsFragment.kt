/*
 * Shows an editable list of wireless settings for one radio, chosen by freq, plus live status for
 * that radio's interface. buildCells describes each row as a cell. Its value lambda reads either
 * tempMsg (passing act?.qsmsg along) or the poller's last message. Its onClick opens a dialog and
 * writes the choice back into tempMsg. An ItemPoller created in onCreateView refetches the
 * interface object, and each load redraws the list; it stops in onPause and restarts in onResume.
 * Edits stay in tempMsg until onStop hands it to onClose, so callers set freq and onClose before
 * the view is built.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.helpers.ItemPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.api.nova.NovaWave2
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.data.WirelessEnum

class WlanIfaceSettingsFragment : MtFragment() {

    /**
     * Created and started in onCreateView, so it is null until the view exists; the status cells
     * read its last message for the registered-client and noise values.
     */
    private var wlanPoller : ItemPoller? = null

    /**
     * Called from onStop with tempMsg, each time the fragment stops and not only when it is
     * closed, so the handler can run more than once with the same accumulated edits.
     */
    var onClose : (Message)->Unit = { }

    enum class WlanFreq {
        WIFI2, WIFI5
    }

    /**
     * Chooses which key set every getNv* getter returns; the WIFI2 default selects the plain keys,
     * and WIFI5 selects the keys ending in 5.
     */
    var freq = WlanFreq.WIFI2;

    private fun isMesh() : Boolean {
        // A missing activity counts as not mesh, which shows the channel cell and makes getBands
        // use the hardware mask.
        return this.act?.qsIsMesh() ?: false
    }

    fun getNvSsid() = if (freq==WlanFreq.WIFI2) NovaQs.AP_SSID else NovaQs.AP_SSID5
    fun getNvFreq() = if (freq==WlanFreq.WIFI2) NovaQs.AP_FREQ else NovaQs.AP_FREQ5
    fun getNvChannel() = if (freq==WlanFreq.WIFI2) NovaQs.AP_CHANNELID else NovaQs.AP_CHANNELID5
    fun getNvBand() = if (freq==WlanFreq.WIFI2) NovaQs.AP_BAND else NovaQs.AP_BAND5
    private fun getNvHwBands() = if (freq==WlanFreq.WIFI2) NovaQs.HWBANDS else NovaQs.HWBANDS5
    /**
     * With dual WLAN each radio has its own interface key; otherwise both freq values share
     * AP_IFACE, so the poller watches the same interface either way.
     */
    private fun getNvIface() = if (act?.isDualWlan()==true) (if (freq==WlanFreq.WIFI2) NovaQs.AP_IFACE2 else NovaQs.AP_IFACE5) else NovaQs.AP_IFACE

    var adapter : GenericSettingsAdapter? = null

    private var recyclerView : RecyclerView? = null
    private var toolbar : Toolbar? = null
    private var appBarLayout : AppBarLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)

        // The country list is fetched only while empty; the refresh runs on the UI thread, and the
        // safe call skips it while adapter is still null.
        act?.let { act ->
            if (act.countries.size()==0)
                act.loadCountries {
                    act.runOnUiThread {
                        adapter?.notifyDataSetChanged()
                    }
                }
        }

        wlanPoller = ItemPoller(act?.connection)
        // The interface id is read once, when the view is created, so freq must be set before
        // that; changing freq later does not retarget the poller.
        wlanPoller!!.stdid = tempMsg.get(getNvIface(), 1, act?.qsmsg)
        wlanPoller!!.filter = 7
        wlanPoller!!.setCmd(Nova.CMD_GETOBJ)
        wlanPoller!!.path = intArrayOf(20,0)
        wlanPoller!!.setFullDelay(1000)
        wlanPoller!!.setOnItemLoadListener(object : ItemPoller.OnItemLoadListener {
            // Each poll result only triggers a redraw; the status cells then pull the new values
            // themselves through getLastMessage.
            override fun onLoaded(message: Message) {
                act?.runOnUiThread {
                    adapter?.notifyDataSetChanged()
                }
            }

            override fun onObjectChanged(obj: Message) {
            }

            override fun onObjectRemoved(obj: Message) {
            }

            override fun onStopped() {
            }

        })
        wlanPoller!!.setup()
        wlanPoller!!.start()

        // The adapter must exist before buildCells, which ends with adapter?.setCells; with a null
        // adapter every cell would be silently dropped.
        adapter = GenericSettingsAdapter(this).apply {
            setHasStableIds(true)
        }

        buildCells()

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView?.adapter = adapter

        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        appBarLayout = view.findViewById<AppBarLayout>(R.id.appBarLayout)

        toolbar?.setTitle(R.string.settings_wlan_title)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar?.setNavigationOnClickListener {
            fragmentManager?.popBackStack()
        }

        return view
    }

    private fun buildCells() {
        val cells = ArrayList<GenericSettingsAdapter.CellDescriptor>()

        act?.isDualWlan()

        // The SSID row is always shown; it reads and writes the key chosen by freq.
        cells.add(GenericSettingsAdapter.TwoLineCellDescriptor(getString(R.string.settings_wlan_ssid_hint),
                value = { tempMsg.get(getNvSsid(), "", act?.qsmsg) },
                onClick = {
                    val value = tempMsg.get(getNvSsid(), "", act?.qsmsg)
                    openSimpleEditTextDialog(R.string.settings_wlan_ssid_title, value, { null }, {
                        // The new SSID goes only into tempMsg; nothing is sent from here, and the
                        // row redraws to show the pending value.
                        tempMsg.addField(getNvSsid(), it)
                        act?.runOnUiThread {
                            adapter?.notifyDataSetChanged()
                        }
                    })
                }))

        // The channel row is hidden on mesh and on Wave2 devices, so those never write the channel
        // or frequency keys.
        if (!isMesh() && !(act?.qsIsWave2()==true))
            cells.add(GenericSettingsAdapter.TwoLineCellDescriptor(getString(R.string.settings_wlan_channel_title),
                    value = {
                        val chan = tempMsg.get(getNvFreq(), -1, act?.qsmsg)
                        WirelessEnum.chanMap[chan]
                    },
                    onClick = {
                        val chans = if (freq==WlanFreq.WIFI5) act?.wlanChannels5def else act?.wlanChannels2def
                        if (chans!=null) {
                            // Index 0 of opts is the automatic choice, so each entry of chans sits
                            // one slot later; e.g. chans [10, 20] with current 20 gives pos 2, and
                            // a current not in chans leaves pos at 0, preselecting auto.
                            val current = tempMsg.get(getNvFreq(), -1, act?.qsmsg)
                            // The first option selects the channel automatically
                            val opts = Array<String>(chans.size+1) { i ->
                                if (i==0) {
                                    "auto"
                                } else {
                                    // Every listed channel needs a label in chanMap, since a
                                    // missing one throws here.
                                    WirelessEnum.chanMap[chans[i-1]]!!
                                }
                            }
                            var pos = 0
                            chans.forEachIndexed { i, chan ->
                                if (chan==current) pos = i + 1
                            }
                            openDropdownDialog(R.string.settings_wlan_channel_title, opts, pos, {
                                // The choice is matched back by label text, so if two options
                                // share a label the first one wins.
                                for (i in 0 until opts.size) {
                                    if (opts[i] == it) {
                                        if (i > 0) {
                                            // A concrete channel stores it as the frequency value
                                            // and sets the channel id to -1, while auto stores 0
                                            // in both keys; the two branches keep those keys
                                            // paired.
                                            tempMsg.addField(getNvChannel(), -1)
                                            tempMsg.addField(getNvFreq(), chans[i - 1])
                                        } else {
                                            tempMsg.addField(getNvChannel(), 0)
                                            tempMsg.addField(getNvFreq(), 0)
                                        }
                                        break
                                    }
                                }
                                act?.runOnUiThread {
                                    adapter?.notifyDataSetChanged()
                                }
                            })
                        }
                    }))

        // On Wave2 the band row is left out, along with the status rows below.
        if (!(act?.qsIsWave2()==true))
            cells.add(GenericSettingsAdapter.TwoLineCellDescriptor(getString(R.string.settings_wlan_band_title),
                value = {
                    val band = tempMsg.get(getNvBand(), -1, act?.qsmsg)
                    WirelessEnum.bandMap[band]
                },
                onClick = {
                    val hwBands = act?.qsmsg?.get(getNvHwBands(), -1) ?: -1
                    val current = tempMsg.get(getNvBand(), -1, act?.qsmsg)
                    val sparseArr = getBands(hwBands)
                    val opts = Array<String>(sparseArr.size()) { "" }
                    var pos = 0
                    for (i in 0 until opts.size) {
                        // SparseArray returns keys in ascending order, so options are sorted by
                        // band value rather than by insertion order; pos stays 0, the first
                        // option, when the current band is not listed.
                        val key = sparseArr.keyAt(i)
                        // Each band placed in sparseArr needs a non-null label, since a missing
                        // bandMap entry would throw here.
                        opts[i] = sparseArr[key]!!
                        if (key==current) pos = i
                    }
                    openDropdownDialog(R.string.settings_wlan_band_title, opts, pos, {
                        // The selected label is mapped back to its band key by scanning the same
                        // sparseArr, and that key is what goes into tempMsg.
                        for (i in 0 until sparseArr.size()) {
                            val key = sparseArr.keyAt(i)
                            if (sparseArr.get(key)==it) {
                                tempMsg.addField(getNvBand(), key)
                                break
                            }
                        }
                        act?.runOnUiThread {
                            adapter?.notifyDataSetChanged()
                        }
                    })
                }))

        if (!(act?.qsIsWave2()==true)) {
            cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())
            cells.add(GenericSettingsAdapter.SubtitleCellDescriptor(getString(R.string.settings_wlan_status_subtitle)))
            // These rows read the poller, not tempMsg, so they show the live interface state and
            // render a missing value, -1, as "-".
            cells.add(GenericSettingsAdapter.OneLineCellDescriptor(getString(R.string.settings_wlan_registred_clients),
                    value = {
                        val name = if (act?.qsIsWave2()==true) NovaWave2.IFACEMON_REGPEERS else NovaWireless.CURR_REGPEERS
                        val clients = wlanPoller?.getLastMessage()?.get(name, -1) ?: -1
                        "${if (clients!=-1) clients else "-"}"
                    }))
            // Noise is shown as "<value> dBm"; a reading of exactly -1 is taken as missing and
            // shows "-".
            cells.add(GenericSettingsAdapter.OneLineCellDescriptor(getString(R.string.settings_wlan_noise_floor),
                    value = {
                        val noise = wlanPoller?.getLastMessage()?.get(NovaWireless.CURR_NOISEFLOOR, -1) ?: -1
                        "${ if (noise!=-1) "${noise} dBm" else "-"}"
                    }))
        }

        adapter?.setCells(cells)
    }

    /**
     * In mesh mode the list is fixed per freq and hwBands is ignored; otherwise bands come from
     * the mask for either frequency, regardless of freq.
     */
    private fun getBands(hwBands: Int): SparseArray<String> {
        val sparseArr = SparseArray<String>()
        if (isMesh()) {
            if (freq == WlanFreq.WIFI2) {
                sparseArr.put(NovaWireless.BAND_2B, "2ghz-b")
                sparseArr.put(NovaWireless.BAND_2G, "2ghz-onlyg")
                sparseArr.put(NovaWireless.BAND_2BG, "2ghz-b/g")
                sparseArr.put(NovaWireless.BAND_2N, "2ghz-onlyn")
                sparseArr.put(NovaWireless.BAND_2BGN, "2ghz-b/g/n")
                sparseArr.put(NovaWireless.BAND_2GN, "2ghz-g/n")
            } else {
                sparseArr.put(NovaWireless.BAND_5A, "5ghz-a")
                sparseArr.put(NovaWireless.BAND_5N, "5ghz-onlyn")
                sparseArr.put(NovaWireless.BAND_5AN, "5ghz-a/n")
                sparseArr.put(NovaWireless.BAND_5ANAC, "5ghz-a/n/ac")
                sparseArr.put(NovaWireless.BAND_5AC, "5ghz-onlyac")
                sparseArr.put(NovaWireless.BAND_5NAC, "5ghz-n/ac")
            }
        } else {
            // Only bands whose bit is set in the hardware band mask
            if (hwBands and NovaWireless.BAND_BIT_2B == NovaWireless.BAND_BIT_2B)
                // When HWBANDS is absent the caller passes -1, which has every bit set, so every
                // test passes and all twelve bands are listed.
                sparseArr.put(NovaWireless.BAND_2B, WirelessEnum.bandMap[NovaWireless.BAND_2B])
            if (hwBands and NovaWireless.BAND_BIT_2G == NovaWireless.BAND_BIT_2G)
                sparseArr.put(NovaWireless.BAND_2G, WirelessEnum.bandMap[NovaWireless.BAND_2G])
            if (hwBands and NovaWireless.BAND_BIT_2N == NovaWireless.BAND_BIT_2N)
                sparseArr.put(NovaWireless.BAND_2N, WirelessEnum.bandMap[NovaWireless.BAND_2N])
            if (hwBands and NovaWireless.BAND_BIT_5A == NovaWireless.BAND_BIT_5A)
                sparseArr.put(NovaWireless.BAND_5A, WirelessEnum.bandMap[NovaWireless.BAND_5A])
            if (hwBands and NovaWireless.BAND_BIT_5N == NovaWireless.BAND_BIT_5N)
                sparseArr.put(NovaWireless.BAND_5N, WirelessEnum.bandMap[NovaWireless.BAND_5N])
            if (hwBands and NovaWireless.BAND_BIT_5AC == NovaWireless.BAND_BIT_5AC)
                sparseArr.put(NovaWireless.BAND_5AC, WirelessEnum.bandMap[NovaWireless.BAND_5AC])
            if (hwBands and NovaWireless.BAND_BIT_2BG == NovaWireless.BAND_BIT_2BG)
                sparseArr.put(NovaWireless.BAND_2BG, WirelessEnum.bandMap[NovaWireless.BAND_2BG])
            if (hwBands and NovaWireless.BAND_BIT_2BGN == NovaWireless.BAND_BIT_2BGN)
                sparseArr.put(NovaWireless.BAND_2BGN, WirelessEnum.bandMap[NovaWireless.BAND_2BGN])
            if (hwBands and NovaWireless.BAND_BIT_2GN == NovaWireless.BAND_BIT_2GN)
                sparseArr.put(NovaWireless.BAND_2GN, WirelessEnum.bandMap[NovaWireless.BAND_2GN])
            if (hwBands and NovaWireless.BAND_BIT_5AN == NovaWireless.BAND_BIT_5AN)
                sparseArr.put(NovaWireless.BAND_5AN, WirelessEnum.bandMap[NovaWireless.BAND_5AN])
            if (hwBands and NovaWireless.BAND_BIT_5ANAC == NovaWireless.BAND_BIT_5ANAC)
                sparseArr.put(NovaWireless.BAND_5ANAC, WirelessEnum.bandMap[NovaWireless.BAND_5ANAC])
            if (hwBands and NovaWireless.BAND_BIT_5NAC == NovaWireless.BAND_BIT_5NAC)
                sparseArr.put(NovaWireless.BAND_5NAC, WirelessEnum.bandMap[NovaWireless.BAND_5NAC])
        }
        return sparseArr
    }

    override fun onPause() {
        super.onPause()
        // Stopping here and starting in onResume keeps the poller from running while the fragment
        // is not in the foreground.
        wlanPoller?.stop()
    }

    override fun onResume() {
        super.onResume()
        wlanPoller?.start()
    }

    override fun onStop() {
        super.onStop()
        // Hands the pending edits to the caller; tempMsg holds only fields changed through the
        // dialogs above.
        onClose(tempMsg)
    }
}
