/*
 * Runs one session with a router: it connects with the credentials in the launch intent, then
 * works out the router's quick-set mode, its internet state and its system info, and holds the
 * results for the fragments to read. Network replies arrive through connection callbacks and
 * pollers, and are written into shared state: the quick-set message, the system message, the
 * interface and device arrays, and the mode and capability integers. The bottom navigation swaps
 * single home and devices fragment instances, and the back key moves from pages to home to a
 * disconnect prompt. The five built-in pollers stop in onPause and start again in onResume. Extra
 * pollers are kept by key in two maps, and only the code that registered them starts or stops
 * them.
 */
package com.garlevan.android.mikrotikhome

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.keyIterator
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garlevan.android.mikrotikhome.api.connection.Connection
import com.garlevan.android.mikrotikhome.api.connection.RosVersion
import com.garlevan.android.mikrotikhome.api.helpers.ItemListPoller
import com.garlevan.android.mikrotikhome.api.helpers.ItemPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaDetnet
import com.garlevan.android.mikrotikhome.api.nova.NovaDevice
import com.garlevan.android.mikrotikhome.api.nova.NovaInfo
import com.garlevan.android.mikrotikhome.api.nova.NovaKc
import com.garlevan.android.mikrotikhome.api.nova.NovaQs
import com.garlevan.android.mikrotikhome.api.nova.NovaQs.QsMode.*
import com.garlevan.android.mikrotikhome.api.nova.NovaResolver
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem.syst
import com.garlevan.android.mikrotikhome.api.nova.NovaUserman
import com.garlevan.android.mikrotikhome.api.nova.NovaWave2
import com.garlevan.android.mikrotikhome.api.nova.NovaWireless
import com.garlevan.android.mikrotikhome.extensions.InputStreamVolleyRequest
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import com.garlevan.android.mikrotikhome.modules.common.models.Iface
import com.garlevan.android.mikrotikhome.modules.common.models.Routerboard
import com.garlevan.android.mikrotikhome.modules.common.models.WlanCountry
import com.garlevan.android.mikrotikhome.modules.devices.fragmetns.DevicesFragment
import com.garlevan.android.mikrotikhome.modules.home.fragments.HomeFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.MoreFragment
import com.garlevan.android.mikrotikhome.modules.more.fragments.MtQsFragment
import com.garlevan.android.mikrotikhome.modules.more.models.Kid
import com.garlevan.android.mikrotikhome.views.RippleView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.LinkedList
import org.json.JSONObject

/**
 * The screen's UI, its router connection and the state that every page reads from the router all
 * live in one activity.
 */
class RouterActivity : AppCompatActivity() {

    /**
     * Set in onCreate. Every request in this class goes through it with a null-safe call, so a
     * missing connection turns requests into no-ops.
     */
    internal var connection: Connection? = null
    var connectingLayout: ConstraintLayout? = null
    /**
     * Set only inside the settings reply in detectInternet. Until that reply arrives, a call
     * without force runs the whole detection again.
     */
    private var detnetChecked = false
    internal var detnetDetected = false
    private var detnetEnabled = false
    internal var kcEnabled = false
    internal var hasNewCfg = false

    internal var hasUpdates = false
    internal var updateReady = false
    var connectedDeviceCount = 0

    private var inetPoller: ItemPoller? = null
    internal var ifacePoller: ItemListPoller? = null
    private var sysPoller: ItemPoller? = null
    private var qsPoller: ItemPoller? = null
    internal var devicePoller: ItemListPoller? = null
    internal var hostsPoller: ItemListPoller? = null
    internal var internetStatus = InternetStatus.UNKNOWN

    private val listPollers = hashMapOf<String,ItemListPoller>()
    private val itemPollers = hashMapOf<String,ItemPoller>()

    var detnetLimited = true
    /**
     * The interface used for rate polling, and -1 until detectInternet finds an LTE interface or
     * one whose lname is eth0. startInetPoller does nothing while it is -1.
     */
    var detnetIface = -1
    /**
     * Stays -1 until pollInterfaceList finds an object named WAN. The setter is private, so only
     * that reply changes it.
     */
    var wanIfaceList = -1
        private set

    private var navView: BottomNavigationView? = null

    /**
     * Keyed by id. detectInternet walks this array in key order, so when there are several LTE
     * interfaces the one with the lowest key wins.
     */
    internal val ifaces = SparseArray<Iface>()
    internal val devices = SparseArray<Device>()
    internal val kids = SparseArray<Kid>()
    internal val countries = SparseArray<WlanCountry>()

    internal var wlanChannels2 = intArrayOf()
    internal var wlanChannels2def = intArrayOf()
    internal var wlanChannels5 = intArrayOf()
    internal var wlanChannels5def = intArrayOf()

    internal val brHosts = ArrayList<Message>()
    internal val devicesTraffic = ArrayList<Triple<Int, Long, Long>>()

