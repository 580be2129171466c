package com.garlevan.android.mikrotikhome

import android.util.Log

import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaQs

import kotlin.jvm.internal.Ref

internal class DetectQsModeCallback(val mode: Int, val activity: RouterActivity, val tmpmode: Ref.IntRef) : (Message) -> Unit {

    /**
     * If the reply says enabled, that mode is kept and polling starts. If it says disabled, or the
     * flag is missing (the default is true), the next mode index is tried.
     */
    override fun invoke(it: Message) {
        if (!it.get(Nova.STD_DISABLED, true)) {
            Log.d("QSDET", "detected mode: " + NovaQs.QsMode.values()[mode])
            activity.qsmode = tmpmode.element
            activity.startQsPoller()
        } else {
            activity.detectQsMode(tmpmode.element + 1)
        }
    }

}
