package com.garlevan.android.mikrotikhome

import RouterStub
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.garlevan.android.mikrotikhome.modules.home.fragments.HomeFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * A router stand-in on a free port and the way a user reaches it: the start screen, "connect
 * manually", address, user and password, Connect. close() ends the activities and the stand-in.
 */
class RouterSession {
    val router: RouterStub = RouterStub(0, "stubs/router/router.txt")
    private val started = mutableListOf<ActivityController<*>>()

    fun start() = apply { router.start() }

    fun logIn(password: String = "secret", remember: Boolean = false): RouterActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        main.findViewById<TextView>(R.id.connectManuallyBtn).performClick()
        ShadowLooper.idleMainLooper()
        val login = main.supportFragmentManager.fragments.last().requireView()
        login.findViewById<EditText>(R.id.addressEditText).setText("127.0.0.1:${router.getPort()}")
        login.findViewById<EditText>(R.id.userEditText).setText("admin")
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<Switch>(R.id.rememberSwitch).isChecked = remember
        login.findViewById<Button>(R.id.connectBtn).performClick()
        val intent: Intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(RouterActivity::class.java, intent).setup().also { started.add(it) }.get()
    }

    fun close() {
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        router.stop()
    }

    companion object {
        /** Runs the main looper until done() holds, at most the given seconds. */
        fun waitFor(seconds: Int, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                if (done()) return true
                Thread.sleep(50)
            }
            return false
        }

        /** The connecting screen is gone and the Home tab shows with the bottom bar. */
        fun atHome(act: RouterActivity) =
            act.findViewById<View>(R.id.connectingLayout).visibility == View.GONE &&
                act.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE &&
                act.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment

        fun text(act: RouterActivity, id: Int) = act.findViewById<TextView?>(id)?.text?.toString() ?: ""
    }
}

/** The shown TextView with that text (and that id, when one is given), or null. */
fun shownText(root: View, text: String, id: Int = View.NO_ID): TextView? =
    textsIn(root).firstOrNull { it.isShown && it.text.toString() == text && (id == View.NO_ID || it.id == id) }

/** The texts under a view. */
fun textsIn(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is android.view.ViewGroup -> (0 until v.childCount).flatMap { textsIn(v.getChildAt(it)) }
    else -> emptyList()
}

/** The text on the screen, if shown. */
fun shown(act: RouterActivity, text: String): TextView? = shownText(act.window.decorView, text)

/** Taps what the user taps to reach a text: its nearest view with a click listener. */
fun tap(v: TextView?) = generateSequence(v as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
