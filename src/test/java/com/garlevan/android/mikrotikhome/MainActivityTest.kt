/*
 * Checks what MainActivity shows on start. With no saved login it shows the discovery screen. When
 * the "login" shared preferences hold a login, it shows a prefilled login form. After a
 * manual-connect tap, it shows the address field.
 */
package com.garlevan.android.mikrotikhome

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Idling the main looper after setup runs the work posted during start, so the views have
     * settled before any assertion.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { ShadowLooper.idleMainLooper() }

    @Test
    fun withoutASavedLoginTheStartShowsDiscovery() {
        val act = start()
        assertEquals("0 devices found", act.findViewById<TextView>(R.id.subtitleText).text.toString())
        assertTrue(act.findViewById<TextView>(R.id.titleColored).text.isNotEmpty())
        assertEquals(View.VISIBLE, act.findViewById<TextView>(R.id.connectManuallyBtn).visibility)
    }

    @Test
    fun aSavedAddressOpensTheLoginScreenPrefilled() {
        // Written with commit() before the activity is built, so the address, user, password and
        // identity are already stored when it reads them. Robolectric gives each test a fresh
        // application, so these values do not reach the other tests.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
            .putString("addr", "127.0.0.1:8291").putString("user", "admin").putString("pass", "secret")
            .putString("iden", "Attic").commit()
        val act = start()
        assertEquals("Attic", act.findViewById<TextView>(R.id.identityText).text.toString())
        assertEquals("127.0.0.1:8291", act.findViewById<TextView>(R.id.addressText).text.toString())
        assertEquals("admin", act.findViewById<EditText>(R.id.userEditText).text.toString())
        assertEquals("secret", act.findViewById<EditText>(R.id.passwordEditText).text.toString())
        // A saved login also turns the remember switch on.
        assertTrue(act.findViewById<Switch>(R.id.rememberSwitch).isChecked)
    }

    @Test
    fun connectManuallyShowsTheAddressField() {
        val act = start()
        act.findViewById<TextView>(R.id.connectManuallyBtn).performClick()
        ShadowLooper.idleMainLooper()
        val login = act.supportFragmentManager.fragments.last().requireView()
        assertEquals(View.VISIBLE, login.findViewById<TextInputLayout>(R.id.addrInputLayout).visibility)
        // The login form's own manual-connect button becomes INVISIBLE, not GONE, once the address
        // field is shown.
        assertEquals(View.INVISIBLE, login.findViewById<TextView>(R.id.connectManuallyBtn).visibility)
    }
}
