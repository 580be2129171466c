/*
 * Checks the helper functions the screens use: packing IPv4 addresses into ints, netmasks and
 * ranges, MAC bytes, version strings, byte, rate and time formatting, and country codes. Each test
 * feeds known inputs and compares the outputs.
 */
package com.garlevan.android.mikrotikhome.utils

import com.garlevan.android.mikrotikhome.api.connection.RosVersion
import com.garlevan.android.mikrotikhome.modules.more.data.IsoCodes
import com.garlevan.android.mikrotikhome.modules.more.data.NetmaskEnum
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MtUtilsTest {
    @Test
    fun be32AddressesPutTheFirstOctetInTheLowByte() {
        // The LAN screen's defaults, 192.168.88.10 and 192.168.88.240.
        assertEquals("192.168.88.10", MtUtils.be32toIp(173582528))
        assertEquals(-262625088, MtUtils.ipToBe32("192.168.88.240"))
        // An octet over 255 makes the whole address 0.
        assertEquals(0, MtUtils.ipToBe32("192.168.88.256"))
        assertFalse(MtUtils.isIPv4("10.1.2"))
        assertTrue(MtUtils.isIPv6("fe80::1"))
        assertTrue(MtUtils.isIPv6("2001:db8:0:0:0:0:2:1"))
        assertFalse(MtUtils.isIPv6("2001:db8::1::2"))
    }

    @Test
    fun netmasksFollowThePrefixLength() {
        // The array starts at prefix length 8, so /24 sits at index 16.
        assertEquals("255.255.255.0 (/24)", NetmaskEnum.stringArray[24 - 8])
        assertEquals("255.0.0.0", MtUtils.be32toIp(MtUtils.len2netmask(8)))
        assertEquals(0, MtUtils.len2netmask(0))
        val low = MtUtils.ipToBe32("192.168.88.0")
        // A range that fills a whole block prints as CIDR; any other range prints as low-high.
        assertEquals("192.168.88.0/24", MtUtils.be32toRange(low, MtUtils.ipToBe32("192.168.88.255")))
        assertEquals("192.168.88.0-192.168.88.9", MtUtils.be32toRange(low, MtUtils.ipToBe32("192.168.88.9")))
        assertTrue(MtUtils.isIPv4Network("10.0.0.0/8"))
        assertFalse(MtUtils.isIPv4Network("10.0.0.0/33"))
    }

    @Test
    fun macAddressesRoundTrip() {
        val bytes = MtUtils.addressToBytes("4c:5e:0c:01:02:ff")
        // 0xff comes back as the signed byte -1, and formatting prints upper case.
        assertArrayEquals(byteArrayOf(0x4c, 0x5e, 0x0c, 1, 2, -1), bytes)
        assertEquals("4C:5E:0C:01:02:FF", MtUtils.macBytesToHex(bytes))
        assertEquals("00:00:00:00:00:00", MtUtils.macBytesToHex(ByteArray(6)))
        // Dashes work as separators; five groups are too few.
        assertTrue(MtUtils.isMac("4C-5E-0C-01-02-FF"))
        assertFalse(MtUtils.isMac("4C:5E:0C:01:02"))
    }

    @Test
    fun versionsThatCannotBeParsedLeaveZero() {
        val v = RosVersion("6.48.1")
        assertEquals(listOf(6, 48, 1), listOf(v.major, v.minor, v.fix))
        assertEquals(3, RosVersion("7.1rc3").rc)
        assertTrue(RosVersion("6.47").below("6.48"))
        for (bad in listOf("7.10.1rc2", "7.1rc", "6.49 (stable)", "")) {
            val b = RosVersion(bad)
            // The failing input is the assertion message, so a failure names it.
            assertEquals(bad, 0, b.major + b.minor + b.fix + b.rc)
        }
    }

    @Test
    fun sizesAndTimesReadAsTheScreensShowThem() {
        // true counts in thousands ("MB"), false in 1024s ("GiB"); below 1000 the bytes are shown
        // as they are.
        assertEquals("1.5 MB", MtUtils.humanReadableByteCount(1_500_000, true))
        assertEquals("1.0 GiB", MtUtils.humanReadableByteCount(1L shl 30, false))
        assertEquals("999 B", MtUtils.humanReadableByteCount(999, true))
        assertEquals("2.5 Mbps", MtUtils.humanReadableByteRate(2_500_000, true))
        // 90061 s is one day plus 3661 s, which is 01:01:01.
        assertEquals("1d 01:01:01", MtUtils.timeToString(90061))
        assertEquals("2021-01-01", MtUtils.getDate(1609459200))
    }

    @Test
    fun simCountriesMapToTheRoutersNumericCodes() {
        // The lookup ignores case, and an empty code gives -1.
        assertEquals(276, IsoCodes.getIso2NumericCode("de"))
        assertEquals(840, IsoCodes.getIso2NumericCode("US"))
        assertEquals(-1, IsoCodes.getIso2NumericCode(""))
    }
}
