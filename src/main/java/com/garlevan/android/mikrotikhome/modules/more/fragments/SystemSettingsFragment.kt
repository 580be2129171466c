/*
 * A settings screen for the connected device, with rows for identity, password change, update,
 * restart and factory reset. Each action builds a Message and sends it through act.connection, and
 * the reply callbacks post their UI changes through runOnUiThread. The list rows and the nested
 * update screen both read connection.buildTime, where -1 means the time is not yet known. The
 * nested UpdateFragment first sends a check command and then a get on the same upgrade path to
 * read the versions. Its install action starts a download-and-upgrade and then polls the upgrade
 * state until downloading stops, after which it disconnects for the reboot.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.connection.Connection
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.message.MessageHandler
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaPacman
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem
import com.garlevan.android.mikrotikhome.api.nova.NovaUserman
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter.TwoLineCellDescriptor
import com.garlevan.android.mikrotikhome.utils.MtUtils

import java.util.Timer

/**
 * Hosts one recycler of settings cells under a toolbar. The cells are built once in onCreateView
 * and are only redrawn after that, never rebuilt.
 */
class SystemSettingsFragment : MtFragment() {
    private var recyclerView: RecyclerView? = null
    private var toolbar: Toolbar? = null
    private var appBarLayout: AppBarLayout? = null

