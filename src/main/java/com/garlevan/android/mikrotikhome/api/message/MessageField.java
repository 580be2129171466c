/*
 * Holds one typed field of a Message and converts it to text, to its binary wire form and for
 * sorting. A field has a Nova, a small sys flag and a value. The Nova's type picks the branch in
 * toString and build. build writes a four-byte little-endian id, with sys in the top byte and the
 * type and value ORed below, then a body that depends on the type. Multi-byte numbers are written
 * little endian through reverseArray, and lengths and counts as 16-bit little endian. The sys bit
 * carries the value for FT_BOOL and marks short or long encoding for strings, raw bytes, messages
 * and FT_U32. Getters cast data to the requested type and return an empty or zero value when data
 * is null.
 */
package com.garlevan.android.mikrotikhome.api.message;

import android.util.Log;

import com.garlevan.android.mikrotikhome.api.nova.Nova;
import com.garlevan.android.mikrotikhome.api.nova.NovaTypes;
import com.garlevan.android.mikrotikhome.utils.MtUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Vector;

public class MessageField implements Comparable<MessageField> {

    /**
     * Bit 0 doubles as the boolean value and as the short-form marker. The id constructor can set
     * values 0 to 7.
     */
    private int sys = 0x00;
    private Nova nova = Nova.emptyNova();
    /**
     * Its runtime class must match the getter used; a mismatch throws ClassCastException.
     */
    private Object data = null;

    // Constructors ============================================================

    public MessageField() {}

    public MessageField(int nid) {
        // The mask keeps three bits of the top byte: nid 0x01000005 gives sys 1.
        sys = (nid & 0x07000000) >> 24;
        nova = Nova.getNova(nid);
    }

    public MessageField(Nova nova, Object value) {
        // A null nova is replaced so that getType and build always have a Nova to read.
        if (nova == null) {
            this.nova = Nova.emptyNova();
        } else {
            this.nova = nova;
        }
        this.data = value;
    }

    public static MessageField emptyField() {
        return new MessageField();
    }

    // Getters =================================================================

