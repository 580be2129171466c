/*
 * Parses a version string of the router OS into major, minor, rc and fix numbers, and orders two
 * versions. Parsing runs once in init and only when MtUtils.isRosVersion accepts the string;
 * otherwise every number stays 0, while raw still keeps the text for toString. compare and
 * compareTo rank versions differently: compare puts a release without rc above the same release
 * with rc, while compareTo checks fix before rc and treats rc 0 as the lowest. below is built on
 * compareTo.
 */
package com.garlevan.android.mikrotikhome.api.connection

import com.garlevan.android.mikrotikhome.utils.MtUtils

class RosVersion(ver: String) {
    internal var raw: String = ver
    var major: Int = 0
        internal set
    var minor: Int = 0
        internal set
    var rc: Int = 0
        internal set
    var fix: Int = 0
        internal set

    init {
        if (MtUtils.isRosVersion(ver)) {
            // "6.45.2" splits into three parts and gives minor 45 and fix 2, and "7.1rc3" splits
            // into two parts. A one-part string leaves minor at 0.
            val verParts = ver.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            major = Integer.parseInt(verParts[0])
            if (verParts.size == 2) {
                // Any of the tags separates minor from the number after it, so "1rc3" and "1beta3"
                // both give minor 1 and rc 3, and "45" with no tag gives minor 45.
                val minorRcParts = verParts[1].split("(rc)|(beta)|(alpha)|(stable)|(development)".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (minorRcParts.size > 1) {
                    minor = Integer.parseInt(minorRcParts[0])
                    rc = Integer.parseInt(minorRcParts[1])
                } else {
                    minor = Integer.parseInt(verParts[1])
                }
            } else if (verParts.size == 3) {
                minor = Integer.parseInt(verParts[1])
                fix = Integer.parseInt(verParts[2])
            }
        }
    }

    /**
     * Equality compares only the four numbers, not raw, so two differently written strings that
     * parse to the same numbers are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RosVersion)
            return false
        return other.major == major && other.minor == minor && other.fix == fix && other.rc == rc
    }

    /**
     * Compares the sequence of versions
     *
     * @param eqIsTrue tells that when versions are equal should be returned true
     */
    @JvmOverloads
    fun compare(version: RosVersion?, eqIsTrue: Boolean = false): Boolean {
        // A null version counts as lower, so the result is true.
        if (version == null)
            return true
        if (major > version.major)
            return true
        else if (major < version.major)
            return false

        if (minor > version.minor)
            return true
        else if (minor < version.minor)
            return false

        // For 7.1 against 7.1rc3 the result is true, for 7.1rc2 against 7.1rc3 it is false, and
        // 7.1rc3 against itself is true only with eqIsTrue.
        return if (version.rc > 0) {
            if (rc == 0) {
                true
            } else if (eqIsTrue) {
                rc >= version.rc
            } else {
                rc > version.rc
            }
        } else if (rc > 0) {
            false
        } else if (eqIsTrue) {
            fix >= version.fix
        } else {
            fix > version.fix
        }
    }

    /**
     * For 7.1rc3 against 7.1 the result is 1, because rc 3 is greater than 0, which is the reverse
     * of what compare gives.
     */
    operator fun compareTo(r: RosVersion): Int {
        if (this.major != r.major) {
            return if (major > r.major) 1 else -1
        }

        if (this.minor != r.minor) {
            return if (minor > r.minor) 1 else -1
        }

        if (this.fix != r.fix) {
            return if (fix > r.fix) 1 else -1
        }

        if (this.rc != r.rc) {
            return if (rc > r.rc) 1 else -1
        }

        return 0
    }

    override fun toString(): String {
        return raw
    }

    /**
     * On a 6.49 instance, below("7.0") returns true.
     */
    fun below(ver: String): Boolean {
        return compareTo(RosVersion(ver)) < 0
    }
}
