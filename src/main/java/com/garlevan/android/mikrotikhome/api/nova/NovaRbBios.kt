/*
 * Names RouterBoard BIOS ids for firmware, current version, model string and serial number.
 */
package com.garlevan.android.mikrotikhome.api.nova

/*
** RouterBoard BIOS
*/

object NovaRbBios {
    val ID_FIRMWARE      = 0x01

    val VER_CURRENT      = Nova.string_id(0x02)

    val RB_MODEL_STR     = Nova.string_id(0x05)
    val SER_NUM          = Nova.string_id(0x04)
}
