/*
 * A five-step setup wizard (region, LTE, wireless, router password, summary) gathers settings and
 * sends them to the router in one set command. Pending edits go into tempMsg, and act.qsmsg holds
 * the values already on the device. Every page switch clears the fields container and rebuilds it
 * for the new activepage, and the LTE and password pages skip themselves by calling nextPage or
 * prevPage again. Save merges qsmsg and then tempMsg into one message and sends it. It then shows
 * a final page whose button either closes the wizard or disconnects, depending on whether wireless
 * settings changed.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.data.IsoCodes
import com.garlevan.android.mikrotikhome.views.collapse
import com.garlevan.android.mikrotikhome.views.expand
import com.garlevan.android.mikrotikhome.views.holders.QsEnumViewHolder
import com.garlevan.android.mikrotikhome.views.holders.QsInfoTitleViewHolder
import com.garlevan.android.mikrotikhome.views.holders.QsInfoValueViewHolder
import com.garlevan.android.mikrotikhome.views.holders.QsSeparatorViewHolder
import com.garlevan.android.mikrotikhome.views.holders.QsStringViewHolder
import com.garlevan.android.mikrotikhome.views.holders.QsSwitchViewHolder
import com.garlevan.android.mikrotikhome.views.holders.QsViewHolder

/**
 * Wizard fragment; activepage runs from 0 to 4, and the Next button on page 4 triggers save
 * instead of advancing.
 */
class MtQsFragment : MtFragment() {

    private var exitImage: ImageView? = null
    private var titleText: TextView? = null
    private var subtitleText: TextView? = null
    private var fieldsContainer: LinearLayout? = null

    /**
     * The validators on pages 2 and 3 enable and disable this button, and prevPage always
     * re-enables it.
     */
    var nextButton: Button? = null
    private var prevButton: Button? = null

    private var pagePill0: View? = null
    private var pagePill1: View? = null
    private var pagePill2: View? = null
    private var pagePill3: View? = null
    private var pagePill4: View? = null
    /**
     * Holders registered through addViewHolder or addSeparator; updateValues walks all of them.
     */
    private val viewHolders: MutableList<QsViewHolder> = mutableListOf()

    /**
     * Current page index, kept within 0..4 by nextPage and prevPage; it drives both the page
     * builders and the pill tints.
     */
    private var activepage = 0

    /**
     * Set only by the asynchronous country-load callback after it applies the SIM-detected
     * country, so later visits to page 0 keep the user's own choice.
     */
    private var nodetect = false

