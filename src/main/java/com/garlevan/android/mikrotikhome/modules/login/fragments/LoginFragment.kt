/*
 * Shows a connect screen for one router and either prefills it from saved login details or a
 * discovered board, or switches it to manual address entry. onCreateView binds the views, picks
 * the prefill source, and wires three buttons. The connect button packs the address, user,
 * password and identity into an intent for RouterActivity. Before launching, it saves those four
 * values in the "login" preferences or removes them, depending on the remember switch. The
 * discover button swaps this fragment for DiscoveryFragment in the activity's container.
 */
package com.garlevan.android.mikrotikhome.modules.login.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.RouterActivity
import com.garlevan.android.mikrotikhome.modules.common.models.Routerboard
import com.garlevan.android.mikrotikhome.views.expand

class LoginFragment : Fragment() {

    /**
     * Like loginDetails and macMode, this must be assigned before onCreateView runs, because the
     * prefill choice is made only there.
     */
    var routerBoard: Routerboard? = null
    var loginDetails: LoginDetails? = null
    /**
     * Only used when prefilling from routerBoard: true shows its mac as the address, false shows
     * its ip.
     */
    var macMode = false

    var addrInputLayout: TextInputLayout? = null
    var addressEditText: EditText? = null
    var connectManuallyBtn: TextView? = null
    var discoverDevicesBtn: TextView? = null

    var userEditText: EditText? = null
    var passwordEditText: EditText? = null
    var identityText: TextView? = null
    var addressText: TextView? = null
    var connectBtn: Button? = null
    var rememberSwitch: Switch? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_connect, container, false)
        identityText = rootView.findViewById(R.id.identityText)
        addressText = rootView.findViewById(R.id.addressText)
        userEditText = rootView.findViewById(R.id.userEditText)
        passwordEditText = rootView.findViewById(R.id.passwordEditText)

        addrInputLayout = rootView.findViewById(R.id.addrInputLayout)
        addressEditText = rootView.findViewById(R.id.addressEditText)
        connectManuallyBtn = rootView.findViewById(R.id.connectManuallyBtn)
        discoverDevicesBtn = rootView.findViewById(R.id.discoverDevicesBtn)
        connectBtn = rootView.findViewById(R.id.connectBtn)
        rememberSwitch = rootView.findViewById(R.id.rememberSwitch)

        // With neither source set, the screen starts in manual mode. Saved loginDetails win over
        // routerBoard when both are present.
        if (routerBoard == null && loginDetails == null) {
            showManualInputs()
        } else {
            if (loginDetails != null) {
                // Each null field falls back to a fixed default, so a saved entry with only addr
                // still shows the default identity and user and an empty password.
                identityText?.text = if (loginDetails?.iden != null) loginDetails?.iden else "MikroTik"
                addressText?.text = if (loginDetails?.addr != null) loginDetails?.addr else "192.168.88.1"
                addressEditText?.setText(if (loginDetails?.addr != null) loginDetails?.addr else "192.168.88.1")
                userEditText?.setText(if (loginDetails?.user != null) loginDetails?.user else "admin")
                passwordEditText?.setText(if (loginDetails?.pass != null) loginDetails?.pass else "")
                // Turned on so that connecting again keeps the saved entry rather than clearing
                // it.
                rememberSwitch?.isChecked = true
            } else {

                // This branch fills only identity and address; the user and password fields keep
                // whatever the layout gives them.
                identityText?.text = if (routerBoard?.identity != null) routerBoard?.identity else "MikroTik"
                addressText?.text = if (macMode) {
                    if (routerBoard?.mac != null) routerBoard?.mac else "192.168.88.1"
                } else {
                    if (routerBoard?.ip != null) routerBoard?.ip else "192.168.88.1"
                }
                // The editable address copies the address just shown, so for a board in mac mode
                // the mac is what gets sent.
                addressEditText?.setText(if (addressText?.text != null) addressText?.text else "192.168.88.1")
            }
        }


        connectManuallyBtn?.setOnClickListener {
            showManualInputs()
        }

        discoverDevicesBtn?.setOnClickListener {
            val fragment = DiscoveryFragment()
            val fm = activity?.supportFragmentManager
            val ft = fm?.beginTransaction()
            ft?.replace(R.id.container, fragment)?.commit()
        }

        connectBtn?.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("addr", "${addressEditText?.text?.trim()}")
            bundle.putString("user", "${userEditText?.text}")
            bundle.putString("pass", "${passwordEditText?.text}")
            // The identity comes from the label, not an input, so after showManualInputs it is
            // always the fixed default string.
            bundle.putString("iden", "${identityText?.text}")

            val intent = Intent(activity, RouterActivity::class.java)
            intent.putExtras(bundle)

            activity?.apply {
                val loginPrefs: SharedPreferences? = getSharedPreferences("login", Context.MODE_PRIVATE)
                loginPrefs?.edit()?.apply {
                    // The switch state decides both cases: checked overwrites all four keys,
                    // unchecked deletes them. Each path commits with one apply() call.
                    if (rememberSwitch?.isChecked == true) {
                        putString("addr", "${addressEditText?.text}")
                        putString("user", "${userEditText?.text}")
                        putString("pass", "${passwordEditText?.text}")
                        putString("iden", "${identityText?.text}")
                    } else {
                        remove("addr")
                        remove("user")
                        remove("pass")
                        remove("iden")
                    }
                }?.apply()
            }

            // Started after the preferences edit is queued, so the saved values reflect exactly
            // what this connect sends.
            startActivity(intent)
        }

        return rootView
    }

    // Opens the router screen in stub mode with the entered connection details.
    private fun launchStubLogin(fragment: LoginFragment, view: View): Boolean {
        val bundle = Bundle()
        bundle.putString("addr", "${fragment.addressEditText?.text?.trim()}")
        bundle.putString("user", "${fragment.userEditText?.text}")
        bundle.putString("pass", "${fragment.passwordEditText?.text}")
        bundle.putString("iden", "${fragment.identityText?.text}")
        // This flag is the only extra the stub launch adds compared with the connect button's
        // intent.
        bundle.putBoolean("stub", true)
        val intent = Intent(fragment.activity, RouterActivity::class.java)
        intent.putExtras(bundle)
        fragment.startActivity(intent)
        return true
    }

    /**
     * Calls expand on the address input layout and hides the read-only address label and the
     * manual button. INVISIBLE keeps their layout space. It also resets the identity label.
     */
    private fun showManualInputs() {
        addrInputLayout?.expand()
        addressText?.visibility = View.INVISIBLE
        connectManuallyBtn?.visibility = View.INVISIBLE
        identityText?.text = "MikroTik"
    }
}
