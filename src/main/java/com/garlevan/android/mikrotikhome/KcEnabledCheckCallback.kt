/*
 * Decides from a list of objects whether device detection (kcEnabled) is on. An object named
 * system-dummy counts as enabled and its id is saved. If detection is off, the dummy user is
 * created at once on a new config; otherwise it is created only after the user says yes in a
 * dialog shown on the UI thread.
 */
package com.garlevan.android.mikrotikhome

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaKc

@Suppress("PrivatePropertyName")
internal class KcEnabledCheckCallback(private val activity: RouterActivity) : (Message) -> Unit {

    override fun invoke(it: Message) {
        // Reset first so that a true value from an earlier reply does not carry over.
        activity.kcEnabled = false
        for (o in it.stdObjects) {
            // A missing name defaults to empty, so unnamed objects never match.
            if (o.get(Nova.STD_NAME, "") == "system-dummy") {
                activity.kcEnabled = true
                activity.sysDummyUserId = o.stdId
                // Stops at the first system-dummy object, so its id is the one saved.
                break
            }
            // A missing disabled flag counts as disabled. Once an earlier object has set kcEnabled
            // from its schedule, later objects are checked only for the system-dummy name.
            if (!activity.kcEnabled && !o.get(Nova.STD_DISABLED, true)) {
                // enabled unless every schedule field is empty
                activity.kcEnabled = o[NovaKc.TRU_SUN, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TRU_MON, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TRU_TUE, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TRU_WED, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TRU_THU, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TRU_FRI, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TRU_SAT, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TIME_SUN, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TIME_MON, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TIME_TUE, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TIME_WED, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TIME_THU, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TIME_FRI, IntArray(0)].isNotEmpty() ||
                        o[NovaKc.TIME_SAT, IntArray(0)].isNotEmpty()
            }
        }
        if (!activity.kcEnabled) {
            // On a new config the dummy user is created without asking.
            if (activity.isNewConfig())
                activity.createDummyUser { }
            else {
                activity.runOnUiThread {
                    val v: View = activity.layoutInflater.inflate(R.layout.dialog_message, null)
                    v.findViewById<TextView>(R.id.messageText).setText(R.string.device_detection_enable_message)
                    // Choosing no leaves kcEnabled false and creates nothing.
                    AlertDialog.Builder(activity, R.style.CustomRoundedAlertDialog)
                            .setView(v)
                            .setPositiveButton(R.string.yes) { _, _ -> activity.createDummyUser {} }
                            .setNegativeButton(R.string.no) { _, _ -> /*cancel*/ }
                            .show()
                }
            }

        }
    }


}
