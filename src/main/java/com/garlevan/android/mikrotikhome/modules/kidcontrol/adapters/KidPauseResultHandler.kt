package com.garlevan.android.mikrotikhome.modules.kidcontrol.adapters

import android.widget.Toast
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.modules.more.models.Kid

/**
 * Handles the response to a pause change: on error, restores the kid's
 * paused state, rebuilds the list and shows the error message.
 */
internal class KidPauseResultHandler(
    private val kid: Kid,
    private val paused: Boolean,
    private val adapter: KidAdapter
) : (Message) -> Unit {

    override fun invoke(message: Message) {
        if (message.hasErrors()) {
            // Reverts to the state given at construction; a successful reply leaves the kid
            // unchanged.
            kid.paused = paused
            // If the activity is gone, nothing is rebuilt, shown or notified.
            adapter.frag.act?.runOnUiThread {
                adapter.buildList()
                Toast.makeText(adapter.frag.act, message.getError(), Toast.LENGTH_SHORT).show()
                adapter.notifyDataSetChanged()
            }
        }
    }
}