    public int getSys() {
        return sys;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Integer getInt() {
        // Returns boxed 0 for null data; any class other than Integer throws ClassCastException.
        return data == null ? 0 : (Integer) data;
    }

    public Long getLong() {
        return data == null ? 0L : (Long) data;
    }

    public String getString() {
        return data == null ? "" : (String) data;
    }

    public Message getMsg() {
        // For null data, a new empty Message is returned on each call and is not stored.
        return data == null ? new Message() : (Message) data;
    }

    public int[] getIntA() {
        return data == null ? new int[0] : (int[]) data;
    }

    public long[] getLongA() {
        return data == null ? new long[0] : (long[]) data;
    }

    public boolean[] getBoolA() {
        return data == null ? new boolean[0] : (boolean[]) data;
    }

    public byte[] getRaw() {
        return data == null ? new byte[0] : (byte[]) data;
    }

    public Message[] getMsgA() {
        return data == null ? new Message[0] : (Message[]) data;
    }

    public String[] getStringA() {
        return data == null ? new String[0] : (String[]) data;
    }

    public Vector<byte[]> getRawA() {
        // Unchecked cast; element types are only checked when the elements are used.
        return data == null ? new Vector<byte[]>() : (Vector<byte[]>) data;
    }

    // output formatting =======================================================

    @Override
    public String toString() {

        // Null data prints as an empty string, whatever the type.
        if(data == null) {
            return "";
        }

        switch(Nova.getType(nova)) {

            // A single Integer is also accepted and prints with no trailing space, while an array
            // such as {1, 2} prints as "1 2 ".
            case NovaTypes.FT_U32_ARRAY: { // int array
                if (data instanceof int[]) {
                    String result = "";
                    for (int i : (int[]) data) {
                        result = result + Integer.toString(i) + " ";
                    }
                    return result;
                } else {
                    return Integer.toString((Integer) data);
                }
            }

            case NovaTypes.FT_U32: { // int
                // Casting to Number accepts both Integer and Long values.
                return Integer.toString(((Number) data).intValue());
            }

            case NovaTypes.FT_U64: { // long
                return Long.toString(((Number) data).longValue());
            }

            case NovaTypes.FT_BOOL: { // bool
                if (data instanceof Integer) {
                    // Any positive Integer prints as "true"; 0 or a negative value prints as
                    // "false".
                    return Boolean.toString(((Integer) data) > 0);
                } else {
                    return Boolean.toString((Boolean) data);
                }
            }

            case NovaTypes.FT_STRING: { // string
                if (data instanceof String) {
                    return (String) data;
                } else {
                    return "?";
                }
            }

            case NovaTypes.FT_ADDR6: { // ipv6
                if (data instanceof byte[]) {
                    return MtUtils.ipv6BytesToHex((byte[]) data);
                } else {
                    return "?";
                }
            }

            case NovaTypes.FT_RAW: { // raw bytes
                // Raw bytes are always formatted with macBytesToHex, whatever their length.
                return MtUtils.macBytesToHex((byte[]) data);
            }

            case NovaTypes.FT_U64_ARRAY: { // long array
                String result = "";
                for (long i : (long[]) data) {
                    result = result + Long.toString(i) + " ";
                }
                return result;
            }

            case NovaTypes.FT_MESSAGE_ARRAY: { // message array
                String result = "";
                for (Message msg : (Message[]) data) {
                    // Joins, space separated, what findField returns for Nova.STD_NAME in each
                    // nested message.
                    result = result + msg.findField(Nova.STD_NAME) + " ";
                }
                return result;
            }
            default: {
                Log.d("Msg Field toString", "Failed to convert to String data type: "
                        + Integer.toHexString(Nova.getType(nova)));
                // Unlisted types log their type in hex and print as "-1".
                return "-1";
            }
        }
    }

    // builder =================================================================

    public byte[] build() {
        // 1500 is only the initial capacity; the stream grows as needed.
        ByteArrayOutputStream data = new ByteArrayOutputStream(1500);

        // Types without a case, and data of the wrong class in the branches that check it, produce
        // an empty array.
        switch (Nova.getType(nova)) {

            case NovaTypes.FT_BOOL: { // bool
                // A bool writes no value bytes; the value lives in the id's sys bit, so true gives
                // top id byte 0x01 and false gives 0x00.
                if (this.data instanceof Boolean) {
                    if ((Boolean) this.data) {
                        setBool(1);
                    } else {
                        setBool(0);
                    }
                    addArray(data, getIdArray());
                } else if (this.data instanceof Integer) {
                    setBool((Integer) this.data);
                    addArray(data, getIdArray());
                }
                break;
            }

            // Written as the id, a 16-bit count, then one byte per entry; sys is left as it was.
            case NovaTypes.FT_BOOL_ARRAY: { // raw byte array
                if (this.data instanceof byte[]) {
                    addArray(data, getIdArray());
                    byte[] raw = (byte[]) this.data;
                    int count = raw.length;
                    addLength(data, count);

                    for (byte aRaw : raw) {
                        data.write(aRaw);
                    }
                }
                break;
            }

            case NovaTypes.FT_ADDR6_ARRAY: { // list of fixed size raw blocks
                addArray(data, getIdArray());

                // data must be a Vector<byte[]> here, since no class check guards this cast. Each
                // block is written without its own length.
                Vector<byte[]> raws = (Vector<byte[]>) this.data;
                int count = raws.size();
                addLength(data, count);

                for (byte[] raw : raws) {
                    addArray(data, raw);
                }
                break;
            }

            // Each block gets its own 16-bit length: blocks of 3 and 5 bytes give 02 00, then 03
            // 00 and 3 bytes, then 05 00 and 5 bytes.
            case NovaTypes.FT_RAW_ARRAY: { // list of length prefixed raw blocks
                addArray(data, getIdArray());

                Vector<byte[]> raws = (Vector<byte[]>) this.data;
                int count = raws.size();
                addLength(data, count);

                for (byte[] raw : raws) {
                    addLength(data, raw.length);
                    addArray(data, raw);
                }
                break;
            }

            case NovaTypes.FT_STRING_ARRAY: { // string array
                addArray(data, getIdArray());

                String[] strings = (String[]) this.data;
                int count = strings.length;
                addLength(data, count);

                for (String str : strings) {
                    // Lengths count encoded bytes, not characters.
                    byte[] bytes = str.getBytes(Charset.defaultCharset());
                    addLength(data, bytes.length);
                    addArray(data, bytes);
                }
                break;
            }

            case NovaTypes.FT_MESSAGE_ARRAY: { // message array
                addArray(data, getIdArray());

                Message[] msgs = (Message[])this.data;
                int count = msgs.length;
                addLength(data, count);

                for (Message msg : msgs) {
                    // The count precedes the messages, and no separate length is written for each
                    // message here.
                    addArray(data, msg.buildMessageAlt(true, true));
                }
                break;
            }

            case NovaTypes.FT_STRING: { // string
                if (this.data instanceof String) {

                    byte[] bytes = ((String) this.data).getBytes(Charset.defaultCharset());
                    int len = bytes.length;

                    // Under 256 bytes a string uses the short form with a one-byte length. Longer
                    // strings use the long form with a two-byte length, so 300 bytes gives 2C 01.
                    if ( bytes.length < 256 ) {
                        setShort();
                        addArray(data, getIdArray());
                        data.write((byte) len);
                    } else {
                        setLong();
                        addArray(data, getIdArray());
                        addLength(data, len);
                    }

                    addArray(data, bytes);
                }
                break;
            }

            case NovaTypes.FT_U64_ARRAY: { // long array
                addArray(data, getIdArray());

                long[] longs = (long[])this.data;
                int count = longs.length;
                addLength(data, count);

                for (long lng : longs) {
                    // Reversing a big-endian ByteBuffer array gives little endian: 1 becomes 01 00
                    // 00 00 00 00 00 00.
                    addArray(data, MtUtils.reverseArray(ByteBuffer.allocate(8).putLong(lng).array()));
                }
                break;
            }

            case NovaTypes.FT_U64: { // long
                if (this.data instanceof Integer) {
                    // The conversion replaces data itself, so after build an Integer given here is
                    // held as a Long.
                    this.data = ((Integer) this.data).longValue();
                }

                if (this.data instanceof Long) {
                    byte[] bytes = ByteBuffer.allocate(8).putLong((Long) this.data).array();

                    addArray(data, getIdArray());
                    addArray(data, MtUtils.reverseArray(bytes));
                }
                break;
            }

            case NovaTypes.FT_U32_ARRAY: { // int array
                // The id is written before data is examined, so data of any other class still
                // produces the id with a zero count.
                addArray(data, getIdArray());

                int[] ints;
                if (this.data instanceof int[]) {
                    ints = ((int[]) this.data);
                } else if (this.data instanceof Integer) {
                    ints = new int[] { ((Integer) this.data) };
                } else {
                    ints = new int[0];
                }

                int count = ints.length;
                addLength(data, count);

                for (int aInt : ints) {
                    addArray(data, MtUtils.reverseArray(ByteBuffer.allocate(4).putInt(aInt).array()));
                }
                break;
            }

            case NovaTypes.FT_U32: { // int
                if (this.data instanceof Integer) {
                    // Values 0 to 255 fit the short form: 200 writes sys 1 and the byte C8, while
                    // 256 writes sys 0 and 00 01 00 00. Negative values have high bits set and
                    // always take the long form.
                    if ((((Integer) this.data) & 0xFFFFFF00) == 0) {
                        setShort();
                        addArray(data, getIdArray());
                        data.write(((Integer) this.data).byteValue());
                    } else {
                        setLong();
                        addArray(data, getIdArray());
                        addArray(data, MtUtils.reverseArray(
                                ByteBuffer.allocate(4).putInt((Integer) this.data).array()));
                    }
                } else if (this.data instanceof Boolean) {
                    setShort();
                    addArray(data, getIdArray());
                    // A Boolean stored under a U32 type is written in short form as one byte, 1 or
                    // 0.
                    data.write((Boolean) this.data ? 1 : 0);
                }
                break;
            }

            case NovaTypes.FT_ADDR6: { // ipv6
                if (this.data instanceof byte[]) {
                    addArray(data, getIdArray());
                    // The address bytes follow the id with no length prefix.
                    addArray(data, (byte[]) this.data);
                }
                break;
            }

            case NovaTypes.FT_RAW: { // raw bytes
                if (this.data instanceof byte[]) {
                    byte[] bytes = (byte[]) this.data;
                    int len = bytes.length;

                    if (bytes.length < 256) {
                        setShort();
                        addArray(data, getIdArray());
                        data.write((byte) len);
                    } else {
                        setLong();
                        addArray(data, getIdArray());
                        addLength(data, len);
                    }
                    addArray(data, bytes);
                }
                break;
            }

            case NovaTypes.FT_MESSAGE: { // message
                if (this.data instanceof Message) {
                    byte[] bytes = ((Message) this.data).buildMessageAlt(true, false);
                    int len = bytes.length;

                    // The nested message uses the same short or long length form as strings and
                    // raw bytes, based on its built size.
                    if (bytes.length < 256) {
                        setShort();
                        addArray(data, getIdArray());
                        data.write((byte) len);
                    } else {
                        setLong();
                        addArray(data, getIdArray());
                        addLength(data, len);
                    }
                    addArray(data, bytes);
                }
                break;
            }
        }

        return data.toByteArray();
    }

    // utility =================================================================

    private byte[] getIdArray() {
        // sys lands in the top byte: sys 1 contributes 0x01000000 before the type and value bits
        // are ORed in.
        int idnum = sys << 24 | Nova.getType(nova) | nova.getValue();

        byte[] result = new byte[4];
        // Bytes are stored low first, so the id is little endian on the wire.
        result[3] = (byte) ((idnum & 0xFF000000) >> 24);
        result[2] = (byte) ((idnum & 0x00FF0000) >> 16);
        result[1] = (byte) ((idnum & 0x0000FF00) >> 8);
        result[0] = (byte) ((idnum & 0x000000FF) >> 0);

        return result;
    }

    public Nova getNova() {
        return nova;
    }

    public int getType() {
        return Nova.getType(nova);
    }

    public boolean isShort() {
        // Tests only bit 0 of sys, so sys 3 also counts as short.
        return (((sys << 24) & 0x01000000) > 0);
    }

    public void setLong() {
        sys = 0x00;
    }

    public void setShort() {
        sys = 0x01;
    }

    /**
     * setTrue and setFalse are the same operations as setShort and setLong, because FT_BOOL keeps
     * its value in that bit.
     */
    public void setTrue() {
        setShort();
    }

    public void setFalse() {
        setLong();
    }

    public void setBool(int value) {
        // Any value of 0 or below leaves the field false.
        setFalse();
        if (value > 0) {
            setTrue();
        }
    }

    // writes the low 16 bits, little endian
    public void addLength(ByteArrayOutputStream out, int num) {
        // Only two bytes are written: 300 gives 2C 01, and 70000 (0x11170) gives 70 11.
        out.write((byte) (num & 0x000000FF));
        out.write((byte) ((num & 0x0000FF00) >> 8));
    }

    public void addArray(ByteArrayOutputStream out, byte[] array) {
        try {
            // ByteArrayOutputStream does not throw here; the catch only satisfies the checked
            // exception declared by OutputStream.write(byte[]).
            out.write(array);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isEmpty() {
        // True only for sys 0 together with the Nova returned by emptyNova(), compared by
        // reference.
        return (sys == 0x00) && nova == (Nova.emptyNova());
    }

    public boolean getBool() {
        // Reads the value from the sys bit, not from data.
        return isShort();
    }

    @Override
    public int compareTo(MessageField other) {

        // The branch is chosen by this field's data type, and the getters cast other's data to
        // match. Ints compare as unsigned 32-bit, so -1 sorts above 1. Everything else compares as
        // strings.
        if(data instanceof Boolean)
            return Boolean.valueOf(getBool()).compareTo(other.getBool());
        if(data instanceof Integer)
            return Long.valueOf(getInt() & 0xFFFFFFFFL).compareTo(other.getInt() & 0xFFFFFFFFL);
        if(data instanceof Long)
            return getLong().compareTo(other.getLong());

        // Other values compare as text, so an int array printed as "10 " sorts before "9 ".
        String v1 = toString();
        String v2 = other.toString();

        return v1.compareTo(v2);
    }
}
