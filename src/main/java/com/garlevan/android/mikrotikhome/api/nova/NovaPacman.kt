package com.garlevan.android.mikrotikhome.api.nova

/*
** Pacman (package manager)
** Handles package download and upgrade
*/

object NovaPacman {
    // parameter ids
    val NAME         = Nova.string_id(0x01)
    val VERSION      = Nova.string_id(0x02)
    val BUILD        = Nova.u32_id(0x03)

    /**
     * State and command values are bare Ints, not Nova ids, so they are payload values rather than
     * parameter keys.
     */
    val STATE_UPDATE = 0
    val STATE_READYTOUPGRADE = 1
    val STATE_DOWNLOADING  = 2

    val CMD_DOWNLOAD = 1
    val CMD_CANCELDOWNLOAD = 2
    val CMD_DOWNLOADANDUPGRADE = 3
    val CMD_CHECK = 4

    val CUR_VERSION = Nova.string_id(1) // Current system version.
    val LATEST_VERSION = Nova.string_id(2) // Latest version.
    val UPGRADE_STATUS = Nova.string_id(3) // Upgrade status.
    val UPGRADE_MSG = Nova.string_id(4) // Upgrade message.
    val STATE = Nova.u32_id(5) // Current Pacman state.
}
