/*
 * Lays out the bits of a 32-bit field id: the top five bits (MASK_FTYPE) give the value type, and
 * the next three (MASK_SYSTEM) hold flags such as FS_SHORT and FS_VOLATILE. Below them come an
 * 8-bit namespace and a 16-bit field number, so FT_STRING | 7 gives 0x20000007, which masks back
 * to type 0x20000000 and field 7.
 */
package com.garlevan.android.mikrotikhome.api.nova;

public class NovaTypes extends Nova {
    public final static int FS_SHORT = 0x01000000;
    public final static int FS_VOLATILE = 0x02000000;
    public final static int FT_BOOL = 0;
    public final static int FT_U32 = 0x08000000;
    public final static int FT_U64 = 0x10000000;
    public final static int FT_STRING = 0x20000000;
    public final static int FT_MESSAGE = 0x28000000;
    public final static int FT_RAW = 0x30000000;
    public final static int FT_ADDR6 = 0x18000000;
    /**
     * Each array type is its scalar type with bit 31 set, so FT_U32 0x08000000 becomes 0x88000000.
     * These values are negative as Java ints, so test them by mask and equality, not by order.
     */
    public final static int FT_BOOL_ARRAY = 0x80000000;
    public final static int FT_U32_ARRAY = 0x88000000;
    public final static int FT_U64_ARRAY = 0x90000000;
    public final static int FT_STRING_ARRAY = 0xA0000000;
    public final static int FT_MESSAGE_ARRAY = 0xA8000000;
    public final static int FT_RAW_ARRAY = 0xB0000000;
    public final static int FT_ADDR6_ARRAY = 0x98000000;
    public final static int MASK_FTYPE = 0xF8000000;
    public final static int MASK_SYSTEM = 0x07000000;
    public final static int MASK_NS = 0x00FF0000;
    public final static int MASK_FID = 0x0000FFFF;
}
