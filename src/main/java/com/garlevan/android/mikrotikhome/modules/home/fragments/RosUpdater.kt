/*
 * Drives an upgrade download. start sends the download command, and once it is answered, loop
 * schedules a single poll 500 ms later on the shared Timer. Each reply updates the downloading and
 * finished flags. While downloading, the percent in the status text goes to onProgress and another
 * poll is scheduled; otherwise onProgress gets 100 or 0 and the timer is cancelled.
 */
package com.garlevan.android.mikrotikhome.modules.home.fragments

import com.garlevan.android.mikrotikhome.api.connection.Connection
import com.garlevan.android.mikrotikhome.api.message.Message
import com.garlevan.android.mikrotikhome.api.nova.Nova
import com.garlevan.android.mikrotikhome.api.nova.NovaPacman
import com.garlevan.android.mikrotikhome.api.nova.NovaSystem
import java.util.Timer
import java.util.TimerTask

class RosUpdater(val connection: Connection?, val onProgress: (Int, String)->Unit) {
    private var updateTimerTask: TimerTask? = null
    /**
     * Starts true so the first poll runs; each reply overwrites it.
     */
    private var downloading = true
    private var lastProgress = 0
    private var finished = false
    private var disconnect = true
    private var updateTimer = Timer()

    fun start() {

        val download =
                Message(
                        true, NovaPacman.CMD_DOWNLOAD,
                        intArrayOf(24, NovaSystem.syst.ID_UPGRADE)
                )

        connection?.sendMessage(download) {
            loop()
        }
    }

    // Polls the upgrade state every 500 ms while the download is running
    private fun loop() {
        val task = object : TimerTask() {
            override fun run() {
                // Once a reply clears downloading or sets finished, a poll that fires later sends
                // nothing.
                if (downloading && !finished) {
                    val message = Message(true, Nova.CMD_GET,
                        intArrayOf(24, NovaSystem.syst.ID_UPGRADE))
                    connection?.sendMessage(message) {
                        downloading = it[NovaPacman.STATE, -1] == NovaPacman.STATE_DOWNLOADING
                        finished = it[Nova.STD_FINISHED, false]
                        downloading = it[NovaPacman.STATE, -1] == NovaPacman.STATE_DOWNLOADING
                        val status = it[NovaPacman.UPGRADE_STATUS, ""]
                        if(downloading) {
                            // Takes the first one-to-three-digit number followed by a percent sign
                            // in the status, e.g. "Downloading 42%" gives 42; no match gives 0.
                            lastProgress = Regex("""\d{1,3}%""").find(status)
                                    ?.groupValues?.firstOrNull()
                                    ?.replace("%", "")?.toInt() ?: 0
                            onProgress(lastProgress, status)
                            loop()
                        } else if(finished) {
                            onProgress(100, "")
                            // A cancelled Timer accepts no further tasks, so this instance cannot
                            // poll again.
                            updateTimer.cancel()
                        } else {
                            // In this branch the reply shows neither downloading nor finished, so
                            // progress drops to 0 and the raw status text is passed on.
                            onProgress(0, status)
                            updateTimer.cancel()
                        }
                    }
                }
            }
        }
        updateTimerTask = task

        updateTimer.schedule(task, 500)
    }
}
