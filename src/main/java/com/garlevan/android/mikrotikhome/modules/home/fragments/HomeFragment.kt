/*
 * Drives a router home dashboard that shows the router's title and image, internet or LTE signal
 * status, traffic rates, device count, CPU load, uptime and a quick-setup prompt. onCreateView
 * inflates the layout, keeps references to its views, wires the click and scroll listeners and
 * starts one background update check. The public update methods read data from the host activity
 * through act, then post their view changes with runOnUiThread, so they may be called from worker
 * threads. They rely on the view fields that onCreateView fills in, so they only have an effect
 * after it has run.
 */
package com.garlevan.android.mikrotikhome.modules.home.fragments

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.RouterActivity
import com.garlevan.android.mikrotikhome.api.connection.RosVersion
import com.garlevan.android.mikrotikhome.api.helpers.RbName
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaPacman
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem.syst
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.Iface
import com.garlevan.android.mikrotikhome.modules.common.models.Routerboard
import com.garlevan.android.mikrotikhome.modules.home.models.HomeViewModel
import com.garlevan.android.mikrotikhome.utils.MtUtils
import com.garlevan.android.mikrotikhome.views.collapse

class HomeFragment : MtFragment() {

    private var contentsScrollView: ScrollView? = null
    private var headerLayout: LinearLayout? = null
    private var exitImage: ImageView? = null
    /**
     * Filled in by the second reply in checkForUpdates; both stay empty until that reply arrives.
     */
    var verCurrent: String = ""
    var verLatest: String = ""
    private lateinit var homeViewModel: HomeViewModel
    private var qsCell: LinearLayout? = null
    /**
     * This and uploadRate are lateinit, so updateRates throws if its posted block runs before
     * onCreateView has assigned them.
     */
    private lateinit var downloadRate: TextView
    private lateinit var uploadRate: TextView
    private var titleText: TextView? = null
    private var statusText: TextView? = null
    private var errorText: TextView? = null
    private var deviceCountText: TextView? = null
    private var cpuLoadText: TextView? = null
    private var uptimeText: TextView? = null
    private var internetImage: ImageView? = null
    private var routerImage: ImageView? = null
    private var internetStatusTitle: TextView? = null
    private var internetStatusText: TextView? = null
    private var internetStatusIcon: ImageView? = null
    private var qsCloseButton: ImageView? = null
    private var qsStartButton: Button? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_home_alt, container, false)
        exitImage = root.findViewById(R.id.exitImage)
        qsCell = root.findViewById(R.id.qsCell)
        downloadRate = root.findViewById(R.id.downloadRate)
        uploadRate = root.findViewById(R.id.uploadRate)
        titleText = root.findViewById(R.id.titleText)
        statusText = root.findViewById(R.id.statusText)
        errorText = root.findViewById(R.id.errorText)
        internetStatusText = root.findViewById(R.id.internetStatusText)
        deviceCountText = root.findViewById(R.id.deviceCountText)
        internetImage = root.findViewById(R.id.internetImage)
        qsCloseButton = root.findViewById(R.id.qsCloseButton)

        routerImage = root.findViewById(R.id.routerImage)
        internetStatusTitle = root.findViewById(R.id.internetStatusTitle)
        internetStatusIcon = root.findViewById(R.id.internetStatusIcon)

        cpuLoadText = root.findViewById(R.id.cpuLoadText)
        uptimeText = root.findViewById(R.id.uptimeText)
        qsStartButton = root.findViewById(R.id.qsStartButton)
        titleText?.text = getRouterTitle()
        contentsScrollView = root.findViewById(R.id.contentsScrollView)
        headerLayout = root.findViewById(R.id.headerLayout)

        // The quick-setup cell is hidden unless the activity reports a new config; if act is null
        // the cell keeps its layout visibility.
        val ra = act
        if (ra != null) {
            if (!ra.isNewConfig()) {
                qsCell?.visibility = View.GONE
            }
        }

        qsCloseButton?.setOnClickListener {
            qsCell?.let { cell ->
                cell.collapse()
            }
        }

        updateRouterImage()
        updateInternetStatus()

        // View.setOnScrollChangeListener needs API 23; older devices use the global scroll
        // listener instead and read scrollY from the view itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentsScrollView?.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                adjustHeaderScroll(scrollY)
            }
        } else {
            contentsScrollView?.viewTreeObserver?.addOnScrollChangedListener {
                contentsScrollView?.let { adjustHeaderScroll(it.scrollY) }
            }
        }

        qsStartButton?.setOnClickListener {
            act?.openQuickSetup()
        }

        exitImage?.setOnClickListener {
            act?.promptDisconnect()
        }

        // Runs checkForUpdates off the main thread after a 500 ms pause, so the request goes out
        // only after the view has been returned.
        Thread {
            Thread.sleep(500)
            checkForUpdates()
        }.start()
        return root
    }

    /**
     * INVISIBLE rather than GONE keeps the image's space in the layout when the activity has no
     * router image.
     */
    fun updateRouterImage() {
        val img = act?.getRouterImage()
        if (img != null) {
            routerImage?.visibility = View.VISIBLE
            routerImage?.setImageDrawable(img)
        } else {
            routerImage?.visibility = View.INVISIBLE
        }
    }

    /**
     * Moves the header at half the scroll speed and fades it out. For example, scrollY 200 gives
     * topMargin -100 and alpha 1 - 0.3 = 0.7, and alpha reaches 0 at about 667 px.
     */
    private fun adjustHeaderScroll(scrollY: Int) {
        // Nudge the scroll view once it has been laid out
        if (contentsScrollView?.height == 0) {
            contentsScrollView?.post {
                contentsScrollView?.scrollBy(0, -1)
            }
        }

        // Fresh RelativeLayout params replace the header's params on each call, so only topMargin
        // carries the offset and any other margins are dropped.
        var layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // Parallax: header moves at half the scroll speed and fades out
        val offset = -(scrollY * .5f).toInt()
        layoutParams.topMargin = offset
        headerLayout?.layoutParams = layoutParams

        headerLayout?.alpha = (1.0 - scrollY * 0.0015).toFloat()
    }

    /**
     * The connection's board name, mapped through Routerboard.findDescByName, wins. Otherwise the
     * system-info display name is used, falling back to "MikroTik" when act or the sys info is
     * missing.
     */
    private fun getRouterTitle(): CharSequence {
        val ra = act
        if (ra != null) {
            val cn = ra.connection
            if (cn != null) {
                val boardName = cn.boardname
                if (boardName != null) {
                    return Routerboard.findDescByName(boardName).displayname
                }
            }
        }

        val sysInfo = act?.getSysInfo()
        val rbName = sysInfo?.get(syst.DISPLAY_NAME, "MikroTik")

        return RbName.getDisplayName(rbName ?: "MikroTik")
    }

    /**
     * Resets the header to the unscrolled position and refreshes the count and rates from the
     * poller's last message before the base class resumes.
     */
    override fun onResume() {
        adjustHeaderScroll(0)
        setDeviceCount()
        updateRates(act?.getInetPoller()?.getLastMessage())
        super.onResume()
    }

    fun updateInternetStatus() {
        // Returns early when the fragment is detached, because the resource lookups below need a
        // context.
        if (context == null) return

        act?.let { ra ->
            if (act?.qsHasLte() == true) {
                val info = act?.getSysInfo() ?: Message()
                // A version such as "6.45.1 (stable)" is split on spaces so that only "6.45.1" is
                // parsed by RosVersion.
                val osVersion = info.get(syst.OS_VERSION, "6.0")
                val ver = osVersion.split(" ")
                val rsrqInTenths = RosVersion(ver[0]).compare(RosVersion("6.43.8"), true)

                // RSRQ scale depends on the RouterOS version
                val verDivider: Float = if (rsrqInTenths) {
                    10.0f
                } else {
                    1.0f
                }

                // RSRP, RSRQ and RSSI use 0 to mean absent, while ECIO and RSCP use Int.MIN_VALUE
                // for that.
                val lteRsrq: Int = act?.qsmsg?.get(NovaQs.LTE_RSRQ, 0) ?: 0
                val lteRsrp: Int = act?.qsmsg?.get(NovaQs.LTE_RSRP, 0) ?: 0
                val lteRssi: Int = act?.qsmsg?.get(NovaQs.LTE_RSSI, 0) ?: 0
                val lteEcio: Int = act?.qsmsg?.get(NovaQs.LTE_ECIO, Int.MIN_VALUE) ?: Int.MIN_VALUE
                val lteRscp: Int = act?.qsmsg?.get(NovaQs.LTE_RSCP, Int.MIN_VALUE) ?: Int.MIN_VALUE
                val lteAccessTech: String? =
                    act?.qsmsg?.get(NovaQs.LTE_ACCESS_TECH, "")

                val rsrq: Float = lteRsrq / verDivider

                // Average of 1..4 scores over the available signal metrics
                var signalQuality = 0f
                var sqFactors = 0f
                // The RSRP/RSRQ pair is scored only when both are non-zero. For example, RSRP -85
                // scores 3 and RSRQ -12.5 scores 3, giving an average of 3, which maps to good.
                if (lteRsrp != 0 && lteRsrq != 0) {
                    signalQuality += if (lteRsrp >= -80) 4f else (if (lteRsrp >= -90) 3f else if (lteRsrp >= -100) 2f else 1f)
                    sqFactors += 1f

                    signalQuality += if (rsrq >= -10) 4f else (if (rsrq >= -15) 3f else if (rsrq >= -20) 2f else 1f)
                    sqFactors += 1f

                    signalQuality /= sqFactors
                } else {
                    // The fallback averages whichever of RSSI, ECIO and RSCP are present. If none
                    // is present, signalQuality stays 0 and is rated poor, unless the unknown
                    // check below applies.
                    if (lteRssi != 0) {
                        signalQuality += if (lteRssi >= -70) 4f else (if (lteRssi >= -85) 3f else if (lteRssi >= -100) 2f else 1f)
                        sqFactors += 1f
                    }

                    if (lteEcio != Int.MIN_VALUE) {
                        signalQuality += if (lteEcio >= -6) 4f else (if (lteEcio >= -10) 3f else if (lteEcio >= -15) 2f else 1f)
                        sqFactors += 1f
                    }

                    if (lteRscp != Int.MIN_VALUE) {
                        signalQuality += if (lteRscp >= -60) 4f else (if (lteRscp >= -75) 3f else if (lteRscp >= -85) 2f else 1f)
                        sqFactors += 1f
                    }

                    if (sqFactors > 0) {
                        signalQuality /= sqFactors
                    }
                }

                val inetIface = act?.getInetIface()
                val disabled = inetIface?.get(Nova.STD_DISABLED, false)
                // The interface's about lines are joined with newlines; a disabled interface shows
                // the disabled string instead.
                val infoText = inetIface?.get(Nova.STD_ABOUT, arrayOf(""))?.joinToString("\n") ?: ""

                val displayInfo = if (disabled == true) {
                    getString(R.string.disabled)
                } else {
                    infoText
                }

                // Any non-empty info text forces the unknown status, as do zero RSRP, RSRQ and
                // RSSI together. Otherwise the average is bucketed: above 3.5 is excellent, above
                // 2.5 is good, above 1.5 is fair, and the rest is poor.
                val (statusMsg, statusColor) = if ((lteRsrp == 0 && rsrq == 0f && lteRssi == 0) || displayInfo.isNotEmpty()) {
                    Pair(R.string.internet_status_unknown, R.color.internet_status_unknown)
                } else if (signalQuality > 3.5) {
                    Pair(R.string.settings_lte_signal_excellent, R.color.internet_status_available)
                } else if (signalQuality > 2.5) {
                    Pair(R.string.settings_lte_signal_good, R.color.internet_status_available)
                } else if (signalQuality > 1.5) {
                    Pair(R.string.settings_lte_signal_fair, R.color.internet_status_limited)
                } else {
                    Pair(R.string.settings_lte_signal_poor, R.color.internet_status_unavailable)
                }

                ra.runOnUiThread {
                    // The context is checked again because the fragment may detach between posting
                    // this block and running it.
                    if (context == null) return@runOnUiThread
                    errorText?.text = displayInfo
                    internetStatusTitle?.text = getString(R.string.home_lte_signal_title, lteAccessTech)
                    internetStatusIcon?.setImageResource(R.drawable.ic_signal_bars_thin_48dp)
                    internetStatusText?.setText(statusMsg)
                    internetImage?.setColorFilter(ContextCompat.getColor(ra, statusColor), PorterDuff.Mode.SRC_IN)
                }
            } else {
                val statusMsg: Int
                val statusColor: Int
                // The when covers all four InternetStatus values, which is what lets statusMsg and
                // statusColor be assigned as vals in every branch.
                when (ra.internetStatus) {
                    RouterActivity.InternetStatus.UNKNOWN -> {
                        statusMsg = R.string.internet_status_unknown
                        statusColor = R.color.internet_status_unknown
                    }
                    RouterActivity.InternetStatus.AVAILABLE -> {
                        statusMsg = R.string.internet_status_available
                        statusColor = R.color.internet_status_available
                    }
                    RouterActivity.InternetStatus.LIMITED -> {
                        statusMsg = R.string.internet_status_limited
                        statusColor = R.color.internet_status_limited
                    }
                    RouterActivity.InternetStatus.UNAVAILABLE -> {
                        statusMsg = R.string.internet_status_unavailable
                        statusColor = R.color.internet_status_unavailable
                    }
                }
                ra.runOnUiThread {
                    internetStatusText?.setText(statusMsg)
                    internetImage?.setColorFilter(ContextCompat.getColor(ra, statusColor), PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }

    /**
     * A null message leaves the current rates shown. Rates are formatted on the UI thread from the
     * Iface built around the message.
     */
    fun updateRates(msg: Message?) {
        msg?.let { message ->
            val inet = Iface(message)
            activity?.runOnUiThread {
                val uploadText = MtUtils.humanReadableByteRate(inet.txRate, true)
                val downloadText = MtUtils.humanReadableByteRate(inet.rxRate, true)
                uploadRate.text = uploadText
                downloadRate.text = downloadText
            }
        }
    }

    private fun checkForUpdates() {
        // Sends a check command to the upgrade path first, and only in its reply requests the
        // stored versions, so the versions read come after the check.
        val cmd = Message(true, NovaPacman.CMD_CHECK, intArrayOf(24, syst.ID_UPGRADE))
        act?.connection?.sendMessage(cmd) {
            // Once the check has run, fetch the installed and latest versions
            val msg = Message(true, Nova.CMD_GET, intArrayOf(24, syst.ID_UPGRADE))
            act?.connection?.sendMessage(msg) { message ->
                verCurrent = message.get(NovaPacman.CUR_VERSION, "")
                verLatest = message.get(NovaPacman.LATEST_VERSION, "")
                // Any difference between the two strings, including only one of them being empty,
                // marks the activity as having updates; two empty strings do not.
                if (verCurrent != verLatest) {
                    act?.hasUpdates = true
                    setUpdateCardText()
                }
            }
        }
    }

    internal fun setUpdateCardText() {}

    /**
     * Refreshes the title as well, since the board name may only be known after connecting.
     * getQuantityString picks the plural form for the count and defaults it to 0 when act is null.
     */
    fun setDeviceCount() {
        titleText?.text = getRouterTitle()
        val count = act?.connectedDeviceCount ?: 0
        if (deviceCountText != null) {
            val countText = act?.resources?.getQuantityString(
                R.plurals.home_devices_count,
                count,
                count
            )
            deviceCountText?.text = countText
        }
    }

    /**
     * Values are read on the calling thread and the views are changed on the UI thread. The router
     * image is retried when the activity reports it as not yet loaded.
     */
    fun updateSysInfo() {
        val info = act?.getSysInfo() ?: Message()
        val cpuLoad = info.get(syst.CPU_LOAD, 0)
        val memTotal = info.get(syst.MEM_TOTAL, 0)
        val memFree = info.get(syst.MEM_FREE, 0)
        val memUsed = memTotal - memFree

        // Memory values are multiplied by 1024, so they are treated as KiB; for example 262144
        // becomes 268435456 bytes.
        val memUsedText = MtUtils.humanReadableByteCount(memUsed.toLong() * 1024, false)
        val memTotalText = MtUtils.humanReadableByteCount(memTotal.toLong() * 1024, false)
        val uptimeInSeconds = info.get(syst.UPTIME, 0)
        val uptimeText = MtUtils.timeToString(uptimeInSeconds)
        val osVersion = info.get(syst.OS_VERSION, "")

        act?.runOnUiThread {
            cpuLoadText?.text = "${cpuLoad}%"
            this.uptimeText?.text = uptimeText
            statusText?.text = "RouterOS $osVersion"
            if (act?.rbImageLoaded() == false) {
                updateRouterImage()
            }
        }
    }

    /**
     * Undoes the hiding done in onCreateView; nothing happens if the fragment is detached.
     */
    fun showQsCell() {
        if (context != null) {
            act?.runOnUiThread {
                qsCell?.visibility = View.VISIBLE
            }
        }
    }
}
