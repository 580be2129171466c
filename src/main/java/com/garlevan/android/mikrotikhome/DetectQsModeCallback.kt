/*
 * Probes one quick-set mode. If the reply is not disabled, where a missing flag counts as
 * disabled, the candidate is stored and polling starts. Otherwise detection moves on to the next
 * mode number.
 */
package com.garlevan.android.mikrotikhome

import android.util.Log

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaQs

internal class DetectQsModeCallback(val mode: Int, val activity: RouterActivity, val candidateMode: Int) : (Message) -> Unit {

    override fun invoke(it: Message) {
        if (!it.get(Nova.STD_DISABLED, true)) {
            Log.d("QSDET", "detected mode: " + NovaQs.QsMode.values()[mode])
            activity.qsmode = candidateMode
            activity.startQsPoller()
        } else {
            activity.detectQsMode(candidateMode + 1)
        }
    }

}
