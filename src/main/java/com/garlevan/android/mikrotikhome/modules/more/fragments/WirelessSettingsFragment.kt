/*
 * Shows the router's wireless settings as a list of cells: an SSID row per band, an optional guest
 * row, the password, a WPS button, the country and a warning. Edits go into the fragment's
 * tempMsg. Each subtitle reads tempMsg and falls back to the activity's qsmsg, and child fragments
 * hand their edits back through onClose. When the screen is closed, any field that differs from
 * qsmsg starts a confirmation dialog. It then sends one set command, with a three second timeout
 * that disconnects. The companion's showWlanQr renders a network as a scannable QR dialog and is
 * callable from other screens.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.RouterActivity
import com.garlevan.android.mikrotikhome.api.helpers.ItemListPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.api.nova.NovaWave2
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.WlanCountry
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

class WirelessSettingsFragment : MtFragment() {
    private var toolbar: Toolbar? = null
    private lateinit var appBarLayout: AppBarLayout
    private var recyclerView: RecyclerView? = null

    /**
     * Created in onCreateView before buildCells runs, because buildCells ends with
     * adapter.setCells and the country poller's callback also uses it.
     */
    internal lateinit var adapter: GenericSettingsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)

        // The country list on the activity is fetched only once. Later openings reuse the filled
        // map and skip the poller.
        act?.let { act ->
            if(act.countries.size() == 0) {
                // The request path depends on whether the quick-set reports Wave2, so the country
                // names come from a different interface on those devices.
                val req = if(act.qsIsWave2())
                    intArrayOf(138, NovaWave2.ID_COUNTRYNAMES)
                else
                    intArrayOf(88, NovaWireless.COUNTRIES)

                val poller = ItemListPoller(act.connection!!,req,0,500,false,true)

                poller.setOnLoadListener(object : ItemListPoller.OnLoadListener{
                    // The map is filled before notifyDataSetChanged, so the country cell's
                    // subtitle lambda can resolve the selected code to a name on its next bind.
                    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                        stdObjs.forEach { m ->
                            act.countries.put(m.stdId, WlanCountry(m))
                        }

                        act.runOnUiThread { adapter.notifyDataSetChanged() }

                        // Only a non-empty batch stops the poller. An empty result leaves it
                        // running for another load.
                        if(stdObjs.isNotEmpty()) {
                            poller.stop()
                        }
                    }

                })
                poller.start()
            }
        }

        // Requested here so that channel data is on hand when an interface screen is opened from
        // this list.
        act?.loadChannels()


        // Stable ids let the RecyclerView keep rows in place across the many notifyDataSetChanged
        // calls that follow each edit.
        adapter = GenericSettingsAdapter(this).apply{
            setHasStableIds(true)
        }

        buildCells()

        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView?.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL,false)
        }
        recyclerView?.adapter = adapter

        toolbar = v.findViewById(R.id.toolbar)
        appBarLayout = v.findViewById(R.id.appBarLayout)

        toolbar?.setTitle(R.string.settings_wlan_title)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar?.setNavigationOnClickListener {
            close()
        }

        return v
    }

    /**
     * Each TwoLineCellDescriptor takes a title, a subtitle lambda, a click action, a value, an
     * icon and an icon action. Subtitles are lambdas so that each rebind shows the current tempMsg
     * value rather than the value at build time.
     */
    private fun buildCells() {
        val screenWidth = act?.resources?.displayMetrics?.widthPixels ?: 1200
        // The QR side is 70% of the screen width, for example 1080 px gives 756 px. With no
        // activity the 1200 px fallback gives 840 px.
        val qrSize = (screenWidth * 0.7).toInt()

        val cells = mutableListOf<GenericSettingsAdapter.CellDescriptor>()

        val isDual = act?.isDualWlan() ?: false

        cells.add(
            GenericSettingsAdapter.TwoLineCellDescriptor(
                getString(if(isDual) R.string.settings_wlan_2g_group_title else R.string.settings_wlan_common_group_title),
                {tempMsg.get(NovaQs.AP_SSID, "", act?.qsmsg)},
                {
                    // The child gets a copy of the pending edits so it starts from what the user
                    // already changed. Its onClose merges its own edits back into this fragment's
                    // tempMsg.
                    val fragment = WlanIfaceSettingsFragment()
                    fragment.freq = WlanIfaceSettingsFragment.WlanFreq.WIFI2
                    fragment.tempMsg.merge(tempMsg)
                    fragment.onClose = { msg ->
                        tempMsg.merge(msg)
                    }

                    activity?.supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.fragment_container, fragment)
                        ?.addToBackStack("wlan-iface")
                        ?.commit()
                },
                0,
                R.drawable.ic_qrcode,
                {
                    // Both band rows share the same AP_KEY, so the 2.4 GHz and 5 GHz QR codes
                    // differ only in SSID.
                    act?.let { act ->
                        showWlanQr(
                            act,
                            tempMsg.get(NovaQs.AP_SSID, "", act.qsmsg),
                            tempMsg.get(NovaQs.AP_KEY, "", act.qsmsg),
                            qrSize
                        )
                    }

                }
            )
        )

        // On single-band devices this row is absent, and the first row's title becomes the common
        // group title instead of the 2.4 GHz one.
        if(isDual) {
            //Show 5G group
            cells.add(
                GenericSettingsAdapter.TwoLineCellDescriptor(
                    getString(R.string.settings_wlan_5g_group_title),
                    {tempMsg.get(NovaQs.AP_SSID5, "", act?.qsmsg)},
                    {
                        val fragment = WlanIfaceSettingsFragment()
                        fragment.freq = WlanIfaceSettingsFragment.WlanFreq.WIFI5
                        fragment.tempMsg.merge(tempMsg)
                        fragment.onClose = { msg ->
                            tempMsg.merge(msg)
                        }

                        activity?.supportFragmentManager?.beginTransaction()
                            ?.replace(R.id.fragment_container, fragment)
                            ?.addToBackStack("wlan-iface")
                            ?.commit()
                    },
                    0,
                    R.drawable.ic_qrcode,
                    {
                        act?.let { act ->
                            showWlanQr(
                                act,
                                tempMsg.get(NovaQs.AP_SSID5, "", act.qsmsg),
                                tempMsg.get(NovaQs.AP_KEY, "", act.qsmsg),
                                qrSize
                            )
                        }

                    }
                )
            )
        }


        if(act?.qsHasGuest() == true) {
            // Read once while the cells are built. The guest subtitle and whether a QR icon is
            // shown follow this value, not later edits, until the cells are rebuilt.
            val guestOn = tempMsg.get(NovaQs.GUEST_NETWORK, false, act?.qsmsg)

            cells.add(
                GenericSettingsAdapter.TwoLineCellDescriptor(
                    getString(R.string.settings_wlan_guest_title),
                    {
                        if(guestOn)
                            tempMsg.get(NovaQs.GUEST_SSID, "", act?.qsmsg)
                        else
                            getString(R.string.settings_wlan_guest_disabled)
                    },
                    {
                        val fragment = WlanGuestSettingsFragment()
                        fragment.tempMsg.merge(tempMsg)
                        fragment.onClose = { msg ->
                            tempMsg.merge(msg)
                        }

                        activity?.supportFragmentManager?.beginTransaction()
                            ?.replace(R.id.fragment_container, fragment)
                            ?.addToBackStack("wlan-guest")
                            ?.commit()
                    },
                    0,
                    if(guestOn) R.drawable.ic_qrcode else 0,
                    {
                        act?.let { act ->
                            val isOn = tempMsg.get(NovaQs.GUEST_NETWORK, false, act.qsmsg)
                            // GUEST_SECURITY false means an open network. The key then goes in
                            // empty, so showWlanQr writes no encryption type and hides the
                            // password line.
                            val isOpen = !tempMsg.get(NovaQs.GUEST_SECURITY, false, act.qsmsg)
                            val ssid = tempMsg.get(NovaQs.GUEST_SSID, "", act.qsmsg)
                            val password = tempMsg.get(NovaQs.GUEST_KEY, "", act.qsmsg)

                            showWlanQr(
                                act,
                                ssid,
                                if (isOpen) "" else password,
                                qrSize
                            )
                        }

                    }
                )
            )

        }

        cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())



        var s = getString(R.string.settings_wlan_security_subtitle)

        cells.add(
            GenericSettingsAdapter.Subtitle2CellDescriptor(
                s
            )
        )

        cells.add(
            GenericSettingsAdapter.TwoLineCellDescriptor(
                getString(R.string.settings_wlan_password_title),
                {
                    // The actual key is never shown in the list. An empty key reads "Not set", and
                    // any other key shows as eight bullets regardless of its length.
                    if(tempMsg.get(NovaQs.AP_KEY, "", act?.qsmsg) == "") "Not set"
                    else "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"
                },
                {
                    val s = tempMsg.get(NovaQs.AP_KEY, "", act?.qsmsg)

                    // The validator rejects lengths 1 to 7. For example "abc" (3) returns
                    // "Password too short", while an empty string (length 0) and any key of 8 or
                    // more pass with null.
                    openSimpleEditTextDialog(
                        R.string.settings_wlan_password_title,
                        s,
                        { v -> if (v.length in 1..7) "Password too short" else null },
                        { v ->
                            tempMsg.addField(NovaQs.AP_KEY, v)
                            act?.runOnUiThread { adapter.notifyDataSetChanged() }
                        },
                        true
                    )
                }
            )
        )

        cells.add(GenericSettingsAdapter.ButtonCellDescriptor(
            "WPS Accept",
            {
                // The WPS push command is sent to the quick-set path straight away, outside the
                // save flow, and its reply is ignored.
                act?.let { act ->
                    val msg = Message(true, NovaQs.CMD_WPS_PUSH, act.getQsPath())
                    act.connection?.sendMessage(msg) {}
                }
            }
        ))

        cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())


        cells.add(
            GenericSettingsAdapter.TwoLineCellDescriptor(
                getString(R.string.settings_wlan_country),
                {
                    // The default of -1 is used when neither tempMsg nor qsmsg holds a country. A
                    // code missing from the countries map falls back to a WlanCountry built from
                    // an empty Message.
                    val v = tempMsg.get(NovaQs.AP_COUNTRY, -1, act?.qsmsg)
                    act?.countries?.let { it.get(v) ?: WlanCountry(Message()) }?.name?.let {
                        it.capitalize()
                    } ?: ""
                },
                {
                    val fragment = EnumFragment()
                    // The selected value is written into tempMsg, and a rebind then shows the
                    // matching country name in the subtitle.
                    fragment.onSelect = { v, name ->
                        tempMsg.addField(NovaQs.AP_COUNTRY, v)

                        val cid = tempMsg.get(NovaQs.AP_COUNTRY, -1, act?.qsmsg)

                        act?.runOnUiThread { adapter.notifyDataSetChanged() }
                    }

                    activity?.supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.fragment_container, fragment)
                        ?.addToBackStack("wlan-countries")
                        ?.commit()
                }
            )
        )

        cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())

        s = getString(R.string.settings_wlan_disconnect_warning)+"\n\n"+ getString(R.string.settings_wlan_disconnect_warning_2)

        cells.add(
            GenericSettingsAdapter.HelpCellDescriptor(
                s
            )
        )


        adapter.setCells(cells)
    }

    override fun close() {
        // With no pending fields there is nothing to save, so the screen closes without asking.
        if(tempMsg.fields.isEmpty()) {
            super.close()
            return
        }

        act?.let { act ->
            var change = false
            // The loop stops at the first field whose data differs from qsmsg. A key absent from
            // qsmsg compares as null, so it counts as a change unless its data is null too.
            for((key, value) in tempMsg.fields) {
                val origVal = act.qsmsg.fields[key]

                if(origVal?.data != value.data) {
                    change = true
                    break
                }
            }

            // Edits that were all set back to the router's values close without a dialog. With no
            // activity attached, the check is skipped and the dialog is shown.
            if(!change) {
                super.close()
                return
            }
        }


        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.settings_wlan_save_confirm)
            .setMessage(R.string.settings_wlan_disconnect_warning)
            .setPositiveButton(R.string.yes) { _, _ ->
                act?.let { act ->
                    val msg = Message(true, Nova.CMD_SET, act.getQsPath())
                    // qsmsg is merged first and tempMsg second, so the set command carries the
                    // full quick-set state together with the pending edits.
                    msg.merge(act.qsmsg, false)
                    msg.merge(tempMsg, false)

                    val timer = Timer()
                    // If no reply arrives within 3000 ms, the activity drops the router connection
                    // with the timeout message. A change to wireless settings can cut the link the
                    // reply would travel on.
                    val timeoutTask = object : TimerTask() {
                        override fun run() {
                            this@WirelessSettingsFragment.act?.let { act ->
                                val txt = getString(R.string.connection_timeod_out)
                                act.disconnectRb(txt)
                            }
                        }
                    }
                    // Scheduled before the send, as a fast reply cancels the timer and a cancelled
                    // timer takes no task.
                    timer.schedule(timeoutTask, 3000)

                    act.connection?.sendMessage(msg) { rsp ->
                        timer.cancel()

                        // On an error, tempMsg is kept and the screen stays open, so the user can
                        // retry or discard.
                        if (rsp.hasErrors()) {
                            this@WirelessSettingsFragment.act?.runOnUiThread {
                                Toast.makeText(
                                    act,
                                    rsp.error,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // Only a successful reply commits the edits into qsmsg and clears
                            // tempMsg before closing.
                            act.qsmsg.merge(tempMsg)
                            tempMsg.clear()
                            super.close()
                        }
                    }
                }
            }
            .setNegativeButton(R.string.no) { _, _ -> super.close() }
            .create()

        // Shown through runOnUiThread so that close can be called from threads other than the main
        // one.
        act?.runOnUiThread { dialog.show() }
    }



    companion object {
        /**
         * The QR payload follows the common Wi-Fi QR format. For example, SSID "Home" with key
         * "secret12" encodes as "WIFI:S:Home;T:WPA;P:secret12;;", and an empty key leaves T empty.
         * The bitmap is xy by xy pixels.
         */
        fun showWlanQr(context: Context, ssid : String, key: String, xy: Int) {
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_share_wifi, null)
            val titleText = dialogView.findViewById<TextView>(R.id.titleText)
            val subtitleText = dialogView.findViewById<TextView>(R.id.subtitleText)
            val passwordText = dialogView.findViewById<TextView>(R.id.passwordText)
            val qrImage = dialogView.findViewById<ImageView>(R.id.qrImage)

            val encryption = if (key.isEmpty()) "" else "WPA"

            val bitmap: Bitmap = BarcodeEncoder().encodeBitmap(
                "WIFI:S:$ssid;T:$encryption;P:$key;;",
                BarcodeFormat.QR_CODE,
                xy, xy
            )

            qrImage.setImageBitmap(bitmap)

            subtitleText.text = context.getString(R.string.settings_wlan_qr_dialog_subtitle, ssid)

            // The password line appears only when a key exists, matching the encryption choice
            // made above.
            if(key.isEmpty()) {
                passwordText.visibility = View.GONE
            } else {
                passwordText.text = context.getString(R.string.settings_wlan_qr_dialog_password, key)
                passwordText.visibility = View.VISIBLE
            }

            AlertDialog.Builder(context, R.style.CustomRoundedAlertDialog)
                .setView(dialogView)
                .setPositiveButton(R.string.close, null)
                .show()
        }
    }
}
