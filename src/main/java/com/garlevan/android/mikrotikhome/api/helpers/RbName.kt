/*
 * Turns "^2" or "^3" in a router model name into a superscript digit for display, so "hAP ac^2"
 * becomes "hAP ac²".
 */
package com.garlevan.android.mikrotikhome.api.helpers

object RbName {
    fun getDisplayName(name: String) : String {
        if (name.contains("hAP ac^2")) {
            return name.replace("hAP ac^2", "hAP ac\u00B2")
        } else if (name.contains("hAP ac^3")) {
            return name.replace("hAP ac^3", "hAP ac\u00B3")
        } else {
            return name
        }
    }
}
