/*
 * Entry activity that picks the first screen. If saved login preferences exist, it opens a
 * LoginFragment prefilled from them; otherwise it opens a DiscoveryFragment. It then sets the
 * status-bar colour and stores the screen density for code without a Context.
 */
package com.garlevan.android.mikrotikhome

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garlevan.android.mikrotikhome.modules.login.fragments.DiscoveryFragment
import com.garlevan.android.mikrotikhome.modules.login.fragments.LoginDetails
import com.garlevan.android.mikrotikhome.modules.login.fragments.LoginFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences("login", Context.MODE_PRIVATE)

        // Only "addr" is checked. Missing other keys fall back to defaults, for example "user"
        // becomes "admin" and "pass" becomes "".
        if (prefs.contains("addr")) {
            val ld = LoginDetails(
                    prefs.getString("addr", "192.168.88.1")!!,
                    prefs.getString("user", "admin")!!,
                    prefs.getString("pass", "")!!,
                    prefs.getString("iden", "MikroTik")!!)

            val fragment = LoginFragment()
            fragment.loginDetails = ld
            // Using replace keeps a single fragment in the container.
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        } else {
            val fragment = DiscoveryFragment()
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        }

        // Clearing translucency and enabling system-bar backgrounds are both needed for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.mikrotik_gray_100))

        DENSITY = resources.displayMetrics.density
    }

    companion object {
        /**
         * Stays 1f until onCreate runs; afterwards it holds the display's density, for example 2.0
         * on an xhdpi screen.
         */
        var DENSITY = 1f
    }
}