    /**
     * True means one SSID for both bands; save then copies AP_SSID into AP_SSID5, and page 4 hides
     * the 5 GHz row.
     */
    var singleSsid = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_qs_region, container, false)

        fieldsContainer = view.findViewById(R.id.fieldsContainer)

        titleText = view.findViewById(R.id.titleText)
        subtitleText = view.findViewById(R.id.subtitleText)
        exitImage = view.findViewById(R.id.exitImage)

        nextButton = view.findViewById(R.id.nextButton)
        prevButton = view.findViewById(R.id.prevButton)

        pagePill0 = view.findViewById(R.id.pagePill0)
        pagePill1 = view.findViewById(R.id.pagePill1)
        pagePill2 = view.findViewById(R.id.pagePill2)
        pagePill3 = view.findViewById(R.id.pagePill3)
        pagePill4 = view.findViewById(R.id.pagePill4)

        // The LTE pill matches page1, which skips itself when there is no LTE.
        if (hasLte())
            pagePill1?.visibility = View.VISIBLE
        else
            pagePill1?.visibility = View.GONE

        // The password pill is hidden when a router password already exists, because page3 then
        // skips itself.
        if (hasPassword())
            pagePill3?.visibility = View.GONE
        else
            pagePill3?.visibility = View.VISIBLE

        nextButton?.setOnClickListener { nextPage() }
        prevButton?.setOnClickListener { prevPage() }

        exitImage?.setOnClickListener { close() }


        page0()

        act?.hideConnectingLayout()

        // The fallback defaults differ ("2" and "5"), so two missing SSIDs never compare equal and
        // don't by themselves force single-SSID mode.
        val g2ssid = tempMsg.get(NovaQs.AP_SSID, "2", act?.qsmsg)
        val g5ssid = tempMsg.get(NovaQs.AP_SSID5, "5", act?.qsmsg)

        // A new configuration always starts in single-SSID mode; otherwise the mode is single only
        // when both bands already share one SSID.
        singleSsid = act?.isNewConfig() == true || (g2ssid == g5ssid)

        return view
    }

    /**
     * On success the pending fields are folded into act.qsmsg and tempMsg is emptied, so later
     * reads fall back to the saved values; updateValues(true) then refreshes every holder with
     * those as the new baseline. Errors are shown as a toast, and both branches post their UI work
     * through runOnUiThread.
     */
    private fun doSave(msg: Message) {
        act?.connection?.sendMessage(msg) {
            if (!it.hasErrors()) {
                act?.qsmsg?.merge(tempMsg)
                tempMsg.clear()
                act?.runOnUiThread { updateValues(true) }
            } else {
                act?.runOnUiThread { Toast.makeText(act, it.error, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Returns true when msg carries any wireless or guest-network field whose value differs from
     * act.qsmsg, meaning the phone may lose its link once the change is applied. For example, a
     * changed AP_KEY gives true, while a changed AP_COUNTRY alone gives false. With no qsmsg it
     * always returns false.
     */
    private fun mightDisconnect(msg: Message): Boolean {
        if (act?.qsmsg == null)
            return false

        if (msg.has(NovaQs.AP_KEY) && !msg.equals(NovaQs.AP_KEY, act?.qsmsg!!))
            return true
        if (msg.has(NovaQs.AP_SSID) && !msg.equals(NovaQs.AP_SSID, act?.qsmsg!!))
            return true
        if (msg.has(NovaQs.AP_BAND) && !msg.equals(NovaQs.AP_BAND, act?.qsmsg!!))
            return true
        if (msg.has(NovaQs.AP_CHANNELID) && !msg.equals(NovaQs.AP_CHANNELID, act?.qsmsg!!))
            return true
        if (msg.has(NovaQs.AP_SSID5) && !msg.equals(NovaQs.AP_SSID5, act?.qsmsg!!))
            return true
        if (msg.has(NovaQs.AP_BAND5) && !msg.equals(NovaQs.AP_BAND5, act?.qsmsg!!))
            return true
        if (msg.has(NovaQs.AP_CHANNELID5) && !msg.equals(NovaQs.AP_CHANNELID5, act?.qsmsg!!))
            return true

        if (msg.has(NovaQs.GUEST_NETWORK) &&
            !msg.equals(NovaQs.GUEST_NETWORK, act?.qsmsg!!)
        ) return true
        if (msg.has(NovaQs.GUEST_SSID) && !msg.equals(NovaQs.GUEST_SSID, act?.qsmsg!!))
            return true
        if (msg.has(NovaQs.GUEST_SECURITY) &&
            !msg.equals(NovaQs.GUEST_SECURITY, act?.qsmsg!!)
        ) return true
        if (msg.has(NovaQs.GUEST_RXRATE) && !msg.equals(NovaQs.GUEST_RXRATE, act?.qsmsg!!))
            return true

        return false
    }

    /**
     * Every holder is visited, even after one reports true, so no holder is left stale.
     */
    fun updateValues(updateOriginal: Boolean = false) {
        var dirty = false
        for (vh in viewHolders) {
            if (vh.updateValue(updateOriginal)) dirty = true
        }

        if (dirty) {
            return
        }
    }

    /**
     * Insertion order is display order, and the holder is also tracked for updateValues.
     */
    fun addViewHolder(vh: QsViewHolder) {
        viewHolders.add(vh)
        fieldsContainer?.addView(vh.view)
    }

    fun addSeparator(inflater: LayoutInflater): QsSeparatorViewHolder {
        val vh = QsSeparatorViewHolder(inflater, this)
        viewHolders.add(vh)
        fieldsContainer?.addView(vh.view)
        return vh
    }

    fun setTitle(res: Int) {
        titleText?.setText(res)
    }

    /**
     * Pills up to and including the active page are tinted active, and the rest inactive; for
     * example, activepage 2 colours pills 0, 1 and 2 and leaves 3 and 4 inactive. Hidden pills are
     * tinted too.
     */
    private fun updatePagePills() {
        val activeColor = ContextCompat.getColor(requireContext(), R.color.colorRedButton)
        val inactiveColor = ContextCompat.getColor(requireContext(), R.color.text_color_main_title)

        val activeColorstate =
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(activeColor))
        val inactiveColorstate =
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(inactiveColor))

        pagePill0?.backgroundTintList = if (activepage >= 0) activeColorstate else inactiveColorstate
        pagePill1?.backgroundTintList = if (activepage >= 1) activeColorstate else inactiveColorstate
        pagePill2?.backgroundTintList = if (activepage >= 2) activeColorstate else inactiveColorstate
        pagePill3?.backgroundTintList = if (activepage >= 3) activeColorstate else inactiveColorstate
        pagePill4?.backgroundTintList = if (activepage >= 4) activeColorstate else inactiveColorstate
    }

    /**
     * page1 and page3 receive true so that, if they skip themselves, they keep moving forward.
     */
    private fun nextPage() {
        if (activepage < 4) {
            activepage++
            when (activepage) {
                0 -> page0()
                1 -> page1(true)
                2 -> page2()
                3 -> page3(true)
                4 -> page4()
            }
            updatePagePills()
        } else {
            save()
        }
    }

    /**
     * Re-enabling Next clears any lock left by a validator on the page being left. Back on page 0,
     * whose button reads Cancel, closes the wizard.
     */
    private fun prevPage() {
        nextButton?.isEnabled = true
        if (activepage > 0) {
            activepage--
            when (activepage) {
                0 -> page0()
                1 -> page1(false)
                2 -> page2()
                3 -> page3(false)
                4 -> page4()
            }
            updatePagePills()
        } else
            close()
    }

    /**
     * Region page: fills a country picker and preselects the country reported by the SIM when it
     * appears in the list. It then asks the activity to reload the countries and repeats the
     * detection in the callback.
     */
    private fun page0() {
        fieldsContainer?.removeAllViews()

        titleText?.setText(R.string.qs_region_title)
        subtitleText?.setText(R.string.qs_region_subtitle)

        prevButton?.setText(R.string.cancel)
        nextButton?.setText(R.string.start)

        // simCountryIso gives a two-letter code, which is turned into the numeric code used as the
        // list key further on.
        val tm = (activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        val sim = tm.simCountryIso
        var autodet = -1

        val countries = SparseArray<String>()

        //first add locals
        act?.countries?.let {
            // Copies the countries the activity already has into a local list keyed by numeric
            // code, with capitalised names, so the picker has entries before the reload finishes.
            for (i in 0 until it.size()) {
                val code = it.keyAt(i)
                countries.put(code, it[code].name.capitalize())
            }
        }

        val detectedLocation = IsoCodes.getIso2NumericCode(sim)
        // autodet stays -1 when the SIM country is absent from the list; in that case no country
        // is preselected.
        act?.countries?.let {
            for (i in 0 until it.size()) {
                val code = it.keyAt(i)
                if (code == detectedLocation) {
                    autodet = code
                    break
                }
            }
        }

        val countryEnum = QsEnumViewHolder(layoutInflater, this, NovaQs.AP_COUNTRY, countries)
        addViewHolder(countryEnum)
        countryEnum.titleText.setText(R.string.qs_region_country_title)

        // Writing the detected country into tempMsg overrides any pending AP_COUNTRY until the
        // callback sets nodetect.
        if (!nodetect && autodet != -1) {
            tempMsg.addField(NovaQs.AP_COUNTRY, autodet)
            countryEnum.setNote(getString(R.string.qs_page_regional_country_autodetected))
        } else {
            countryEnum.setNote("")
        }
        // An unset value (-1) or a code missing from the list shows an empty selection.
        countryEnum.setSelected(
            countries[tempMsg.get(
                countryEnum.id,
                -1,
                act?.qsmsg
            )]
                ?: ""
        )

        // After the reload, the list is rebuilt, detection runs again, and the picker's values and
        // selection are refreshed on the UI thread.
        act?.loadCountries {
            val detectedLocationSort = IsoCodes.getIso2NumericCode(sim)

            act?.countries?.let {
                for (i in 0 until it.size()) {
                    val code = it.keyAt(i)
                    countries.put(code, it[code].name.capitalize())
                    if (code == detectedLocationSort) {
                        autodet = code
                    }
                }

                countryEnum.updateEnmValues(countries)

                act?.runOnUiThread {
                    if (!nodetect && autodet != -1) {
                        tempMsg.addField(NovaQs.AP_COUNTRY, autodet)
                        countryEnum.setNote(getString(R.string.qs_page_regional_country_autodetected))
                        // From here on, page 0 no longer overwrites the country, so a manual
                        // choice survives Back and Next.
                        nodetect = true
                    } else {
                        countryEnum.setNote("")
                    }

                    countryEnum.setSelected(
                        countries[tempMsg.get(
                            countryEnum.id,
                            -1,
                            act?.qsmsg
                        )]
                            ?: ""
                    )
                }
            }
        }
    }

    /**
     * The caller has already moved activepage, so skipping moves one step further. For example,
     * Next on page 0 sets activepage to 1, page1(true) calls nextPage, and the wizard lands on
     * page 2 with activepage 2.
     */
    private fun page1(dir: Boolean) {
        fieldsContainer?.removeAllViews()
        if (!hasLte()) {
            if (dir) {
                nextPage()
            } else {
                prevPage()
            }
            return
        }

        titleText?.setText(R.string.qs_lte_title)
        subtitleText?.setText(R.string.qs_lte_subtitle)

        prevButton?.setText(R.string.back)
        nextButton?.setText(R.string.next)

        //APN
        val apnvh = QsStringViewHolder(layoutInflater, this, NovaQs.LTE_APN)
        apnvh.titleText.setText(R.string.settings_lte_apn_hint)
        addViewHolder(apnvh)

        val pinvh = QsStringViewHolder(layoutInflater, this, NovaQs.LTE_PIN, null, true)
        pinvh.titleText.setText(R.string.qs_lte_pin)
        addViewHolder(pinvh)
    }

    /**
     * Reports false when the fragment has no activity.
     */
    private fun hasLte(): Boolean {
        return act?.qsHasLte() ?: false
    }

    private fun hasPassword(): Boolean {
        return act?.qsHasPassword() ?: false
    }

    /**
     * Wireless page: one or two SSID fields, a switch between shared and per-band SSIDs on
     * dual-radio devices, and the network key.
     */
    private fun page2() {
        fieldsContainer?.removeAllViews()

        titleText?.setText(R.string.qs_wireless_title)
        subtitleText?.setText(R.string.qs_wireless_subtitle)

        prevButton?.setText(R.string.back)
        nextButton?.setText(R.string.next)

        val dualwlan = act?.isDualWlan() ?: false

        val ssidvh = QsStringViewHolder(layoutInflater, this, NovaQs.AP_SSID, null)
        if (dualwlan)
            ssidvh.titleText.setText(R.string.qs_wlan2_ssid)
        else
            ssidvh.titleText.setText(R.string.qs_wlan_ssid)

        var ssid5vh: QsStringViewHolder? = null
        if (dualwlan) {
            ssid5vh = QsStringViewHolder(layoutInflater, this, NovaQs.AP_SSID5, null)
            ssid5vh.titleText.setText(R.string.qs_wlan5_ssid)
        }

        // In single-SSID mode the 5 GHz field starts hidden and the 2.4 GHz field gets the generic
        // title.
        if (dualwlan) {
            if (singleSsid) {
                ssid5vh?.view?.visibility = View.GONE
                ssidvh.titleText.setText(R.string.qs_wlan_ssid)
            }

            // Checked means separate SSIDs: the 5 GHz field expands and the first field is
            // retitled for 2.4 GHz. Unchecked collapses it again, and the new mode is written to
            // singleSsid for page4 and save.
            val multiwlan =
                QsSwitchViewHolder(layoutInflater, this, null) {
                    if (it) {
                        ssidvh.titleText.setText(R.string.qs_wlan2_ssid)
                        ssid5vh?.view?.expand()
                    } else {
                        ssidvh.titleText.setText(R.string.qs_wlan_ssid)
                        ssid5vh?.view?.collapse()
                    }
                    singleSsid = !it
                }

            multiwlan.setTitle(R.string.qs_wlan_advanced)
            fieldsContainer?.addView(multiwlan.view)


            //retain state
            multiwlan.setChecked(!singleSsid, true)
        }
        // The SSID fields are added after the switch, so they appear below it.
        addViewHolder(ssidvh)

        ssid5vh?.let { addViewHolder(it) }

        val passvh = QsStringViewHolder(layoutInflater, this, NovaQs.AP_KEY, null, true)
        // A blank key is accepted (open network), and so is any key of 8 or more characters; 1 to
        // 7 characters disable Next and return the error text. For example, "abc" fails while ""
        // and "abcdefgh" pass.
        passvh.validate = validate@{
            return@validate if (it.length < 8 && !it.isBlank()) {
                nextButton?.isEnabled = false
                getString(R.string.qs_wlan_error_key_too_short)
            } else {
                nextButton?.isEnabled = true
                null
            }
        }

        passvh.titleText.setText(R.string.qs_wlan_key)
        addViewHolder(passvh)
    }

    /**
     * Router-password page, skipped in the direction of travel when the device already has a
     * password.
     */
    private fun page3(dir: Boolean) {
        fieldsContainer?.removeAllViews()

        if (hasPassword()) {
            if (dir) {
                nextPage()
            } else {
                prevPage()
            }
            return
        }

        titleText?.setText(R.string.qs_secutity_title)
        subtitleText?.setText(R.string.qs_security_subtitle)

        prevButton?.setText(R.string.back)
        nextButton?.setText(R.string.next)

        val passvh = QsStringViewHolder(layoutInflater, this, NovaQs.PASSWORD, null, true)
        passvh.titleText.setText(R.string.qs_security_password)
        addViewHolder(passvh)

        val passvh2 = QsStringViewHolder(layoutInflater, this, NovaQs.CONFIRM_PASSWORD, null, true)
        // The confirmation must equal the first field exactly; a mismatch disables Next and
        // returns the error text.
        passvh2.validate = validate@{
            return@validate if (it != passvh.editText.text.toString()) {
                nextButton?.isEnabled = false
                getString(R.string.qs_security_error_missmatch)
            } else {
                nextButton?.isEnabled = true
                null
            }
        }

        passvh2.titleText.setText(R.string.qs_security_confirm_password)
        addViewHolder(passvh2)

        // Assigned after passvh2 exists because it calls passvh2. Editing the first field re-runs
        // the match check, and returning null means the first field itself never shows an error.
        passvh.validate = {
            passvh2.doValidate(passvh2.editText.text.toString())
            null
        }
    }

    /**
     * Summary page: read-only rows built from tempMsg with act.qsmsg passed alongside, plus the
     * derived HOMEAP_SECURITY flag stored in tempMsg.
     */
    private fun page4() {
        fieldsContainer?.removeAllViews()

        titleText?.setText(R.string.qs_summary_title)
        subtitleText?.setText(R.string.qs_summary_subtitle)

        prevButton?.setText(R.string.back)
        nextButton?.setText(R.string.save)

        //generate summary page
        val pinDisabled = tempMsg.get(NovaQs.LTE_PIN, "", act?.qsmsg)?.isEmpty() == true
        val lteTitle = QsInfoTitleViewHolder(layoutInflater, this)
        lteTitle.setTitle(R.string.qs_lte_title)
        val lteApnVh = QsInfoValueViewHolder(layoutInflater, this)
        val ltePinVh = QsInfoValueViewHolder(layoutInflater, this)
        val lteApn = tempMsg.get(NovaQs.LTE_APN, "", act?.qsmsg)

        lteApnVh.titleText.setText(R.string.settings_lte_apn_hint)
        ltePinVh.titleText.setText(R.string.settings_lte_pin_hint)
        if (lteApn.isNotBlank())
            lteApnVh.setValue(lteApn)
        else
            lteApnVh.setValue(getString(R.string.qs_lte_not_set))

        if (!pinDisabled)
            ltePinVh.setValue(getString(R.string.qs_lte_pin_set))
        else
            ltePinVh.setValue(getString(R.string.qs_lte_pin_not_set))


        val pass = tempMsg.get(NovaQs.AP_KEY, "", act?.qsmsg) ?: ""
        // Any non-empty key counts as secured, matching the page-2 rule that allows blank for an
        // open network.
        val secured = pass.isNotEmpty()

        val wirelessTitle = QsInfoTitleViewHolder(layoutInflater, this)
        wirelessTitle.setTitle(R.string.qs_wireless_title)

        val wirelessSec = QsInfoValueViewHolder(layoutInflater, this)
        wirelessSec.setTitle(R.string.qs_wireless_sec_title)
        if (secured)
            wirelessSec.setValue(getString(R.string.qs_wireless_secured))
        else
            wirelessSec.setValue(getString(R.string.qs_wireless_open))

        val wirelessSsid2G = QsInfoValueViewHolder(layoutInflater, this)
        val wirelessSsid5G = QsInfoValueViewHolder(layoutInflater, this)

        // A per-band label is used only with separate SSIDs on a dual-radio device; otherwise the
        // one SSID is labelled as covering all bands.
        wirelessSsid2G.setTitle(
            if ((act?.isDualWlan() == true) && !singleSsid)
                R.string.qs_wireless_2g
            else
                R.string.qs_wireless_anyg
        )

        wirelessSsid5G.setTitle(R.string.qs_wireless_5g)

        wirelessSsid2G.setValue(tempMsg.get(NovaQs.AP_SSID, "", act?.qsmsg))
        wirelessSsid5G.setValue(tempMsg.get(NovaQs.AP_SSID5, "", act?.qsmsg))

        // Re-added each time the summary is built, so it always follows the current key and is
        // included when save merges tempMsg.
        tempMsg.addField(NovaQs.HOMEAP_SECURITY, secured)

        // Counts as set when the device already has a password or one was entered on page 3.
        val routerPassSet = (act?.qsHasPassword() == true) ||
                (tempMsg.get(NovaQs.PASSWORD, "", act?.qsmsg) ?: "").isNotEmpty()

        val securityTitle = QsInfoTitleViewHolder(layoutInflater, this)
        securityTitle.setTitle(R.string.qs_secutity_title)

        val routerPass = QsInfoValueViewHolder(layoutInflater, this)
        routerPass.setTitle(R.string.qs_secutity_title)
        if (routerPassSet)
            routerPass.setValue(getString(R.string.qs_security_set))
        else
            routerPass.setValue(getString(R.string.qs_security_not_set))

        // The LTE rows appear only on LTE devices, and the 5 GHz row only in per-band mode,
        // matching the pages the user actually saw.
        if (hasLte()) {
            addViewHolder(lteTitle)
            addViewHolder(lteApnVh)
            addViewHolder(ltePinVh)
        }

        addViewHolder(wirelessTitle)
        addViewHolder(wirelessSec)
        addViewHolder(wirelessSsid2G)
        if (act?.isDualWlan() == true && !singleSsid)
            addViewHolder(wirelessSsid5G)
        addViewHolder(securityTitle)
        addViewHolder(routerPass)
    }

    /**
     * Final page: Back is hidden and Next is rebound. If the saved changes may drop the wireless
     * link, Next disconnects; otherwise it closes the wizard.
     */
    private fun pageSaved(disconnect: Boolean) {
        fieldsContainer?.removeAllViews()

        titleText?.setText(R.string.qs_saved_title)
        prevButton?.visibility = View.GONE
        nextButton?.setText(R.string.close)

        if (disconnect) {
            subtitleText?.setText(R.string.qs_saved_subtitle_disconnect)
            nextButton?.setOnClickListener { act?.disconnectRb("") }
        } else {
            subtitleText?.setText("")
            nextButton?.setOnClickListener { close() }
        }
    }

    /**
     * mightDisconnect runs before AP_SSID5 is copied, so the decision rests on what the user
     * edited.
     */
    private fun save() {
        val disconnect = mightDisconnect(tempMsg)

        // In single-SSID mode the 5 GHz radio is given the same SSID as 2.4 GHz.
        if (act?.isDualWlan() == true && singleSsid) {
            val g2ssid = tempMsg.get(NovaQs.AP_SSID, "", act?.qsmsg)
            tempMsg.addField(NovaQs.AP_SSID5, g2ssid)
        }

        act?.let {
            val msg = Message().apply {
                merge(it.qsmsg, false)

                merge(tempMsg, false) //after qsmsg to enable overwrite/updates

                // Addressed to the activity's quick-setup path as a set command that expects a
                // reply.
                addField(Nova.SYS_TO, it.getQsPath())
                setCmd(Nova.CMD_SET)
                addField(Nova.SYS_REPLYEXP, true)
            }

            // A failure is only logged; the saved page below is shown at once without waiting for
            // the reply.
            it.connection?.sendMessage(msg) {
                if (it.hasErrors()) {
                    Log.e("QSFAILED", it.error)
                }
            }
        }
        pageSaved(disconnect)
    }

    /**
     * The navigation bar stays hidden while the wizard is in front and is shown again in
     * onDestroy.
     */
    override fun onResume() {
        act?.hideNavbar()
        super.onResume()
    }

    override fun onDestroy() {
        act?.showNavbar()
        super.onDestroy()
    }
}
