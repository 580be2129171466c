/*
 * Presents the router settings menu: most LinearLayout rows open a settings fragment in
 * R.id.fragment_container, and one row opens a store page. onCreateView inflates the layout, looks
 * up the rows and routes most clicks to onClick. onClick maps the clicked view id to a fragment
 * and a back-stack name, then passes them to openSettingsFragment. The quick-setup row has its own
 * listener. Each time the fragment resumes, onResume shows or hides the wireless, mobile and
 * internet rows based on act's hardware checks, which relies on onCreateView having set those
 * lateinit fields first.
 */
package com.garlevan.android.mikrotikhome.modules.more.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProviders
import com.garlevan.android.mikrotikhome.R
import com.garlevan.android.mikrotikhome.modules.common.fragmetns.MtFragment
import com.garlevan.android.mikrotikhome.modules.kidcontrol.fragments.KidControlFragment
import com.garlevan.android.mikrotikhome.modules.more.models.MoreViewModel

class MoreFragment : MtFragment(), View.OnClickListener {

    private lateinit var moreViewModel: MoreViewModel
    /**
     * These three rows are kept as fields because onResume changes them; onCreateView assigns them
     * before onResume runs, so reading them there does not throw.
     */
    private lateinit var wirelessButton : LinearLayout
    private lateinit var mobileButton  : LinearLayout
    private lateinit var internetButton : LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        moreViewModel = ViewModelProviders.of(this).get(MoreViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_more, container, false)

        wirelessButton = root.findViewById(R.id.wirelessLayout)
        mobileButton = root.findViewById(R.id.mobileLayout)
        internetButton = root.findViewById(R.id.internetLayout)
        val kidcontrolButton = root.findViewById<LinearLayout>(R.id.kidcontrolLayout)
        val dhcpButton = root.findViewById<LinearLayout>(R.id.dhcpLayout)
        val portfwdButton = root.findViewById<LinearLayout>(R.id.portfwdLayout)
        val vpnButton = root.findViewById<LinearLayout>(R.id.vpnLayout)
        val systemButton = root.findViewById<LinearLayout>(R.id.systemLayout)
        val aboutButton = root.findViewById<LinearLayout>(R.id.aboutLayout)

        val proButton = root.findViewById<LinearLayout>(R.id.proLayout)

        // The quick-setup row is handled here rather than in onClick; it replaces the container
        // with a new MtQsFragment under the back-stack name qs_page1.
        root.findViewById<LinearLayout>(R.id.qsLayout).setOnClickListener {
            val currentFragment = MtQsFragment()
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.fragment_container, currentFragment)
                ?.addToBackStack("qs_page1")
                ?.commit()
        }


        kidcontrolButton.setOnClickListener(this)
        portfwdButton.setOnClickListener(this)
        wirelessButton.setOnClickListener(this)
        mobileButton.setOnClickListener(this)
        internetButton.setOnClickListener(this)
        vpnButton.setOnClickListener(this)
        dhcpButton.setOnClickListener(this)
        systemButton.setOnClickListener(this)
        aboutButton.setOnClickListener(this)
        proButton.setOnClickListener(this)

        return root
    }

    /**
     * Replaces the container and records the transaction under the given back-stack name, so back
     * navigation returns to this menu; when the fragment has no activity, the safe calls make this
     * do nothing.
     */
    private fun openSettingsFragment(fragment : MtFragment, backstack : String){
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.fragment_container, fragment)
            ?.addToBackStack(backstack)
            ?.commit()
    }

    override fun onResume() {
        super.onResume()

        //if not correct hw then disable
        act?.also {
            // The wireless row is hidden only when act is present and reports no wireless; nothing
            // here makes it visible again.
            if (!it.qsHasWireless()){
                //disable button
                wirelessButton.visibility = LinearLayout.GONE
            }
        }

        //check if there is modem
        if (act?.qsHasLte() == false){
            //disable button
            mobileButton.visibility = LinearLayout.GONE
            internetButton.visibility = LinearLayout.VISIBLE
        } else {
            // This branch also covers a null act, because null == false is false, so the mobile
            // row is shown and the internet row hidden; when qsHasLte returns false, the two rows
            // swap.
            mobileButton.visibility = LinearLayout.VISIBLE
            internetButton.visibility = LinearLayout.GONE
        }

    }

    override fun onClick(v: View?) {

        // The row id picks the fragment to open; a null view or an unknown id matches no branch
        // and does nothing.
        when(v?.id){
            R.id.kidcontrolLayout -> {
                openSettingsFragment(KidControlFragment(), "kidcontrol")
            }
            R.id.portfwdLayout -> {
                openSettingsFragment(PortFwdFragment(), "portfwd")
            }
            R.id.wirelessLayout -> {
                //wireless settings
                openSettingsFragment(WirelessSettingsFragment(), "wireless")
            }
            R.id.mobileLayout -> {
                openSettingsFragment(LteSettingsFragment(), "lte")
            }
            R.id.internetLayout -> {
                openSettingsFragment(InternetSettingsFragment(), "internet")
            }
            R.id.vpnLayout -> {
                openSettingsFragment(VpnSettingsFragment(), "vpn")
            }
            R.id.dhcpLayout -> {
                openSettingsFragment(LanSettingsFragment(), "dhcp")
            }
            R.id.systemLayout -> {
                openSettingsFragment(SystemSettingsFragment(), "system")
            }
            R.id.aboutLayout -> {
                openSettingsFragment(AboutRouterFragment(), "about")
            }
            R.id.proLayout -> {
                // The store app link is tried first; if no activity can handle that scheme, the
                // ActivityNotFoundException handler opens the same listing as a web address.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.garlevan.android.tikapp")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.garlevan.android.tikapp")
                        )
                    )
                }
            }
        }
    }
}