    /**
     * Row subtitles are given to this adapter as lambdas rather than fixed strings. The code
     * relies on notifyDataSetChanged, called after connection data changes, to show the new
     * values.
     */
    var adapter: GenericSettingsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_toolbar_recycler, container, false)
        recyclerView = v.findViewById(R.id.recyclerView)
        toolbar = v.findViewById(R.id.toolbar)
        appBarLayout = v.findViewById(R.id.appBarLayout)
        toolbar?.setTitle(R.string.more_system_title)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        toolbar?.setNavigationOnClickListener {
            // The toolbar back arrow pops this fragment off the back stack.
            fragmentManager?.popBackStack()
        }
        // The adapter has to exist before buildList runs, because buildList hands the cells over
        // with adapter?.setCells. With a null adapter the cells would be dropped silently.
        adapter = GenericSettingsAdapter(this@SystemSettingsFragment)
        buildList()
        recyclerView?.setLayoutManager(LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false))
        recyclerView?.setAdapter(adapter)
        // A buildTime of -1 marks it as unknown, so it is fetched only in that case. When the
        // fetch completes, the list is redrawn so the update row's subtitle, which reads
        // buildTime, can show the date.
        var requestBuildTime = false
        act?.connection?.let {
            if(it.buildTime == -1)
                requestBuildTime = true
        }
        if(requestBuildTime)
            act?.connection?.getBuildTime {
                // The getBuildTime callback redraws the list through runOnUiThread.
                act?.runOnUiThread {
                    adapter?.notifyDataSetChanged()
                }
            }
        return v
    }

    private fun buildList(){
        // The cells appear on screen in the order they are added, and a separator sets factory
        // reset apart from the other actions.
        val cells = arrayListOf<GenericSettingsAdapter.CellDescriptor>()
        cells.add(TwoLineCellDescriptor(
            getString(R.string.settings_system_identity),
            {
                // The subtitle reads the IDENT login field, falling back to a default name. If
                // there is no connection it shows an empty string.
                act?.connection?.getLoginData(NovaSystem.syst.IDENT, "MikroTik") ?: ""
            },
            {
                onIdentityClick()
            }, R.drawable.ic_label_black_24dp
        ))
        cells.add(TwoLineCellDescriptor(
            getString(R.string.settings_system_change_pwd),
            { getString(R.string.settings_system_change_pwd_desc) },
            { onChangePasswordClick() }, R.drawable.ic_security_black_24dp
        ))
        cells.add(TwoLineCellDescriptor(
            getString(R.string.settings_system_update),
            { getString(R.string.settings_system_build_time, act?.connection?.buildTime?.let { if(it == -1) "" else MtUtils.getDate(it) } ?: "-") },
            { onUpdateClick() },
            R.drawable.ic_download
        ))
        cells.add(TwoLineCellDescriptor(
            getString(R.string.settings_system_restart),
            { null },
            { onRestartClick() },
            R.drawable.ic_restart
        ))
        cells.add(GenericSettingsAdapter.SeparatorCellDescriptor())
        cells.add(TwoLineCellDescriptor(
            getString(R.string.settings_system_reset),
            { getString(R.string.settings_system_reset_desc) },
            { onFactoryResetClick() },
            R.drawable.ic_restart
        ))
        adapter?.setCells(cells)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun onIdentityClick(){
        // The dialog is pre-filled with the current identity, or with the default name when there
        // is none.
        val ident = act?.connection?.getLoginData(NovaSystem.syst.IDENT, "MikroTik") ?: "MikroTik"
        openSimpleEditTextDialog(R.string.settings_sys_identity_title, ident, { null }, { newIdent ->
            val msg = Message(true, Nova.CMD_SET, intArrayOf(24, NovaSystem.syst.ID_IDENT))
            // The new name is sent as the IDENT field of a set command.
            msg.addField(NovaSystem.syst.IDENT, newIdent)
            act?.connection?.sendMessage(msg){
                // On failure the local data is left unchanged and a short toast is shown.
                if(it.hasErrors()){
                    act?.runOnUiThread {
                        Toast.makeText(act, "err", Toast.LENGTH_SHORT).show()
                    }
                }
                else{
                    // The local login data is updated before the list is redrawn, so the identity
                    // row's lambda reads the new name.
                    act?.connection?.updateLoginData(NovaSystem.syst.IDENT, newIdent)
                    act?.runOnUiThread {
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    private fun onChangePasswordClick(){
        // Nothing is shown when the fragment has no activity.
        val ctx = act ?: return
        val v = ctx.layoutInflater.inflate(R.layout.dialog_textinput_confirm, null)
        val input = v.findViewById<TextInputEditText>(R.id.textInput)
        val inputLayout = v.findViewById<TextInputLayout>(R.id.textInputLayout)
        val inputConfirm = v.findViewById<TextInputEditText>(R.id.textInputConfirm)
        val inputConfirmLayout = v.findViewById<TextInputLayout>(R.id.textInputLayoutConfirm)
        inputLayout.hint = getString(R.string.settings_sys_password_hint)
        inputConfirmLayout.hint = getString(R.string.settings_sys_password_confirm_hint)
        // Each field has a watcher on it, so the mismatch error under the confirm field stays
        // current whichever field is edited. For example, "abc" against "ab" sets the error, while
        // "abc" against "abc" sets it to "" and clears it.
        inputConfirm.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if("${input.text}" != "${s}"){
                    inputConfirmLayout.error = getString(R.string.settings_sys_password_no_match)
                }
                else{
                    inputConfirmLayout.error = ""
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        input.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if("${s}" != "${inputConfirm.text}"){
                    inputConfirmLayout.error = getString(R.string.settings_sys_password_no_match)
                }
                else{
                    inputConfirmLayout.error = ""
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Both fields hide their text as password input, and each has a visibility toggle.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        inputConfirm.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        inputLayout.isPasswordVisibilityToggleEnabled = true
        inputConfirmLayout.isPasswordVisibilityToggleEnabled = true
        // The builder's button handlers are left empty, because buttons set through the builder
        // close the dialog when pressed.
        val dialog = AlertDialog.Builder(ctx, R.style.CustomRoundedAlertDialog)
            .setTitle(R.string.settings_sys_password_title)
            .setView(v)
            .setPositiveButton(R.string.ok) { _, _ ->

            }
            .setNegativeButton(R.string.cancel) { _, _ ->

            }
            .create()
        dialog.show()
        // The positive button's listener is replaced after show(), since getButton only returns
        // the button once the dialog is shown. Because of this, a mismatch or an error from the
        // router leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pwd = "${input.text}"
            val confirm = "${inputConfirm.text}"
            if (pwd == confirm) {
                // Both the password and the confirmation are sent in one message.
                val msg = Message(true, 3, intArrayOf(13, 1))
                msg.addField(NovaUserman.USER_PASSWORD, pwd)
                msg.addField(NovaUserman.USER_CONFIRM, confirm)
                act?.connection?.sendMessage(msg) {
                    if(it.hasErrors()){
                        act?.runOnUiThread {
                            // The router's error text is shown under the confirm field, and the
                            // dialog stays open so the user can retry.
                            inputConfirmLayout.error = it.error
                        }
                    }
                    else
                        dialog.dismiss()
                }
            }
            else{
                // When the fields differ at submit, the same error is shown and nothing is sent.
                inputConfirmLayout.error = getString(R.string.settings_sys_password_no_match)
            }
        }
    }

    private fun onUpdateClick(){
        // The update screen replaces fragment_container and is pushed under the back-stack name
        // "sys-update", so back returns to this list.
        val fragment = UpdateFragment()
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragment_container, fragment)
            ?.addToBackStack("sys-update")
            ?.commit()
    }

    private fun onRestartClick() {
        AlertDialog.Builder(requireContext(), R.style.CustomRoundedAlertDialog)
                .setTitle(R.string.settings_sys_restart_confirm)
                .setPositiveButton(R.string.yes){d, w->
                    val rebootMsg = Message(true, NovaSystem.syst.CMD_REBOOT, intArrayOf(24))
                    // The disconnect is driven by this timer, not by the reply. About 1000 ms
                    // after scheduling, the app disconnects with the rebooting text. An error
                    // reply cancels the pending task and shows the error in a toast.
                    val rebootTimer = Timer()
                    val rebootTimerTask = object : java.util.TimerTask() {
                        override fun run() {
                            act?.disconnectRb(getString(R.string.settings_sys_rebooting))
                        }
                    }
                    rebootTimer.schedule(rebootTimerTask, 1000)
                    act?.connection?.sendMessage(rebootMsg) {
                        if(it.hasErrors()){
                            rebootTimerTask.cancel()
                            act?.runOnUiThread {
                                Toast.makeText(act, it.error, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                .setNegativeButton(R.string.no, null).show()
    }

    private fun onFactoryResetClick(){
        // The confirmation text sits in a custom message view. The flow after confirming matches
        // restart, except that a failure shows a fixed reset-failed message.
        val dialogView = layoutInflater.inflate(R.layout.dialog_message, null)
        dialogView.findViewById<TextView>(R.id.messageText).setText(R.string.settings_sys_reset_confirm)
        AlertDialog.Builder(requireContext(), R.style.CustomRoundedAlertDialog)
                .setView(dialogView)
                .setPositiveButton(R.string.yes){d, w->
                    val resetMsg = Message(true, NovaSystem.syst.CMD_RESET, intArrayOf(24))
                    val resetTimer = Timer()
                    val resetTimerTask = object: java.util.TimerTask(){
                        override fun run() {
                            act?.disconnectRb(getString(R.string.settings_sys_rebooting))
                        }
                    }
                    resetTimer.schedule(resetTimerTask, 1000)
                    act?.connection?.sendMessage(resetMsg){
                        if(it.hasErrors()){
                            resetTimerTask.cancel()
                            act?.runOnUiThread {
                                Toast.makeText(act, R.string.settings_sys_reset_failed, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                .setNegativeButton(R.string.no, null).show()
    }

    /**
     * Shows the current and latest version, the build time and the changelog, and offers an
     * install action once a newer version is reported.
     */
    class UpdateFragment : MtFragment() {
        private lateinit var titleText: TextView
        private lateinit var routerImage: ImageView
        private lateinit var leftTitleButton: LinearLayout
        private lateinit var routerosVersion: TextView
        private lateinit var latestVersion: TextView
        private lateinit var buildTime: TextView
        private lateinit var checkButton: Button
        private lateinit var installButton: Button
        private lateinit var checkingProgressBar: ProgressBar
        private lateinit var changelogContainer: LinearLayout
        private lateinit var changelogTitle: TextView
        private lateinit var changelogText: TextView

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Every lateinit view is bound before checkForUpdate is first called, because it
            // touches them.
            val res = inflater.inflate(R.layout.fragment_update, container, false)
            titleText = res.findViewById(R.id.titleText)
            routerImage = res.findViewById(R.id.routerImage)
            leftTitleButton = res.findViewById(R.id.leftTitleButton)
            routerosVersion = res.findViewById(R.id.routerosVersion)
            latestVersion = res.findViewById(R.id.latestVersion)
            buildTime = res.findViewById(R.id.buildTime)
            checkButton = res.findViewById(R.id.checkButton)
            installButton = res.findViewById(R.id.installButton)
            checkingProgressBar = res.findViewById(R.id.checkingProgressBar)
            changelogContainer = res.findViewById(R.id.changelogContainer)
            changelogTitle = res.findViewById(R.id.changelogTitle)
            changelogText = res.findViewById(R.id.changelogText)

            routerImage.setImageDrawable(act?.getRouterImage())
            // The install button stays hidden until a check finds that the latest version differs
            // from the current one.
            installButton.visibility = View.GONE
            checkForUpdate()
            checkButton.setOnClickListener {
                checkForUpdate()
            }
            installButton.setOnClickListener {
                execUpdate()
            }
            leftTitleButton.setOnClickListener {
                fragmentManager?.popBackStack()
            }
            return res
        }

        /**
         * The changelog block is hidden when the text is empty and shown for any non-empty text.
         */
        private fun setChangelog(text: CharSequence){
            if(text.isNotEmpty())
                changelogContainer.visibility = View.VISIBLE
            else
                changelogContainer.visibility = View.GONE
            changelogText.text = text
        }

        /**
         * The UI is first switched to a checking state. A check command is then sent on
         * upgradePath, and only if that succeeds is a get sent to read CUR_VERSION, LATEST_VERSION
         * and UPGRADE_MSG. isRepeating limits the re-query to a single retry.
         */
        fun checkForUpdate(isRepeating: Boolean = false){
            act?.runOnUiThread {
                titleText.setText(R.string.settings_system_update_checking)
                routerosVersion.visibility = View.GONE
                latestVersion.visibility = View.GONE
                checkButton.visibility = View.GONE
                checkingProgressBar.visibility = View.VISIBLE
                installButton.visibility = View.GONE
                setChangelog("")
            }

            val checkMsg = Message(true, NovaPacman.CMD_CHECK, Connection.upgradePath)
            act?.connection?.sendMessage(checkMsg){
                if(it.hasErrors()){
                    act?.runOnUiThread {
                        Toast.makeText(act, it.error, Toast.LENGTH_SHORT).show()
                        // The check failed: the screen leaves the checking state so it can be
                        // run again.
                        titleText.setText(R.string.settings_system_update)
                        checkingProgressBar.visibility = View.GONE
                        checkButton.visibility = View.VISIBLE
                    }
                }
                else{
                    val updateMsg = Message(true, Nova.CMD_GET, Connection.upgradePath)
                    act?.connection?.sendMessage(updateMsg){ pkgMsg->
                        if(pkgMsg.hasErrors()){
                            act?.runOnUiThread {
                                Toast.makeText(act, pkgMsg.error, Toast.LENGTH_SHORT).show()
                                // A failed query is not shown as up to date; the check can be run
                                // again.
                                titleText.setText(R.string.settings_system_update)
                                checkingProgressBar.visibility = View.GONE
                                checkButton.visibility = View.VISIBLE
                            }
                        }
                        else{
                            val curVer = pkgMsg.get(NovaPacman.CUR_VERSION, "")
                            // The latest version defaults to the current one, so a missing field
                            // reads as up to date. The changelog defaults to "?", so a missing
                            // field is not taken as "not arrived yet".
                            val latestVer = pkgMsg.get(NovaPacman.LATEST_VERSION, curVer)
                            val changelog = pkgMsg.get(NovaPacman.UPGRADE_MSG, "?")
                            // For example, with current "6.1", latest "6.2" and an empty changelog
                            // on the first pass, the whole check runs once more. On the second
                            // pass the result is shown even if the changelog is still empty, and
                            // the changelog block is then hidden.
                            if(changelog.isEmpty() && curVer != latestVer && !isRepeating){//changelog has not arrived yet, check once more
                                checkForUpdate(true)
                                return@sendMessage
                            }
                            Thread.sleep(200)
                            act?.runOnUiThread {
                                // stopChecking sets views, so it is posted to the UI thread.
                                stopChecking(curVer, latestVer, changelog)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Any difference between the two strings counts as an update being available, since the
         * versions are not compared by order. The final lines restore the idle state in both
         * branches.
         */
        fun stopChecking(current: String, latest: String, changelog: String){
            if(current != latest){
                setChangelog(changelog)
                installButton.visibility = View.VISIBLE
                latestVersion.visibility = View.VISIBLE
                titleText.text = getString(R.string.settings_system_update_available)
            }
            else{
                setChangelog("")
                latestVersion.visibility = View.GONE
                titleText.setText(R.string.settings_system_up_to_date)
            }
            routerosVersion.text = getString(R.string.settings_system_cur_ver, current)
            latestVersion.text = getString(R.string.settings_system_latest_ver, latest)
            // Unlike the list row, this uses getDateTime, so the time is shown as well as the
            // date. The -1 and no-connection cases give "" and "-" as before.
            val buildTimeText = act?.connection?.buildTime?.let { if(it == -1) "" else MtUtils.getDateTime(it) } ?: "-"
            buildTimeText.let {
                buildTime.text = getString(R.string.settings_system_build_time, it)
            }
            routerosVersion.visibility = View.VISIBLE
            checkButton.visibility = View.VISIBLE
            checkingProgressBar.visibility = View.GONE
        }

        override fun onPause() {
            super.onPause()
            // The navbar is hidden while this screen is in front and shown again when it pauses.
            act?.showNavbar()
        }

        override fun onResume() {
            super.onResume()
            act?.hideNavbar()
        }

        private fun execUpdate(){
            // Nothing happens without an activity. The dialog cannot be cancelled by back or by
            // tapping outside, so it is closed only through its buttons.
            val routerAct = act ?: return
            val builder = AlertDialog.Builder(routerAct)
            builder.setTitle(R.string.wb_ros_update_confirm)
            // A blank message is set up front so the dialog has a message area for the status text
            // that the polling loop sets later.
            builder.setMessage(" ")
            builder.setPositiveButton(android.R.string.yes, null)
            builder.setNegativeButton(R.string.no, null)
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setOnShowListener {
                // The positive listener is attached in the show listener so that pressing yes
                // starts the upgrade without closing the dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // The reply to this start command is what launches the polling thread; see
                    // startUpgradeMh.
                    val startUpgradeMsg = Message(true, NovaPacman.CMD_DOWNLOADANDUPGRADE, intArrayOf(24, NovaSystem.syst.ID_UPGRADE))
                    val startUpgradeMh = MessageHandler(startUpgradeMsg)
                    startUpgradeMh.setOnMessageReceived {
                        Thread{
                            // [0] still downloading, [1] download finished, [2] disconnect for reboot afterwards
                            var upgrading = booleanArrayOf(true, false, true)
                            // Once started, yes is hidden and no becomes cancel. Cancel sends a
                            // cancel-download command and closes the dialog at once. The flags
                            // that stop the loop and skip the reboot disconnect are cleared only
                            // when that reply arrives.
                            routerAct.runOnUiThread {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.cancel)
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                                    val stopUpgradeMsg = Message(true, NovaPacman.CMD_CANCELDOWNLOAD, intArrayOf(24, NovaSystem.syst.ID_UPGRADE))
                                    routerAct.connection?.sendMessage(stopUpgradeMsg){
                                        upgrading[0] = false
                                        upgrading[2] = false
                                    }
                                    dialog.dismiss()
                                }
                            }
                            // Each pass creates a new handler and sleeps 500 ms. The loop ends
                            // only after a reply has cleared flag 0, and since replies arrive
                            // asynchronously, a few more requests may go out before it stops.
                            while(upgrading[0]){
                                val upgradeStateHandler = MessageHandler(Message(true, Nova.CMD_GET, intArrayOf(24, NovaSystem.syst.ID_UPGRADE)))
                                upgradeStateHandler.setOnMessageReceived { msg->
                                    upgrading[0] = msg.findField(NovaPacman.STATE).int == NovaPacman.STATE_DOWNLOADING
                                    upgrading[1] = msg.get(Nova.STD_FINISHED, false)
                                    routerAct.runOnUiThread {
                                        // Every state reply shows its status text in the dialog.
                                        dialog.setMessage(msg.findField(NovaPacman.UPGRADE_STATUS).toString())
                                        // When downloading has stopped and the finished flag is
                                        // set, the negative button's label becomes close.
                                        if(!upgrading[0] && upgrading[1]){
                                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.close)
                                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { _-> }
                                        }
                                    }
                                }
                                // If the connection has gone, the thread disconnects with an empty
                                // message and ends without the rebooting path.
                                if(routerAct.connection == null){
                                    routerAct.disconnectRb("")
                                    return@Thread
                                }
                                routerAct.connection?.sendMessage(upgradeStateHandler)
                                try {
                                    Thread.sleep(500)
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }
                            }
                            // There is a 1 s pause after polling ends. Then, unless cancel cleared
                            // flag 2, the app disconnects with the rebooting text.
                            try {
                                Thread.sleep(1000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                            if(upgrading[2]) {
                                routerAct.disconnectRb(getString(R.string.settings_sys_rebooting))
                            }
                        }.start()
                    }
                    // The start command goes out through its handler, whose reply starts the
                    // polling thread above.
                    routerAct.connection?.sendMessage(startUpgradeMh)
                }
            }
            dialog.show()
        }
    }


}