    /**
     * Created once and reused by showHome, and also the target of the rate, system info and router
     * image updates from the pollers.
     */
    val homeFrag = HomeFragment()
    val devicesFrag = DevicesFragment()

    /**
     * The current quick-set mode as a QsMode ordinal, and -1 until a mode is chosen. getQsPath
     * builds the quick-set poll path from it.
     */
    var qsmode = -1
    /**
     * Bit set: a mode is supported when bit (1 shl ordinal) is on. For example, with the bits for
     * ordinals 1 and 3 set the value is 10.
     */
    var qscaps = 0
    private var imgLoaded = false
    internal var pwProtected = false
    /**
     * Set to the device clock when a time reply arrives. While it is -1, getSysTime and getSysDate
     * request a fresh reading.
     */
    var sysSyncTime = -1L
        private set
    private var sysTime = 0
    private var sysDate = 0

    /**
     * The id of the helper user made by createDummyUser. While it is -1, that method may create
     * one.
     */
    var sysDummyUserId = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_router)

        navView = findViewById(R.id.nav_view)
        // The listener returns true for every item, so the bar always shows the tapped item as
        // selected, including ids outside the three it handles.
        navView?.setOnNavigationItemSelectedListener {
            when(it.itemId){
                R.id.navigation_home -> showHome()
                R.id.navigation_devices -> showDevices()
                R.id.navigation_more -> showMore()
            }
            return@setOnNavigationItemSelectedListener true
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = ContextCompat.getColor(this, R.color.mikrotik_gray_100)
        // The bar stays hidden while the connecting screen is up, and showNavbar makes it visible
        // again.
        navView?.visibility = View.GONE

        val rv = findViewById<RippleView>(R.id.rippleView)
        rv.setMode(1)
        rv.startAnimation()

        //Connect to router and load information

        val user = intent.extras?.getString("user")?: "admin"
        // Any extra missing from the intent is replaced by a fixed default, so the login message
        // is always built with all four values.
        val pass = intent.extras?.getString("pass")?: ""
        val addr = intent.extras?.getString("addr")?: "192.168.88.1"
        val iden = intent.extras?.getString("iden")?: "Vendor"
        // An empty password counts as unprotected.
        pwProtected = pass.isNotEmpty()

        val connectionName = findViewById<TextView>(R.id.connectionName)
        val connectionAddress = findViewById<TextView>(R.id.connectionAddress)
        connectingLayout = findViewById(R.id.connectingLayout)

        connectionName.text = iden
        connectionAddress.text = user + "@" + addr

        val loginMsg = Message()
            .addField(NovaUserman.USER_NAME, user)
            .addField(NovaUserman.USER_PASSWORD, pass)
            .addField(NovaInfo.HOST, addr)
            .addField(NovaInfo.LOAD_JGMS, false)

        val connectionListener = RouterActivityNotifier(this)
        // Assigned before the connection exists, so a timeout reported at any point after creation
        // closes the screen with the timeout text.
        onTimeout = {
            disconnectRb(getString(R.string.connection_timeod_out))
        }

        connection = Connection.create(loginMsg, connectionListener)

        // connect runs on a new thread so that the network login does not block the main thread.
        // Replies therefore reach the callbacks off the main thread.
        Thread{
            connection?.connect(this@RouterActivity)
        }.start()

    }

    /**
     * On a new configuration the suggested mode replaces qsmode at once. Otherwise the modes from
     * the given one upward are scanned for the first supported one, and that mode's quick-set
     * object is requested. No request is sent when none is supported.
     */
    internal fun detectQsMode(mode: Int){
        if(isNewConfig()){
            val suggestedMode = getSuggestedMode()
            Log.d("Connection", "Detected mode: ${qsmode}, Suggested mode: $suggestedMode")
            changeQsMode(suggestedMode)
        }else{
            // Skip to the first mode supported by the router
            var qsm = mode
            // Each mode owns bit (1 shl ordinal) in qscaps, so this moves up to the first mode the
            // router reports, or to QS_MAX when it reports none.
            while(qsm < QS_MAX.ordinal && !checkQs(qsm)) qsm++

            if(qsm < QS_MAX.ordinal){
                // The path pairs a fixed prefix with the candidate mode, the same layout that
                // getQsPath uses for qsmode.
                val msg = Message(true, Nova.CMD_GET, intArrayOf(0x78, qsm))
                connection?.sendMessage(msg, DetectQsModeCallback(mode, this, qsm))
            }
        }
    }

    /**
     * Unsupported or unchanged modes leave everything as it is. A real change throws the quick-set
     * poller away, because its path was fixed from the old qsmode when it was built.
     */
    private fun changeQsMode(newMode: Int){
        if(qsmode != newMode){
            if(qscaps and (1 shl newMode) != 0){
                qsmode = newMode
                stopQsPoller()
                startQsPoller()
            }else{
                Log.d("QSDET", "unable to change mode to : ${newMode}. (Not supported)")
            }
        }
    }

    /**
     * Only routers with a home or LTE access point bit take part in the ranking: LTE modes first,
     * then one specific display name forces mesh, then the home modes. For example, with QS_LTEAP
     * and QS_HOMEAP supported the result is QS_LTEAP, because QS_LTE2AP is not set. Other routers
     * keep their current qsmode.
     */
    fun getSuggestedMode() : Int{
        if(qsIsHomeRouter()){
            if(qscaps and (1 shl QS_LTE2AP.ordinal) != 0)
                return QS_LTE2AP.ordinal
            if(qscaps and (1 shl QS_LTEAP.ordinal) != 0)
                return QS_LTEAP.ordinal
            if(qscaps and (1 shl QS_LTE.ordinal) != 0)
                return QS_LTE.ordinal
            if(qscaps and (1 shl QS_LTE2AP_WW2.ordinal) != 0)
                return QS_LTE2AP_WW2.ordinal
            // displayName is set in getRouterImage, so this check only works once that method has
            // run.
            if(connection?.displayName == "Audience")
                return QS_HOME_MESH.ordinal
            if(qscaps and (1 shl QS_HOME2AP.ordinal) != 0)
                return QS_HOME2AP.ordinal
            if(qscaps and (1 shl QS_HOMEAP.ordinal) != 0)
                return QS_HOMEAP.ordinal
            if(qscaps and (1 shl QS_HOME2AP_WW2.ordinal) != 0)
                return QS_HOME2AP_WW2.ordinal
            if(qscaps and (1 shl QS_HOMEAP_WW2.ordinal) != 0)
                return QS_HOMEAP_WW2.ordinal
        }

        return qsmode
    }

    /**
     * For example, with qscaps equal to 10 (binary 1010), qsm 1 gives true and qsm 2 gives false.
     */
    private fun checkQs(qsm: Int): Boolean{
        return qscaps and (1 shl qsm) != 0
    }

    /**
     * An empty reason closes the screen without a toast. The toast is posted to the UI thread
     * because timeouts and replies call this from other threads.
     */
    fun disconnectRb(reason: String){
        if(reason != ""){
            runOnUiThread {
                Toast.makeText(applicationContext, reason, Toast.LENGTH_SHORT).show()
            }
        }
        connection?.disconnect()
        finish()
    }

    fun showHome(){
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, homeFrag, "home")
            .commit()
    }

    fun showDevices(){
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, devicesFrag, "devices")
            .commit()
    }

    /**
     * Unlike home and devices, a new fragment is built on every visit, so the More page starts
     * fresh each time.
     */
    fun showMore(){
        val moreFrag = MoreFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, moreFrag, "more")
            .commit()
    }

    /**
     * Setting the selected item triggers the listener set in onCreate, which swaps the fragment.
     */
    fun changePage(resId: Int){
        navView?.selectedItemId = resId
    }

    fun routerDisconnected(alertMsg: String){
        Log.w("Router", "Disconnected: $alertMsg")
        disconnectRb(alertMsg)
    }

    fun routerDisconnected(resId: Int){
        routerDisconnected(getString(resId))
    }

    /**
     * Pages on the back stack are closed first, and an MtFragment closes itself through close.
     * With an empty stack, a non-home tab goes back to home, and the home tab asks whether to
     * disconnect.
     */
    override fun onBackPressed() {
        if(supportFragmentManager.backStackEntryCount > 0){
            val frag = supportFragmentManager.findFragmentById(R.id.fragment_container)

            if(frag is MtFragment){
                frag.close()
            }else{
                supportFragmentManager.popBackStack()
            }
        }else{
            if((navView?.selectedItemId ?: R.id.navigation_home) == R.id.navigation_home)
                promptDisconnect()
            else navView?.selectedItemId = R.id.navigation_home
        }
    }

    fun promptDisconnect(){
        AlertDialog.Builder(this)
            .setTitle(R.string.disconnect_confirm)
            .setPositiveButton(R.string.yes) { _, _ ->
                super@RouterActivity.onBackPressed()
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    /**
     * Only these five pollers are paused. The quick-set poller and the pollers registered by key
     * keep their own state.
     */
    override fun onPause() {
        ifacePoller?.stop()
        inetPoller?.stop()
        sysPoller?.stop()
        devicePoller?.stop()
        hostsPoller?.stop()

        super.onPause()
    }

    override fun onResume() {
        ifacePoller?.start()
        inetPoller?.start()
        sysPoller?.start()
        devicePoller?.start()
        hostsPoller?.start()

        super.onResume()
    }

    override fun onDestroy() {
        connection?.disconnect()
        super.onDestroy()
    }

    /**
     * Picks the rate-polling interface: the first LTE interface in key order, otherwise the one
     * with lname eth0, otherwise the previous value. It then reads the detection settings. With
     * detection enabled, the device states are loaded first and the rate poller starts after them.
     * Otherwise the poller starts at once. The name lookup in checkInternet is sent right away
     * either way.
     */
    fun detectInternet(force: Boolean = false){
        if(detnetChecked && !force) return

        var lteFound = false
        for(id in ifaces.keyIterator()){
            val iface = ifaces[id]
            if(iface.type == NovaDevice.T_LTE){
                detnetIface = iface.id
                Log.d("detnet", "fallback lte iface: ${iface.name}")
                lteFound = true
                break
            }
        }

        if(!lteFound){
            for(id in ifaces.keyIterator()){
                val iface = ifaces[id]
                if(iface.lname == "eth0"){
                    detnetIface = iface.id
                    Log.d("detnet", "fallback inet iface: ${iface.name}")
                    break
                }
            }
        }

        val qmsg = Message(true, Nova.CMD_GET, intArrayOf(0x84, NovaDetnet.SETTINGS))
        connection?.sendMessage(qmsg){
            val detectId = it.get(NovaDetnet.DEVLIST_DETECT_ID, NovaDetnet.NONE_ID)
            // The NONE_ID default also covers replies that lack the field, so a missing field
            // counts as detection disabled.
            if(detectId == NovaDetnet.NONE_ID){
                detnetEnabled = false
            }else{
                detnetEnabled = true
                val msg = Message(true, Nova.CMD_GETALL, intArrayOf(0x84, NovaDetnet.DEVICE_STATES))
                connection?.sendMessage(msg) {
                    DetectInternetCallback(this)(it)
                    startInetPoller()
                }
            }

            detnetChecked = true

            if(!detnetEnabled) startInetPoller()
        }

        checkInternet()
    }

    /**
     * Resolving a name shows the internet state. Success means available. A server error means
     * unavailable. A name or address error means limited. Any other error leaves the state
     * unknown.
     */
    fun checkInternet(){
        val msg = Message(true, NovaResolver.CMD_RESOLVE, intArrayOf(14))
        msg.addField(NovaResolver.NAME, "vendor.example")

        connection?.sendMessage(msg){
            if(!it.hasErrors()){
                internetStatus = InternetStatus.AVAILABLE
            }else{
                internetStatus = when(it.errorNo){
                    NovaResolver.ERROR_SERVER -> InternetStatus.UNAVAILABLE
                    NovaResolver.ERROR_NAME -> InternetStatus.LIMITED
                    NovaResolver.ERROR_ADDRESS -> InternetStatus.LIMITED
                    else -> InternetStatus.UNKNOWN
                }
            }

            // Runs on both success and failure, so the home page always reflects the latest
            // result.
            homeFrag.updateInternetStatus()
        }
    }

    fun getInetPoller(): ItemPoller?{
        return inetPoller
    }

    /**
     * Dropping the reference makes the next startQsPoller build a poller with the current path.
     */
    private fun stopQsPoller(){
        qsPoller?.stop()
        qsPoller = null
    }

    /**
     * Reuses an existing poller without rebuilding it. Every reply is merged into qsmsg, which
     * has5Ghz, loadChannels and qsHasPassword read.
     */
    internal fun startQsPoller(){
        if(qsPoller != null){
            qsPoller?.start()
            return
        }

        qsPoller = ItemPoller(connection).apply {
            path = getQsPath()
            setCmd(Nova.CMD_GET)
            setOnItemLoadListener(object : ItemPoller.OnItemLoadListener{
                override fun onObjectChanged(obj: Message) {}

                override fun onObjectRemoved(obj: Message) {}

                override fun onStopped() {}

                override fun onLoaded(item: Message) {
                    qsmsg.merge(item)
                }

            })
            setup()
            start()
        }
    }

    /**
     * On reuse, the last reading is pushed to the home page before the restart, so rates show
     * before the next poll.
     */
    private fun startInetPoller(){
        if(detnetIface == -1) return
        if(inetPoller != null){
            homeFrag.updateRates(inetPoller!!.getLastMessage())
            inetPoller?.start()
            return
        }

        inetPoller = ItemPoller(connection).apply {
            // The interface is chosen through stdid, which holds detnetIface, so a later change to
            // detnetIface reaches an existing poller only after it is rebuilt.
            path = intArrayOf(0x14, 0)
            stdid = detnetIface
            filter = 2
            checkTimeout = true

            setOnItemLoadListener(object : ItemPoller.OnItemLoadListener {
                override fun onObjectChanged(obj: Message) {}

                override fun onObjectRemoved(obj: Message) {}

                override fun onStopped() {}

                override fun onLoaded(item: Message) {
                    homeFrag.updateRates(item)
                    homeFrag.updateInternetStatus()
                }
            })

            setup()
            start()
        }
    }

    /**
     * Unlike the other start methods, an existing poller is stopped and replaced rather than
     * resumed. The home page is refreshed from the current data before the swap.
     */
    internal fun startSysPoller(){
        if(sysPoller != null){
            homeFrag.updateSysInfo()
            sysPoller?.stop()
        }

        sysPoller = ItemPoller(connection).apply {
            path = intArrayOf(0x18, syst.ID_SYSINFO)
            setCmd(Nova.CMD_GET)
            setOnItemLoadListener(object : ItemPoller.OnItemLoadListener {
                override fun onObjectChanged(obj: Message) {}

                override fun onObjectRemoved(obj: Message) {}

                override fun onStopped() {}

                override fun onLoaded(item: Message) {
                    // Merging keeps fields from earlier replies, so resmsg builds up over time
                    // rather than being replaced.
                    resmsg.merge(item)
                    homeFrag.updateSysInfo()
                }
            })

            setup()
            start()
        }
    }

    fun hasListPoller(key: String): Boolean{
        return listPollers.containsKey(key)
    }

    /**
     * Keys are unique. A second registration under the same key is refused and the first poller
     * stays in place.
     */
    fun registerListPoller(key: String, itemListPoller: ItemListPoller): Boolean{
        if(hasListPoller(key)){
            Log.e("Pollers", "List Poller for $key already exists")
            return false
        }
        listPollers[key] = itemListPoller
        return true
    }

    fun getListPoller(key: String): ItemListPoller? {
        return listPollers[key]
    }

    /**
     * Returns false and logs when no poller has been registered under the key. Stopping works the
     * same way.
     */
    fun startListPoller(key: String): Boolean{
        val poller = listPollers[key]
        poller?.let {
            it.start()
            return true
        }

        Log.e("Pollers", "List Poller for $key doesn't exist")
        return false
    }

    fun stopListPoller(key: String): Boolean{
        val poller = listPollers[key]
        poller?.let {
            it.stop()
            return true
        }

        Log.e("Pollers", "List Poller for $key doesn't exist")
        return false
    }

    fun hasItemPoller(key: String): Boolean{
        return itemPollers.containsKey(key)
    }

    fun registerItemPoller(key: String, itemPoller: ItemPoller): Boolean{
        if(hasItemPoller(key)){
            Log.e("Pollers", "Item Poller for $key already exists")
            return false
        }
        itemPollers[key] = itemPoller
        return true
    }

    fun getItemPoller(key: String): ItemPoller? {
        return itemPollers[key]
    }

    fun startItemPoller(key: String): Boolean{
        val poller = itemPollers[key]
        poller?.let {
            it.start()
            return true
        }

        Log.e("Pollers", "Item Poller for $key doesn't exist")
        return false
    }

    fun stopItemPoller(key: String): Boolean{
        val poller = itemPollers[key]
        poller?.let {
            it.stop()
            return true
        }

        Log.e("Pollers", "Item Poller for $key doesn't exist")
        return false
    }

    enum class InternetStatus{
        UNKNOWN,
        AVAILABLE,
        LIMITED,
        UNAVAILABLE
    }

    /**
     * Tests the capability bits, not the current mode. The mask holds the mesh, home access point
     * and LTE access point modes, and not the wave2 variants.
     */
    fun qsIsHomeRouter(): Boolean =
        qscaps and ((1 shl QS_HOME_MESH.ordinal) or
        (1 shl QS_HOMEAP.ordinal) or
        (1 shl QS_HOME2AP.ordinal) or
        (1 shl QS_LTEAP.ordinal) or
        (1 shl QS_LTE2AP.ordinal)) != 0

    fun qsIsWave2(): Boolean = qscaps and
        ((1 shl QS_LTE2AP_WW2.ordinal) or
        (1 shl QS_HOMEAP_WW2.ordinal) or
        (1 shl QS_HOME2AP_WW2.ordinal)) != 0

    /**
     * The non-wave2 part uses the same mask as qsIsHomeRouter, so this is wave2 support or home
     * router support.
     */
    fun qsHasWireless(): Boolean
            = qsIsWave2() || qscaps and
            ((1 shl QS_HOME_MESH.ordinal) or
            (1 shl QS_HOMEAP.ordinal) or
            (1 shl QS_HOME2AP.ordinal) or
            (1 shl QS_LTEAP.ordinal) or
            (1 shl QS_LTE2AP.ordinal)) != 0

    fun qsHasLte() = qscaps and
            ((1 shl QS_LTE.ordinal) or
            (1 shl QS_LTEAP.ordinal) or
            (1 shl QS_LTE2AP.ordinal)) != 0

    /**
     * From here on, the checks compare the current qsmode rather than the capability bits.
     */
    fun qsIsWISP() = qsmode == QS_AP.ordinal

    fun qsIsMesh() = qsmode == QS_HOME_MESH.ordinal

    /**
     * Waits 50 ms on the calling thread before sending the country list request.
     */
    private fun queryQuicksetCountryList() {
        val msg = Message(true, Nova.CMD_GETALL, intArrayOf(0x58, 0x1b))
        try {
            Thread.sleep(50)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        connection?.sendMessage(msg, QuicksetCountryListCallback)
    }

    fun isDualWlan() =
            qsmode == QS_HOME2AP.ordinal ||
            qsmode == QS_LTE2AP.ordinal ||
            qsmode == QS_HOME_MESH.ordinal ||
            qsmode == QS_HOME2AP_WW2.ordinal ||
            qsmode == QS_LTE2AP_WW2.ordinal

    /**
     * The -1 default means a quick-set reply with no 5 GHz interface field counts as having no 5
     * GHz radio.
     */
    fun has5Ghz() = qsmsg.get(NovaQs.AP_IFACE5, -1) != -1

    fun getQsPath() = intArrayOf(0x78, qsmode)

    fun qsHasGuest() = listOf(
        QS_HOME2AP.ordinal,
        QS_HOMEAP.ordinal,
        QS_LTEAP.ordinal,
        QS_LTE2AP.ordinal,
        QS_HOME2AP_WW2.ordinal,
        QS_LTE2AP_WW2.ordinal,
        QS_HOMEAP_WW2.ordinal,
    ).contains(qsmode)

    fun showNavbar(){
        navView?.visibility = View.VISIBLE
    }

    fun hideNavbar(){
        navView?.visibility = View.GONE
    }

    fun getWanIfaceId() = detnetIface

    /**
     * Each band is requested only while its channel list or its default list is empty. When qsmsg
     * lacks an interface id, ids 1 and 2 are used. The lists fill in later, when each reply
     * arrives.
     */
    fun loadChannels(){
        if(wlanChannels2.isEmpty() || wlanChannels2def.isEmpty()) {
            val w1id = qsmsg.get(NovaQs.AP_IFACE2, 1)
            val msg = Message(true, NovaWireless.INFOCMD_GETFREQS, intArrayOf(0x58, NovaWireless.INFO))
                .addField(Nova.u32_id(1), w1id)
            connection?.sendMessage(msg){
                wlanChannels2 = it.get(NovaWireless.INFOCMD_FREQS, intArrayOf())
                wlanChannels2def = it.get(NovaWireless.INFOCMD_DEFFREQS, intArrayOf())
            }
        }

        if(wlanChannels5.isEmpty() || wlanChannels5def.isEmpty()) {
            val w2id = qsmsg.get(NovaQs.AP_IFACE5, 2)
            val msg = Message(true, NovaWireless.INFOCMD_GETFREQS, intArrayOf(0x58, NovaWireless.INFO))
                .addField(Nova.u32_id(1), w2id)
            connection?.sendMessage(msg){
                wlanChannels5 = it.get(NovaWireless.INFOCMD_FREQS, intArrayOf())
                wlanChannels5def = it.get(NovaWireless.INFOCMD_DEFFREQS, intArrayOf())
            }
        }
    }

    /**
     * Both branches differ only in the list path they poll. Countries are stored by stdId, so
     * reloads overwrite rather than duplicate. The poller keeps running until a non-empty list
     * arrives, and onLoaded runs after every full load, including empty ones.
     */
    fun loadCountries(onLoaded: () -> Unit){
        if(qsIsWave2()){
            val countryPoller = ItemListPoller(connection!!, intArrayOf(0x8a, NovaWave2.ID_COUNTRYNAMES),
                fullDelay = 500L,
                subscribe = false,
                retryOnTimeout = false,
            )
            countryPoller.setOnLoadListener(object: ItemListPoller.OnLoadListener{
                override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                    stdObjs.forEach { countries.put(it.stdId, WlanCountry(it)) }
                    if(stdObjs.isNotEmpty()) countryPoller.stop()
                    onLoaded()
                }
            })

            countryPoller.start()
        }else{
            val countryPoller = ItemListPoller(connection!!, intArrayOf(0x58, NovaWireless.COUNTRIES),
                fullDelay = 500L,
                subscribe = false,
                retryOnTimeout = false,
            )
            countryPoller.setOnLoadListener(object: ItemListPoller.OnLoadListener{
                override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                    stdObjs.forEach { countries.put(it.stdId, WlanCountry(it)) }
                    if(stdObjs.isNotEmpty()) countryPoller.stop()
                    onLoaded()
                }
            })

            countryPoller.start()
        }
    }

    fun qsHasPassword() = qsmsg.get(NovaQs.HAS_PASSWORD, false)

    /**
     * Looks up the image in order: a built-in resource for the board and name, then a saved file
     * whose name contains the board id, then one containing the display name, then the web
     * service. Without a built-in resource it returns the default drawable at once, and a finished
     * download refreshes the home page.
     */
    fun getRouterImage(): Drawable?{
        val id = connection?.boardname ?: "x86"
        val name = resmsg.get(syst.DISPLAY_NAME, "")
        // getSuggestedMode() compares displayName, so the display name has to be stored here before
        // a mode is suggested.
        connection?.displayName = name

        var imgRes = Routerboard.getMdImageRes(id, name)
        if(imgRes == Routerboard.defres){
            val mDirectory = File(filesDir.absolutePath + "/rbimages/")
            if(!mDirectory.exists()) mDirectory.mkdir()
            var nameMatchImg: Drawable? = null
            // A match on the board id returns at once. When several files match on the name, the
            // last one listed wins.
            for(image in mDirectory.listFiles()){
                val imageName = image.name
                val baseName: String
                if(imageName.contains(".")){
                    baseName = imageName.substring(0, imageName.lastIndexOf("."))
                }else{
                    baseName = imageName
                }

                // For example, a board named RB123 matches a saved file RB123-x.png, because its
                // base name RB123-x contains the id.
                if(baseName.contains(id)){
                    imgLoaded = true
                    return Drawable.createFromPath(image.absolutePath)
                }
                if(name.isNotBlank() && baseName.contains(name)){
                    nameMatchImg = Drawable.createFromPath(image.absolutePath)
                }
            }
            if(nameMatchImg != null){
                imgLoaded = true
                return nameMatchImg
            }

            val requestQueue = Volley.newRequestQueue(this@RouterActivity)
            val request = JsonObjectRequest(
                PRODUCT_LOOKUP_URL,
                null,
                { response ->
                    val status = response.getInt("status")
                    if(status == HttpURLConnection.HTTP_OK){
                        val dataJSON = response.getJSONArray("data")
                        var idMatch : Pair<String, String>? = null
                        var codeNameMatch: Pair<String, String>? = null
                        var productNameMatch: Pair<String, String>? = null
                        // An id match ends the scan. A code match or an exact product name match
                        // only remembers the latest hit and keeps scanning.
                        for(i in 0 until dataJSON.length()){
                            val obj = dataJSON[i] as JSONObject
                            val mdCode = obj.getString("product_code")
                            val mdName = obj.getString("product_name")
                            val imgUrl = obj.getJSONObject("images").getJSONArray("small")[0] as String
                            if(mdCode.contains(id)){
                                Log.i("RBImg", "Found code: $mdCode -> $imgUrl")
                                idMatch = mdCode to imgUrl
                                break
                            }
                            if(name.isNotBlank()){
                                if(mdCode.contains(name)){
                                    codeNameMatch = mdCode to imgUrl
                                }
                                if(mdName == name){
                                    productNameMatch = mdName to imgUrl
                                }
                            }
                        }

                        if(idMatch != null || codeNameMatch != null || productNameMatch != null){
                            // Priority is id, then code containing the name, then exact product
                            // name. The file is named after the matched code or product name, so
                            // the name match in the local scan finds it next time.
                            val imgUri = if(idMatch != null) idMatch
                            else if(codeNameMatch != null) codeNameMatch
                            else productNameMatch
                            requestQueue.add(
                                InputStreamVolleyRequest(
                                    Request.Method.GET,
                                    imgUri!!.second,
                                    { response ->
                                        val path = "${filesDir.absolutePath}/rbimages/${imgUri.first}.png"
                                        val outputStream = FileOutputStream(path)
                                        outputStream.write(response)
                                        outputStream.close()
                                        homeFrag.updateRouterImage()
                                        imgLoaded = true
                                    },
                                    {
                                        Log.w("RBImg", "IMAGE request failed: ${imgUri.second}")
                                        imgLoaded = true
                                    }, hashMapOf<String, String>()
                                )
                            )
                        }
                        // Set whenever a display name is known, even while the download is still
                        // in progress.
                        if(name.isNotEmpty())
                            imgLoaded = true
                    }
                },
                {
                    Log.w("Volley", "request failed")
                })

            requestQueue.add(request)
        }

        return getDrawable(imgRes)
    }

    fun isNewConfig() = hasNewCfg

    companion object {
        /**
         * The product web service that gives router images; the "product.lookup.url" property
         * points it elsewhere (a run on one machine sets a local stand-in).
         */
        var PRODUCT_LOOKUP_URL = System.getProperty("product.lookup.url")
            ?: "https://api.vendor.example/parameters?apiKey=YOUR_API_KEY"
    }

    /**
     * Returns an empty Message until the rate poller exists and has a reading.
     */
    fun getInetIface() = inetPoller?.getLastMessage() ?: Message()

    /**
     * A no-op until onCreate assigns the disconnect action.
     */
    internal var onTimeout: () -> Unit = {}

    /**
     * Both values default to -1 when the reply lacks them, while sysSyncTime is still set, so a
     * missing field does not cause a fresh request.
     */
    fun getSysDateTime(){
        val msg = Message(true, Nova.CMD_GET, intArrayOf(0x18, syst.ID_TIME))
        connection?.sendMessage(msg){
            sysSyncTime = System.currentTimeMillis()
            sysTime = it.get(syst.TIME_TIME, -1)
            sysDate = it.get(syst.TIME_DATE, -1)
        }
    }

    /**
     * Returns the cached value. A refresh requested here changes it only when the reply callback
     * runs, so the first call returns 0.
     */
    fun getSysTime(force: Boolean = false): Int{
        if(force || sysSyncTime == -1L){
            getSysDateTime()
        }

        return sysTime
    }

    fun getSysDate(force: Boolean = false): Int{
        if(force || sysSyncTime == -1L){
            getSysDateTime()
        }

        return sysDate
    }

    /**
     * Takes the first object whose name is exactly WAN. With no such object, wanIfaceList keeps
     * its previous value.
     */
    fun pollInterfaceList(){
        val msg = Message(true, Nova.CMD_GETALL, intArrayOf(0x14, 0x5a))
        connection?.sendMessage(msg){
            for(iface in it.stdObjects){
                if(iface.get(Nova.STD_NAME, "") == "WAN"){
                    wanIfaceList = iface.stdId
                    break
                }
            }
        }
    }

    fun getDummyUserId() = sysDummyUserId

    /**
     * Refused when a helper user already exists. A return of true only means the request was
     * attempted. The id is stored and onCreate called only for a reply without errors, and errors
     * show as a toast on the UI thread.
     */
    fun createDummyUser(onCreate: (Int) -> Unit): Boolean{
        if(sysDummyUserId != -1) return false
        // Every weekday gets the same 0 to 86400 range in both the TRU and TIME field sets.
        val msg = Message(true, Nova.CMD_ADDOBJ, intArrayOf(0x86, NovaKc.ID_USERS))
            .addField(Nova.STD_NAME, "system-dummy")
            .addField(NovaKc.TRU_SUN,  intArrayOf(0, 86400))
            .addField(NovaKc.TRU_MON,  intArrayOf(0, 86400))
            .addField(NovaKc.TRU_TUE,  intArrayOf(0, 86400))
            .addField(NovaKc.TRU_WED,  intArrayOf(0, 86400))
            .addField(NovaKc.TRU_THU,  intArrayOf(0, 86400))
            .addField(NovaKc.TRU_FRI,  intArrayOf(0, 86400))
            .addField(NovaKc.TRU_SAT,  intArrayOf(0, 86400))
            .addField(NovaKc.TIME_SUN, intArrayOf(0, 86400))
            .addField(NovaKc.TIME_MON, intArrayOf(0, 86400))
            .addField(NovaKc.TIME_TUE, intArrayOf(0, 86400))
            .addField(NovaKc.TIME_WED, intArrayOf(0, 86400))
            .addField(NovaKc.TIME_THU, intArrayOf(0, 86400))
            .addField(NovaKc.TIME_FRI, intArrayOf(0, 86400))
            .addField(NovaKc.TIME_SAT, intArrayOf(0, 86400))

        connection?.sendMessage(msg){
            if(it.hasErrors()){
                runOnUiThread {
                    Toast.makeText(this, it.error, Toast.LENGTH_LONG).show()
                }
            }else{
                sysDummyUserId = it.stdId
                onCreate(it.stdId)
            }
        }

        return true
    }

    /**
     * Keeps only the text before the first space. A missing field gives the default, so "6.0"
     * stays "6.0".
     */
    fun getVersion(): RosVersion {
        val versionString = getSysInfo()[syst.OS_VERSION, "6.0"]
        return RosVersion(versionString.split(" ")[0])
    }

    fun getSysInfo(): Message {
        return resmsg
    }

    /**
     * Filled by merging from the quick-set and system pollers. Both are created empty when the
     * activity is built, so reads before the first reply get the defaults passed to get.
     */
    val qsmsg = Message()
    /**
     * Shared with getSysInfo, getVersion and getRouterImage, all of which read the merged system
     * info.
     */
    val resmsg = Message()

    fun rbImageLoaded() = imgLoaded

    /**
     * Added to the back stack so that onBackPressed closes this page through the MtFragment path.
     */
    fun openQuickSetup(){
        val qsfrag = MtQsFragment()

        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, qsfrag)
            .addToBackStack("qs_page1")
            .commit()
    }

    /**
     * Posted to the UI thread so that connection callbacks can call it from their own threads.
     */
    fun hideConnectingLayout(){
        runOnUiThread {
            connectingLayout?.visibility = View.GONE
        }
    }
}
