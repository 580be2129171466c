/*
 * Shows one port-forwarding NAT rule as a settings list and lets the user edit, enable or disable,
 * and remove it on the router. Every cell reads `rule` through a lambda each time it is bound. Any
 * change merged into `rule.msg`, followed by `notifyDataSetChanged`, therefore refreshes the
 * screen. For a rule already stored on the router, an `ItemPoller` subscribes to that object and
 * merges router-side changes. It is stopped and started with the fragment's pause and resume. The
 * companion's `buildDialog` checks the edit form and turns it into a set or add command, which the
 * toolbar's edit item sends. Toggle and remove send their own commands straight from the header
 * buttons.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.api.helpers.ItemPoller
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaIpt
import com.garlevan.android.mikrotikhome.api.nova.NovaNat
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.common.models.Device
import com.garlevan.android.mikrotikhome.modules.common.models.NatRule
import com.garlevan.android.mikrotikhome.modules.more.adapters.GenericSettingsAdapter
import com.garlevan.android.mikrotikhome.modules.more.dialogs.EditDialog
import com.garlevan.android.mikrotikhome.utils.MtUtils
import com.garlevan.android.mikrotikhome.views.collapse
import com.garlevan.android.mikrotikhome.views.expand

class PortFwdRuleFragment : MtFragment() {

    /**
     * The rule shown and edited here; assign it before the view is created, because `onCreateView`
     * reads its `stdid`. A `stdid` of -1 marks a rule not yet stored on the router: no poller is
     * started, and saving from the dialog sends an add command instead of a set.
     */
    var rule : NatRule = NatRule(Message())
    private var toolbar : Toolbar? = null
    private var appBarLayout : AppBarLayout? = null
    /**
     * Created only when `rule.stdid` is not -1, so it can be null; `onPause` and `onResume` use
     * safe calls for that reason.
     */
    private var poller : ItemPoller? = null
    private var recyclerView : RecyclerView? = null
    @JvmField
    var adapter : GenericSettingsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState : Bundle?): View? {


        val view = inflater.inflate( R.layout.fragment_toolbar_recycler, container, false)

        // `setHasStableIds` has to run before the adapter is attached to the RecyclerView below,
        // because RecyclerView throws if it is changed once observers are registered.
        adapter = GenericSettingsAdapter(this)
        adapter!!.setHasStableIds(true)

        // Cells are built before the adapter is attached. They read `rule` lazily, so building
        // them before the poller's first load is fine.
        buildCells()

        if (rule.stdid != -1) {

            // Polls the object at the same path that the toggle, remove and save commands use,
            // keyed by this rule's `stdid`. `subscribe` is set so changes keep arriving after the
            // first load. All fields are assigned before `setup()` is called.
            poller = ItemPoller(act?.connection)
            poller?.path = intArrayOf(20,5)
            poller?.setCmd(Nova.CMD_GETOBJ)
            poller?.filter = 7
            poller?.stdid = rule.stdid
            poller?.subscribe = true
            poller?.setup()

            poller?.setOnItemLoadListener(object : ItemPoller.OnItemLoadListener {
                override fun onStopped() {

                }

                override fun onLoaded(message: Message) {
                    // The loaded object is merged into the rule's existing message rather than
                    // replacing it. The adapter refresh is posted to the UI thread because views
                    // may only be touched there.
                    rule.msg.merge( message, false)
                    act?.runOnUiThread { adapter?.notifyDataSetChanged() }
                }

                override fun onObjectChanged(obj: Message) {
                    // A router-side change to the rule takes the same merge-and-refresh path as
                    // the first load.
                    rule.msg.merge( obj, false)
                    act?.runOnUiThread { adapter?.notifyDataSetChanged() }
                }

                // Once the rule is deleted on the router this screen has nothing left to show, so
                // it closes itself; by name, so that this and a Remove reply close it only once.
                override fun onObjectRemoved(obj: Message) {
                    act?.runOnUiThread { fragmentManager?.popBackStack("portfwdrule", FragmentManager.POP_BACK_STACK_INCLUSIVE) }
                }
            })
            poller?.start()
        }


        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView = rv
        // A plain vertical list; the adapter's cell descriptors decide what each row looks like.
        rv?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter

        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)

        toolbar?.setTitle(R.string.settings_portfwd_title)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        // Back pops only the top back-stack entry, unlike remove, which pops by name.
        toolbar?.setNavigationOnClickListener { fragmentManager?.popBackStack() }


        var item : MenuItem?

        item = toolbar?.menu?.add( 0, 0, 0, R.string.edit)
        item?.setIcon(R.drawable.ic_pencil_outline)
        item?.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS)
        item?.setOnMenuItemClickListener {

            // The success callback sends the command the dialog built. After a reply with no
            // errors, that message is merged into `rule.msg` so the cells show the new values
            // without waiting for the poller. An error reply is shown as a toast. Passing
            // `act?.devices` enables the local-address picker; a null value hides its button.
            val dialog = buildDialog(
                    inflater, getString(R.string.settings_portfwd_edit_rule_title), rule, { msg -> act?.connection?.sendMessage(msg) { result ->
                        if ( result.hasErrors()) {
                            act?.runOnUiThread {
                                Toast.makeText(act, result.error, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            rule.msg.merge(msg)
                            act?.runOnUiThread { adapter?.notifyDataSetChanged() }
                        }
                    } }, { Toast.makeText(act, it, Toast.LENGTH_SHORT).show() },
                    act?.devices
            )
            dialog.show()
            // Returning true marks the menu click as handled.
            true
        }

        return view
    }

    /**
     * The order of the adds below is the order of the rows on screen. Values are passed as
     * lambdas, so each row reads `rule` when it is bound, not when this method runs.
     */
    private fun buildCells() {

        val cells = mutableListOf<GenericSettingsAdapter.CellDescriptor>()

        // With a blank comment the header falls back to the generic rule title; the subtitle
        // reflects the disabled flag.
        cells.add(
            GenericSettingsAdapter.HeaderCellDescriptor(
                title = {if (rule.comment.isBlank()) getString(R.string.settings_portfwd_rule_title) else rule.comment},
                subtitle = {if (rule.disabled) getString(R.string.disabled) else getString(R.string.enabled)},
                onClick = null
            )
        )

        cells.add(
            GenericSettingsAdapter.SeparatorCellDescriptor()
        )

        // The button offers the opposite of the current state: a disabled rule shows the check
        // icon with "enable", an enabled one shows "disable".
        val toggleButton : () -> Pair<Int, String?> = {
            if (rule.disabled) {
                Pair(
                    R.drawable.ic_check_black_24dp,
                    getString(R.string.enable)
                )
            } else {
                Pair(
                    R.drawable.ic_do_not_disturb_alt_black_24dp,
                    getString(R.string.disable)
                )
            }
        }

        // Sends every field from `buildFields()` plus the inverted disabled flag as a set command.
        // The local flag flips only after an error-free reply. For example, with `disabled` true
        // it sends `STD_DISABLED` false; on success `rule.disabled` becomes false and the button
        // switches to "disable".
        val onToggle : () -> Unit = {

            val msg = Message(true, Nova.CMD_SETOBJ, intArrayOf(20, 5))
            msg.addFields(rule.buildFields())
            msg.addField( Nova.STD_DISABLED, !rule.disabled)

            act?.connection?.sendMessage(msg) { reply ->
                if (reply.hasErrors()) {
                    act?.runOnUiThread {
                        Toast.makeText(act, reply.error, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    rule.disabled = !rule.disabled
                    act?.runOnUiThread { adapter?.notifyDataSetChanged() }
                }
            }
        }

        val removeButton : () -> Pair<Int, String?> = {
            Pair(
                    R.drawable.ic_trash_can_outline,
                getString(R.string.remove)
            )
        }

        // Only the `stdid` is sent. On success the back stack is popped by name, inclusively,
        // which removes this screen and anything pushed above it.
        val onRemove : () -> Unit = {

            val msg = Message(true, Nova.CMD_REMOVEOBJ, intArrayOf(20, 5))
            msg.setStdId(rule.stdid)

            act?.connection?.sendMessage(msg) { reply ->
                if (reply.hasErrors()) {
                    act?.runOnUiThread {
                        Toast.makeText(act, reply.error, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    fragmentManager?.popBackStack("portfwdrule", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }

        // The third slot is null, so the header row gets only the toggle and remove buttons. Each
        // pair joins a label-and-icon supplier with its click action.
        cells.add(
                GenericSettingsAdapter.HeaderButtonsCellDescriptor(
                        Pair(toggleButton, onToggle),
                        Pair(removeButton, onRemove),
                        null
                )
        )

        cells.add(
                GenericSettingsAdapter.SeparatorCellDescriptor()
        )


        val protocolTitle = getString(R.string.settings_portfwd_protocol)
        // Any protocol value other than TCP or UDP is shown as "Other".
        val protocolValue = {
            when ( rule.proto ) {
                NatRule.TCP -> { "TCP" }
                NatRule.UDP -> { "UDP" }
                else -> { "Other" }
            }
        }
        val protocolClick = { }

        cells.add(
                GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                        protocolTitle, protocolValue, protocolClick
                )
        )

        val portTitle = getString(R.string.settings_portfwd_dst_ports)
        // Destination port formatting is left to `NatRule.dstPortStr()`.
        val portValue = {rule.dstPortStr()}
        val portClick = {}

        cells.add(
                GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                        portTitle, portValue, portClick
                )
        )

        val localAddrTitle = getString(R.string.settings_portfwd_local_addr)
        // The port is appended only when `toPortStr()` is not blank. An address A with port 8080
        // shows "A:8080"; with no port, only A.
        val localAddrValue = {
            val ip = rule.toAddressStr()
            val port = rule.toPortStr()
            if (port.isBlank()) {
                ip
            } else {
                "$ip:$port"
            }
        }

        cells.add(
                GenericSettingsAdapter.TwoLineInfoCellDescriptor(
                        localAddrTitle, localAddrValue
                )
        )

        cells.add(
                GenericSettingsAdapter.SeparatorCellDescriptor()
        )

        cells.add(
                GenericSettingsAdapter.SubtitleCellDescriptor(
                        getString(R.string.settings_portfwd_statistics_subtitle)
                )
        )


        // The statistics rows re-read the rule on every bind, so counters merged in by the poller
        // appear after each refresh.
        cells.add(
                GenericSettingsAdapter.OneLineCellDescriptor(
                        getString(R.string.settings_portfwd_bytes), { rule.statsBytesStr() }
                )
        )


        cells.add(
                GenericSettingsAdapter.OneLineCellDescriptor(
                        getString(R.string.settings_portfwd_spackets), { rule.statsPacketsStr() }
                )
        )

        cells.add(
                GenericSettingsAdapter.ButtonCellDescriptor(
                        getString(R.string.settings_portfwd_reset_statistics),

                        null
                )
        )

        cells.add(
                GenericSettingsAdapter.SeparatorCellDescriptor()
        )

        cells.add(
                GenericSettingsAdapter.HelpCellDescriptor(
                        getString(R.string.settings_portfwd_statistics_info)
                )
        )

        // Hands the finished list to the adapter, which the RecyclerView is given afterwards in
        // `onCreateView`.
        adapter?.setCells(cells)


    }

    override fun onPause() {
        // Stops polling while the screen is not in the foreground.
        poller?.stop()
        super.onPause()
    }

    override fun onResume() {
        // Starts polling again on return; `poller` is null for unsaved rules, so nothing happens
        // then.
        poller?.start()
        super.onResume()
    }

    companion object {

        /**
         * Builds the edit form for an existing or new rule without needing a fragment instance. It
         * pre-fills the fields from `rule` and attaches live validators. It sets `onSaveClick` to
         * return either `Message.error` with every problem found or a complete set or add command.
         * The two callbacks are stored on the dialog unchanged.
         */
        fun buildDialog(
                inflater: LayoutInflater,
                title: String,
                rule: NatRule,
                onSaveSuccess: (Message) -> Unit,
                onSaveError: (String) -> Unit,
                devices : SparseArray<Device>? = null
        ) : EditDialog {

            val view =  inflater.inflate( R.layout.dialog_portfwd, null)

            val descriptionText = view.findViewById<EditText>(R.id.descriptionText)
            val publicPortText = view.findViewById<EditText>(R.id.publicPortText)
            val localAddressText = view.findViewById<EditText>(R.id.localAddressText)
            val localPortText = view.findViewById<EditText>(R.id.localPortText)
            val publicPortError = view.findViewById<TextView>(R.id.publicPortError)
            val localAddressError = view.findViewById<TextView>(R.id.localAddressError)
            val localPortError = view.findViewById<TextView>(R.id.localPortError)
            val protocolSpinner = view.findViewById<Spinner>(R.id.protocolSpinner)
            val localPortBtn = view.findViewById<ImageView>(R.id.localPortBtn)
            val localAddressBtn = view.findViewById<ImageView>(R.id.localAddressBtn)
            val localAddressSpinner = view.findViewById<Spinner>(R.id.localAddressSpinner)

            // Error labels start hidden; the `checkErrors` calls below re-evaluate them against
            // the pre-filled text.
            publicPortError.visibility = View.GONE
            localAddressError.visibility = View.GONE
            localPortError.visibility = View.GONE

            // Whether the local-port field is visible decides whether a local port is checked and
            // saved, so this toggle also switches port mapping on or off.
            localPortBtn.setOnClickListener {
                if( localPortText.visibility == View.VISIBLE ) {
                    localPortText.collapse()
                    localPortBtn.setImageResource(
                            R.drawable.ic_keyboard_arrow_down_black_24dp
                    )
                } else {
                    localPortText.expand()
                    localPortBtn.setImageResource(
                            R.drawable.ic_keyboard_arrow_up_black_24dp
                    )
                }
            }

            val context = inflater.context

            // When a device map is given, the picker button is shown. Otherwise the button is
            // hidden and the address must be typed.
            devices?.let {

                localAddressBtn.visibility = View.VISIBLE
                localAddressBtn.setOnClickListener {

                    // The list is rebuilt on every click from the current map and keeps only
                    // non-dynamic devices. SparseArray is walked by index with `valueAt`.
                    val staticDevices = arrayListOf<Device>()

                    for ( i in 0 until devices.size()) {
                        val device = devices.valueAt(i)
                        if ( !device.isDynamic ) {
                            staticDevices.add( device )
                        }
                    }

                    localAddressSpinner.adapter = DeviceAdapter(context, staticDevices )
                    localAddressSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                        override fun onItemSelected(parent : AdapterView<*>?, view: View?, position: Int, id: Long ) {
                            // `position` indexes `staticDevices`, the same list given to
                            // `DeviceAdapter`, so the picked row and the device match.
                            val device = staticDevices[position]
                            localAddressText.setText( device.addressStr )
                        }
                        override fun onNothingSelected(parent : AdapterView<*>?) {
                        }
                    }
                    // Opens the spinner's dropdown directly, so the spinner acts only as a picker
                    // that fills the text field.
                    localAddressSpinner.performClick()
                }
            } ?: kotlin.run {
                localAddressBtn.visibility = View.GONE
            }

            // Position 0 is TCP and position 1 is UDP; the save handler maps the selected position
            // back the same way.
            protocolSpinner.adapter = ArrayAdapter<String>( context, android.R.layout.simple_list_item_1, arrayOf("TCP", "UDP"))



            // Any protocol other than TCP selects UDP, so saving a rule whose protocol showed as
            // "Other" writes UDP.
            if ( rule.proto == NatRule.TCP ) {
                protocolSpinner.setSelection(0)
            } else {
                protocolSpinner.setSelection(1)
            }

            descriptionText.setText( rule.comment )
            publicPortText.setText( rule.dstPortStr() )
            localAddressText.setText( rule.toAddressStr() )
            localPortText.setText( rule.toPortStr() )

            // A rule with `toPortSet` opens with the local-port field expanded and the arrow
            // pointing up; otherwise it starts collapsed.
            if ( rule.toPortSet ) {
                localPortText.visibility = View.VISIBLE
                localPortBtn.setImageResource(
                        R.drawable.ic_keyboard_arrow_up_black_24dp
                )
            } else {
                localPortText.visibility = View.GONE
                localPortBtn.setImageResource(
                        R.drawable.ic_keyboard_arrow_down_black_24dp
                )
            }

            val dialog = EditDialog(
                    context, title, view
            )

            // Accepts one or more ports or ranges separated by commas, with at most one space on
            // each side of a comma. For example, "80, 8000-8080" matches, while "80,,81" does not.
            val publicPortWatcher = dialog.makeEditDialogWatcher(
                    publicPortText.id, """(\d+(-\d+)?)((\s?,\s?)(\d+(-\d+)?))*""".toRegex(), false, { true }, publicPortError
            )
            publicPortText.addTextChangedListener( publicPortWatcher )
            publicPortWatcher.checkErrors( publicPortText.text.toString() )


            // The raw string is split over lines for readability; `trimIndent` and removing the
            // newlines join it back into one pattern of four dotted octets, each 0 to 255.
            val ipRange = """
            (([01]?\d\d?|2[0-4]\d|25[0-5])\.){3}
            ([01]?\d\d?|2[0-4]\d|25[0-5])
        """.trimIndent().replace("\n", "")

            // Accepts a single IPv4 address or two addresses joined by "-".
            val localAddressWatcher = dialog.makeEditDialogWatcher(
                    localAddressText.id, "$ipRange(-$ipRange)?".toRegex(), false, { true }, localAddressError
            )
            localAddressText.addTextChangedListener( localAddressWatcher )
            localAddressWatcher.checkErrors( localAddressText.text.toString() )


            // A single port or a range. This watcher also gets a condition that holds only while
            // the field is visible.
            val localPortWatcher = dialog.makeEditDialogWatcher(
                    localPortText.id, """\d+(-\d+)?""".toRegex(), true, { localPortText.visibility == View.VISIBLE }, localPortError
            )
            localPortText.addTextChangedListener( localPortWatcher )
            localPortWatcher.checkErrors( localPortText.text.toString() )

            dialog.onSaveSuccess = onSaveSuccess
            dialog.onSaveError = onSaveError

            // Starts from all of the rule's current fields, then adds the edited ones. Problems
            // are collected into `errors` instead of stopping at the first one, so the user sees
            // them all together.
            dialog.onSaveClick = {

                val msg = Message()
                msg.addFields( rule.buildFields() )

                msg.addField( Nova.STD_DISABLED, rule.disabled)
                msg.addField( Nova.STD_DESCR, descriptionText.text.toString())
                val proto = if ( protocolSpinner.selectedItemPosition == 0 ) NatRule.TCP else NatRule.UDP
                msg.addField( NovaIpt.PROTO_NOT, false)
                msg.addField( NovaIpt.PROTO_SET, true)
                msg.addField( NovaIpt.PROTO, proto)

                val errors = mutableListOf<String>()

                /*
                 * Validate destination ports
                 */
                val dstPortsR = mutableListOf<Int>()
                var x = 0
                val dstPorts = publicPortText.text.toString()
                val dstPortsL = dstPorts.replace(" ", "").split(",")

                if ( !dstPorts.isBlank() ) {

                    // Spaces are removed and the text is split on commas. Each entry adds a start
                    // and an end port, so "80, 8000-8080" becomes [80, 80, 8000, 8080]. The first
                    // invalid entry adds one error and ends the loop.
                    while (x < dstPortsL.size) {

                        val dstPort = dstPortsL[x]

                        if ( dstPort.contains("-") ) {

                            val dstPortL = dstPort.split("-")
                            if (dstPortL.size == 2 &&
                                    TextUtils.isDigitsOnly(dstPortL[0]) &&
                                    TextUtils.isDigitsOnly(dstPortL[1])
                            ) {
                                dstPortsR.add(dstPortL[0].toInt())
                                dstPortsR.add(dstPortL[1].toInt())
                            } else {
                                errors.add(context.getString(R.string.settings_portfwd_invalid_public_port))
                                break
                            }
                        } else {
                            // A single port is sent as a range with equal start and end
                            if ( TextUtils.isDigitsOnly(dstPort)) {
                                dstPortsR.add(dstPort.toInt())
                                dstPortsR.add(dstPort.toInt())
                            } else {
                                errors.add(context.getString(R.string.settings_portfwd_invalid_public_port))
                                break
                            }
                        }

                        x += 1
                    }

                    // Copies the flat start/end list into the IntArray sent as `DST_PORT`. This
                    // runs even after an error, but any error makes the handler return only the
                    // error message.
                    val arr = IntArray(dstPortsR.size)
                    x = 0
                    while (x < dstPortsR.size) {
                        arr[x] = dstPortsR[x]
                        x += 1
                    }

                    msg.addField(NovaIpt.DST_PORT_NOT, false)
                    msg.addField(NovaIpt.DST_PORT_SET, true)
                    msg.addField(NovaIpt.DST_PORT, arr)
                } else {
                    // An empty public-port field is reported as missing, separately from a
                    // malformed one.
                    errors.add(context.getString(R.string.settings_portfwd_missing_public_port))
                }


                val toDstIsRange : Boolean
                msg.addField(NovaNat.ADDR_SET, false)
                val toDst = localAddressText.text.toString()
                toDstIsRange = toDst.contains("-")

                if ( toDst.isBlank()) {

                    errors.add(context.getString(R.string.settings_portfwd_missing_local_address))

                } else if ( toDstIsRange ) {

                    // A range must split into exactly two parts, each a valid IPv4 address. Both
                    // ends are converted with `ipToBe32` and sent as start and end.
                    val toDstL = toDst.split("-")

                    if ( toDstL.size != 2 ||
                            !MtUtils.isIPv4(toDstL[0]) ||
                            !MtUtils.isIPv4(toDstL[1])
                    ) {
                        errors.add(context.getString(R.string.settings_portfwd_invalid_local_address))
                    } else {
                        val a = MtUtils.ipToBe32(toDstL[0])
                        val b = MtUtils.ipToBe32(toDstL[1])
                        msg.addField(NovaNat.ADDR_START, a)
                        msg.addField(NovaNat.ADDR_END, b)
                        msg.addField(NovaNat.ADDR_SET, true)
                    }
                } else {

                    if ( !MtUtils.isIPv4( toDst )) {
                        errors.add(context.getString(R.string.settings_portfwd_invalid_local_address))
                    } else {
                        // A single address is sent as a range whose start and end are equal.
                        val a = MtUtils.ipToBe32( toDst )
                        msg.addField(NovaNat.ADDR_START, a)
                        msg.addField(NovaNat.ADDR_END, a)
                        msg.addField(NovaNat.ADDR_SET, true)
                    }
                }

                msg.addField( NovaNat.PORT_SET, false)

                if ( localPortText.visibility == View.VISIBLE ) {

                    // Read only while the field is expanded. A collapsed field leaves `PORT_SET`
                    // as added false above, so the rule is saved without a local port.
                    val toPort = localPortText.text.toString()

                    val toPortIsRange = toPort.contains("-")

                    if (!toPort.isBlank()) {

                        if (toPortIsRange) {

                            // Both parts must be digits and the second must be non-empty. For
                            // example, "8000-8080" yields start 8000 and end 8080.
                            val toPortL = toPort.split("-")
                            if (toPortL.size != 2 ||
                                    !TextUtils.isDigitsOnly(toPortL[0]) ||
                                    !TextUtils.isDigitsOnly(toPortL[1]) ||
                                    toPortL[1].isEmpty()
                            ) {
                                errors.add(context.getString(R.string.settings_portfwd_invalid_local_port))
                            } else {
                                val a = toPortL[0].toInt()
                                val b = toPortL[1].toInt()
                                msg.addField( NovaNat.PORT_SET, true)
                                msg.addField( NovaNat.PORT_START, a)
                                msg.addField(NovaNat.PORT_END, b)

                            }
                        } else if (TextUtils.isDigitsOnly(toPort)) {
                            // A single local port is sent with `PORT_START` equal to `PORT_END`.
                            val a = toPort.toInt()
                            msg.addField( NovaNat.PORT_SET, true)
                            msg.addField( NovaNat.PORT_START, a)
                            msg.addField(NovaNat.PORT_END, a)
                        }
                    }
                }

                if (errors.isNotEmpty()) { Message.error(errors.joinToString("\n")) }
                else {

                    // A stored rule is updated in place with a set command; an unsaved one is
                    // added. Both use the same path, and the form's fields are merged into the new
                    // command message.
                    if (rule.stdid != -1) {
                        Message(true, Nova.CMD_SETOBJ, intArrayOf(20, 5)).also { it.merge( msg ) }
                    } else {
                        Message(true, Nova.CMD_ADDOBJ, intArrayOf(20, 5)).also { it.merge( msg ) }
                    }
                }
            }

            return dialog
        }
    }

    /**
     * Feeds the local-address spinner. `BaseAdapter` uses `getView` for the dropdown rows too, so
     * this layout is what the picker shows.
     */
    private class DeviceAdapter(val context : Context, val devices : List<Device>) : BaseAdapter() {

        private val mInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // A fresh row is inflated on every call; `convertView` is not reused.
            val view = mInflater.inflate(R.layout.simple_spinner_dropdown_image_item, parent, false)

            val item = getItem(position)

            val imageView = view.findViewById<ImageView>(R.id.icon)
            val textView = view.findViewById<TextView>(R.id.text1)

            imageView.setImageResource(item.iconRes)
            textView.text = item.displayName

            return view
        }

        override fun getItem(position: Int): Device {
            return devices[position]
        }

        override fun getItemId(position: Int): Long {
            // Row ids come from each device message's `stdId`.
            return devices[position].msg.stdId.toLong()
        }

        override fun getCount(): Int {
            return devices.size
        }
    }

}
