package com.garlevan.android.mikrotikhome.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

/**
 * Byte, address, version, size and time helpers shared by the protocol code and the screens.
 *
 * IPv4 addresses travel as "be32" ints whose low byte is the first octet: 192.168.88.10 is
 * 0x0A58A8C0. Netmasks use the same order.
 */
object MtUtils {
    @JvmField
    val tzZero: TimeZone = TimeZone.getTimeZone("UTC")

    private val ipv4Regex = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val macRegex = Regex("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$")
    private val snRegex = Regex("^[0-9A-Za-z]{12}$")
    private val rosVersionRegex = Regex("^\\d{1,9}(\\.\\d{1,9}((rc|beta|alpha|stable|development)\\d{1,9})?|\\.\\d{1,9}\\.\\d{1,9})?$")
    private val random = Random()

    @JvmStatic
    fun merge(a: ByteArray?, b: ByteArray?): ByteArray = (a ?: ByteArray(0)) + (b ?: ByteArray(0))

    /** Drops the first n bytes. */
    @JvmStatic
    fun eraseFirst(a: ByteArray, n: Int): ByteArray = a.copyOfRange(minOf(n, a.size), a.size)

    @JvmStatic
    fun reverseArray(a: ByteArray): ByteArray = a.reversedArray()

    /** One char per byte, as b & 0xFF. */
    @JvmStatic
    fun byteArrayToString(a: ByteArray): String = String(CharArray(a.size) { (a[it].toInt() and 0xFF).toChar() })

    @JvmStatic
    fun hexStringToByteArray(s: String): ByteArray =
        ByteArray(s.length / 2) { ((Character.digit(s[it * 2], 16) shl 4) + Character.digit(s[it * 2 + 1], 16)).toByte() }

    @JvmStatic
    fun isMac(s: String?): Boolean = s != null && macRegex.matches(s)

    /** "AA:BB:CC:DD:EE:FF" (or with '-') to its 6 bytes. */
    @JvmStatic
    fun addressToBytes(mac: String): ByteArray =
        mac.split(':', '-').map { it.toInt(16).toByte() }.toByteArray()

    @JvmStatic
    fun macBytesToHex(mac: ByteArray?): String =
        mac?.joinToString(":") { String.format("%02X", it.toInt() and 0xFF) } ?: ""

    @JvmStatic
    fun ipv6BytesToHex(a: ByteArray): String =
        (0 until a.size / 2).joinToString(":") {
            Integer.toHexString(((a[it * 2].toInt() and 0xFF) shl 8) or (a[it * 2 + 1].toInt() and 0xFF))
        }

    @JvmStatic
    fun randomMac(): ByteArray = ByteArray(6).also { random.nextBytes(it) }

    /** A router serial number: a bare 12-character name that is reached as <sn>.DNS_DOMAIN. */
    @JvmStatic
    fun isSn(s: String?): Boolean = s != null && snRegex.matches(s) && s.any { it.isDigit() } && s.any { it.isLetter() }

    @JvmStatic
    fun isIPv4(s: String?): Boolean = s != null && ipv4Regex.matches(s)

    @JvmStatic
    fun isIPv6(s: String?): Boolean {
        if (s == null || !s.contains(':') || !s.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' })
            return false
        val parts = s.split("::")
        if (parts.size > 2)
            return false
        val groups = parts.flatMap { p -> if (p.isEmpty()) emptyList() else p.split(':') }
        val last = groups.lastOrNull()
        val v4 = last != null && isIPv4(last)
        val hex = if (v4) groups.dropLast(1) else groups
        if (hex.any { it.isEmpty() || it.length > 4 || it.contains('.') })
            return false
        val count = hex.size + if (v4) 2 else 0
        return if (parts.size == 2) count < 8 else count == 8
    }

    /** Digits with an optional leading minus. */
    @JvmStatic
    fun isNumeric(s: String?): Boolean = s != null && s.matches(Regex("^-?\\d+$"))

    @JvmStatic
    fun isRosVersion(s: String?): Boolean = s != null && rosVersionRegex.matches(s)

    @JvmStatic
    fun be32toIp(be: Int): String =
        "${be and 0xFF}.${(be ushr 8) and 0xFF}.${(be ushr 16) and 0xFF}.${(be ushr 24) and 0xFF}"

    /** The be32 form of an IPv4 address; 0 when it is not one. */
    @JvmStatic
    fun ipToBe32(ip: String?): Int {
        if (!isIPv4(ip))
            return 0
        return ip!!.split('.').foldIndexed(0) { i, acc, o -> acc or (o.toInt() shl (8 * i)) }
    }

    /** The be32 netmask of a prefix length: 24 gives 255.255.255.0. */
    @JvmStatic
    fun len2netmask(len: Int): Int = if (len <= 0) 0 else Integer.reverseBytes(-1 shl (32 - minOf(len, 32)))

    /** "a.b.c.d/len" or "a.b.c.d-e.f.g.h". */
    @JvmStatic
    fun isIPv4Network(s: String): Boolean {
        val cidr = s.split('/')
        if (cidr.size == 2)
            return isIPv4(cidr[0].trim()) && isNumeric(cidr[1].trim()) && cidr[1].trim().toInt() in 0..32
        val range = s.split('-')
        return range.size == 2 && isIPv4(range[0].trim()) && isIPv4(range[1].trim())
    }

    /** Shows a low-high pair as "a.b.c.d/len" when it is exactly one network, else "low-high". */
    @JvmStatic
    fun be32toRange(low: Int, high: Int): String {
        for (len in 0..32) {
            val mask = len2netmask(len)
            if ((low and mask.inv()) == 0 && (low or mask.inv()) == high)
                return "${be32toIp(low)}/$len"
        }
        return "${be32toIp(low)}-${be32toIp(high)}"
    }

    @JvmStatic
    fun humanReadableByteCount(bytes: Long, si: Boolean): String =
        humanReadable(bytes, if (si) 1000 else 1024, "B") { exp -> if (si) "kMGTPE"[exp - 1] + "B" else "KMGTPE"[exp - 1] + "iB" }

    /** A rate in bits per second: "1.5 Mbps". */
    @JvmStatic
    fun humanReadableByteRate(bps: Long, si: Boolean): String =
        humanReadable(bps, if (si) 1000 else 1024, "bps") { exp -> "kMGTPE"[exp - 1] + "bps" }

    /** value below unit as "<value> <plain>"; else scaled by unit with one decimal and suffix(exp). */
    private fun humanReadable(value: Long, unit: Int, plain: String, suffix: (Int) -> String): String {
        if (value < unit)
            return "$value $plain"
        var scaled = value.toDouble()
        var exp = 0
        while (scaled >= unit && exp < 6) {
            scaled /= unit
            exp++
        }
        return String.format(Locale.US, "%.1f %s", scaled, suffix(exp))
    }

    /** Seconds as "3d 04:05:06", or "04:05:06" under a day. */
    @JvmStatic
    fun timeToString(seconds: Int): String {
        val d = seconds / 86400
        val hms = String.format(Locale.US, "%02d:%02d:%02d", seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60)
        return if (d > 0) "${d}d $hms" else hms
    }

    /** Seconds since the epoch as a date. */
    @JvmStatic
    fun getDate(seconds: Int): String = format("yyyy-MM-dd", seconds)

    @JvmStatic
    fun getDateTime(seconds: Int): String = format("yyyy-MM-dd HH:mm:ss", seconds)

    private fun format(pattern: String, seconds: Int): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = tzZero }.format(Date(seconds.toLong() * 1000))
}
