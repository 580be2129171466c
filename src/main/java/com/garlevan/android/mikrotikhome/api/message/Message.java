/*
 * Encodes and decodes binary messages made of typed fields, kept in a map keyed by each field's
 * numeric id and filled either through addField calls or by parsing a byte array in the byte-array
 * constructors. Parsing first looks for a two-byte marker, then readFields walks id/value records
 * little-endian until it meets a zero id or the end of the data. buildMessage turns the map back
 * into bytes and stamps a fresh request id from a class-wide counter. Unless the class-wide secure
 * mode is on, it also adds length framing through prepareMessage and pushLength, which stripData
 * can remove again. Typed get overloads read fields with a default and an optional fallback
 * message, and static factories build common requests such as login, safe mode, item moves and
 * file reads.
 */
package com.garlevan.android.mikrotikhome.api.message;

import android.util.Log;

import com.garlevan.android.mikrotikhome.api.ErrorCodes;
import com.garlevan.android.mikrotikhome.api.Hasher;
import com.garlevan.android.mikrotikhome.api.nova.Nova;
import com.garlevan.android.mikrotikhome.api.nova.NovaUserman;
import com.garlevan.android.mikrotikhome.utils.MtUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

public class Message {

    /**
     * The two bytes that buildMessageAlt writes first, 0x4D and then 0x32, combine as 0x4D + (0x32
     * << 8) = 12877, which is how the constructor's search recognises them.
     */
    private static final int MAGIC_NUMBER = 12877;
    /**
     * Value sent as the 0x09000007 field in login_message.
     */
    private static final int CONN_TIKAPP = 12;

    /**
     * Protocol codes, read from byte 1 of a received packet and written into the frame header by
     * prepareMessage; secure is compared against PROTO_APAK and PROTO_KXSC.
     */
    public static final byte PROTO_CTRL = 0;
    public static final byte PROTO_MSG = 1;
    public static final byte PROTO_FILE = 2;
    public static final byte PROTO_TLS = 3;
    public static final byte PROTO_DUMP = 4;
    public static final byte PROTO_KXSC = 5;
    public static final byte PROTO_APAK = 6;
    public static final byte PROTO_ANY = -1;

    // field types as encoded in the high bits of a field id
    private static final int TYPE_BOOL = 0x00000000;
    private static final int TYPE_UINT = 0x08000000;
    private static final int TYPE_QUAD = 0x10000000;
    private static final int TYPE_UUID = 0x18000000;
    private static final int TYPE_STRING = 0x20000000;
    private static final int TYPE_MESSAGE = 0x28000000;
    private static final int TYPE_RAW = 0x30000000;
    private static final int TYPE_BARRAY = 0x80000000;
    private static final int TYPE_U32ARRAY = 0x88000000;
    private static final int TYPE_QARRAY = 0x90000000;
    private static final int TYPE_AARRAY = 0x98000000;
    private static final int TYPE_SARRAY = 0xA0000000;
    private static final int TYPE_MARRAY = 0xA8000000;
    private static final int TYPE_RARRAY = 0xB0000000;

    /**
     * Class-wide mode switch shared by every instance. When it equals PROTO_APAK or PROTO_KXSC,
     * isSecure is true and buildMessage sends no length framing. When it equals PROTO_APAK, the
     * constructor skips its marker search.
     */
    public static int secure = 1;
    /**
     * Defaults to PROTO_MSG. Parsed packets overwrite it from byte 1 when hasProto is set.
     */
    public byte proto = 1;

    /**
     * Shared static instance. Each buildMessage call on it rewrites its SYS_REQID field, because
     * buildMessageAlt calls updateRequestId.
     */
    public static Message UNDO = new Message(0x080001, new int[]{17});

    /**
     * The exact bytes passed to the parsing constructor. File-protocol messages are returned from
     * here unchanged by buildMessage, and getFileData reads from here.
     */
    private byte[] raw_data;

    /**
     * Set only when the constructor receives null. It says nothing about how many fields the
     * message holds.
     */
    private boolean is_empty = false;

    /**
     * One entry per field id, so adding a field with an id that is already present replaces the
     * old field.
     */
    private Map<Integer, MessageField> fields = new HashMap<>();

    public Message() {

    }

    /**
     * A msg of -1 leaves out the command field. SYS_TO and SYS_FROM are always added, and
     * SYS_REPLYEXP is added only when a reply is expected.
     */
    public Message(boolean expectReply, int msg, int[] path, int[] from) {

        addField(Nova.SYS_TO, path);
        addField(Nova.SYS_FROM, from);

        if (expectReply){
            addField(Nova.SYS_REPLYEXP,true);
        }

        if (msg != -1) {
            addField(Nova.SYS_CMD, msg);
        }
    }

    public Message(boolean expectReply,int msg, int[] path) {
        this(expectReply,msg,path,new int[]{0x0, 0x0});
    }

    public Message(int msg, int[] path) {
        this(true,msg,path,new int[]{0x0, 0x0});
    }

    public Message(byte[] data){
        this(data, true);
    }

    /**
     * With hasProto false the packet's byte 1 is not treated as a protocol code and proto stays 1,
     * which is how array entries of nested messages are parsed.
     */
    public Message(byte[] data, boolean hasProto) {

        raw_data = data;

        if (data == null) {

            Log.w("MSG", "packet was null");
            is_empty = true;
            return;
        }

        if (data.length > 1 && hasProto) {
            proto = data[1];
        } else {
            proto = 1;
        }

        // File packets are not parsed into fields. Their bytes stay only in raw_data.
        if (proto == PROTO_FILE) {
            return;
        }

        // j ends on the second marker byte. readFields pre-increments its position before reading,
        // so the first field id is read from the byte just after the marker.
        boolean found = false;
        int j = 0;
        if (secure != Message.PROTO_APAK) {
            while (j < data.length - 1) {
                byte c = data[j];
                j++;
                byte d = data[j];

                if (c + (d << 8) == MAGIC_NUMBER) {
                    found = true;
                    break;
                }
            }

            // When no marker is found, the message keeps no fields but is not flagged empty.
            if (!found)
            {
                Log.e("umsg", "invalid message, " + data.length + " bytes");
                return;
            }
        } else if (data.length >= 2 && data[0] + (data[1] << 8) == MAGIC_NUMBER) {
            j = 1;
        }

        readFields(data, j);
    }

    /**
     * Removes the two-byte markers that prepareMessage inserts after every 255 payload bytes. For
     * example, a 300-byte input with skipFirstPkgs 0 and skipHeader false gives xs = 1 and a
     * 296-byte output: bytes 2 to 256 are copied, bytes 257 and 258 are skipped, then bytes 259 to
     * 299 are copied.
     */
    public static byte[] stripData(byte[] data, int skipFirstPkgs, boolean skipHeader) {
        if (data.length < 2)
            return data;
        // Counts how many full 257-byte blocks precede the last byte. Each block holds one marker
        // pair to drop.
        int xs = (data.length - 1) / 257;
        byte stripped[] = new byte[data.length - xs * 2 - (skipFirstPkgs + 2) + (skipHeader ? 2 : 0)];
        boolean first = true;
        int index = 0;

        if (skipHeader) {
            stripped[index] = data[0]; //copy first two bytes: length, proto
            index += 1;

            stripped[index] = data[1];
            index += 1;
        }

        // Reading starts after the two leading bytes plus the skipped prefix. Only the first chunk
        // is shortened by that prefix, so the later chunk boundaries stay 257 bytes apart.
        int pos = skipFirstPkgs + 2;
        while (pos < data.length) {
            int len = data.length - pos;
            if (len > 0xFF)
                len = 0xFF;
            if (first) {
                first = false;
                len -= skipFirstPkgs;
            }
            System.arraycopy(data, pos, stripped, index, len);
            index += len;
            // Steps past the copied chunk and the two marker bytes that follow it.
            pos += (2 + len);
        }
        return stripped;
    }

    public void setCmd(int s) {
        addField(Nova.SYS_CMD, s);
    }

    public void setPath(int[] path) {
        addField(Nova.SYS_TO, path);
    }

    /**
     * Every read step advances pos first and then reads, so pos always sits on the last byte
     * consumed. A truncated value throws ArrayIndexOutOfBoundsException and parsing stops, but
     * fields already added are kept.
     */
    @SuppressWarnings("unchecked")
    private void readFields(byte[] data, int offset) {
        int pos = offset, len = 0;
        int i = 0;
        int length = data.length;

        try {

            while (true) {
                if (pos >= data.length - 4 || pos >= data.length - 4) break;
                pos++;
                // Ids are 4-byte little-endian. pos += 3 below leaves pos on the id's last byte.
                int id = (int) getNBytes(data, pos, 4);
                if (id == 0) break;
                pos += 3;
                // MessageField derives the type and the short flag from the id. The short flag
                // selects a 1-byte length or value instead of a 2- or 4-byte one.
                MessageField field = new MessageField(id);

                Object o = null;
                try {
                    switch (field.getType()) {
                        case TYPE_STRING:
                            if (field.isShort()) {
                                pos++;
                                len = data[pos] & 0xFF;
                                len = len & 0xff;
                            } else {
                                pos++;
                                // The long form is a 2-byte little-endian length. For example, the
                                // bytes 0x2C 0x01 give 0x012C = 300.
                                len = data[pos] & 0xFF;
                                pos++;
                                len += (data[pos] & 0xFF) << 8;
                                len = len & 0xffff;
                            }
                            byte[] cbuffer = new byte[len];
                            i = 0;
                            // Copying stops at the end of the data, so a string cut short keeps
                            // zero bytes in its unread tail.
                            while (i < len && pos < data.length - 1) {
                                pos++;
                                cbuffer[i] = (byte) (data[pos] & 0xFF);
                                i++;
                            }
                            // The bytes are decoded with the platform default charset, not a fixed
                            // one.
                            o = new String(cbuffer, Charset.defaultCharset());
                            break;
                        case TYPE_BOOL:
                            // A boolean carries no payload: its value is the id's short flag and
                            // pos does not move.
                            o = field.isShort();
                            break;
                        case TYPE_RAW:
                            if (field.isShort()) {
                                pos++;
                                len = data[pos] & 0xFF;
                                len = len & 0xff;
                            } else {
                                pos++;
                                len = data[pos] & 0xFF;
                                pos++;
                                len += (data[pos] & 0xFF) << 8;
                                len = len & 0xffff;
                            }

                            if (len < 0)
                                return;
                            byte[] rbuffer = new byte[len];
                            if (len < 0)
                                return;
                            // Unlike the string case, this loop is not bounded by the data length,
                            // so a short buffer throws and ends parsing.
                            for (i = 0; i < len; i++) {
                                pos++;
                                rbuffer[i] = data[pos];
                            }
                            o = rbuffer;
                            break;
                        case TYPE_MESSAGE:
                            if (field.isShort()) {
                                pos++;
                                len = data[pos] & 0xFF;
                                len = len & 0xff;
                            } else {
                                pos++;
                                len = data[pos] & 0xFF;
                                pos++;
                                len += (data[pos] & 0xFF) << 8;
                                len = len & 0xffff;
                            }
                            if (length > pos) {
                                byte[] mbuf = new byte[len];
                                for (i = 0; i < len; i++) {
                                    if (pos < length) {
                                        pos++;
                                        mbuf[i] = (byte) (data[pos] & 0xFF);
                                    }
                                }
                                // The nested bytes go through the same constructor, so they are
                                // searched for the marker again before their fields are read.
                                o = new Message(mbuf);
                            }
                            break;

                        case TYPE_U32ARRAY:
                            // Every array type below starts with a 2-byte little-endian element
                            // count, whatever the short flag says.
                            pos++;
                            len = data[pos] & 0xFF;
                            pos++;
                            len += (data[pos] & 0xFF) << 8;
                            len = len & 0xffff;
                            int[] iBuffer = new int[len];
                            for (i = 0; i < len; i++) {
                                pos++;
                                // Each element is a 4-byte little-endian int, read the same way as
                                // a field id.
                                iBuffer[i] = (int) getNBytes(data, pos, 4);
                                pos += 3;
                            }
                            o = iBuffer;
                            break;
                        case TYPE_QARRAY:
                            pos++;
                            len = data[pos] & 0xFF;
                            pos++;
                            len += (data[pos] & 0xFF) << 8;
                            len = len & 0xffff;
                            long[] lBuffer = new long[len];
                            for (i = 0; i < len; i++) {
                                pos++;
                                lBuffer[i] = getNBytes(data, pos, 8);
                                pos += 7;
                            }
                            o = lBuffer;
                            break;
                        case TYPE_BARRAY:
                            pos++;
                            len = data[pos] & 0xFF;
                            pos++;
                            len += (data[pos] & 0xFF) << 8;
                            len = len & 0xffff;
                            boolean[] bBuffer = new boolean[len];
                            for (i = 0; i < len; i++) {
                                bBuffer[i] = false;
                                pos++;
                                if (data[pos] > 0)
                                    bBuffer[i] = true;
                            }
                            o = bBuffer;
                            break;
                        case TYPE_SARRAY:
                            pos++;
                            len = data[pos] & 0xFF;
                            pos++;
                            len += (data[pos] & 0xFF) << 8;
                            len = len & 0xffff;
                            String[] sBuffer = new String[len];
                            for (i = 0; i < len; i++) {
                                pos++;
                                // Each string element has its own 2-byte little-endian length
                                // prefix before its bytes.
                                int ns = data[pos] & 0xFF;
                                pos++;
                                ns += (data[pos] & 0xFF) << 8;
                                ns = ns & 0xffff;
                                byte[] nbuffer = new byte[ns];
                                for (int k = 0; k < ns; k++) {
                                    pos++;
                                    nbuffer[k] = data[pos];
                                }
                                sBuffer[i] = new String(nbuffer, Charset.defaultCharset());
                            }
                            o = sBuffer;
                            break;
                        case TYPE_AARRAY:
                            pos++;
                            len = data[pos] & 0xFF;
                            pos++;
                            len += (data[pos] & 0xFF) << 8;
                            len = len & 0xffff;
                            Vector<byte[]> aBuffer = new Vector<>();
                            for (i = 0; i < len; i++) {
                                // Each element is a fixed 16 bytes, with no length prefix.
                                byte[] hkey = new byte[16];
                                for (int k = 0; k < 16; k++) {
                                    pos++;
                                    hkey[k] = data[pos];
                                }
                                aBuffer.add(hkey);
                            }
                            o = aBuffer;
                            break;
                        case TYPE_RARRAY:
                            pos++;
                            len = data[pos] & 0xFF;
                            pos++;
                            len += (data[pos] & 0xFF) << 8;
                            len = len & 0xffff;
                            Vector<byte[]> rBuffer = new Vector<>();
                            for (i = 0; i < len; i++) {
                                pos++;
                                // Each raw element has its own 2-byte length prefix.
                                int vs = data[pos] & 0xFF;
                                pos++;
                                vs += (data[pos] & 0xFF) << 8;
                                vs = vs & 0xffff;
                                if (vs < 0)
                                    return;
                                byte[] vbuffer = new byte[vs];
                                if (vs < 0)
                                    return;
                                for (int k = 0; k < vs; k++) {
                                    pos++;
                                    vbuffer[k] = data[pos];
                                }
                                rBuffer.add(vbuffer);
                            }
                            o = rBuffer;
                            break;
                        case TYPE_MARRAY:
                            pos++;
                            len = data[pos] & 0xFF;
                            pos++;
                            len += (data[pos] & 0xFF) << 8;
                            len = len & 0xffff;
                            Message[] mBuffer = new Message[len];
                            for (i = 0; i < len; i++) {
                                pos++;
                                int ms = data[pos] & 0xFF;
                                if (length > pos) {
                                    pos++;
                                    ms += data[pos] << 8;
                                    if (ms < 0)
                                        ms &= 0xFF;
                                    byte[] illbuffer = new byte[ms];
                                    for (int k = 0; k < ms; k++) {
                                        if (pos < length) {
                                            pos++;
                                            illbuffer[k] = (byte) (data[pos] & 0xFF);
                                        }
                                    }
                                    // Nested entries are parsed with hasProto false, so their byte
                                    // 1 is not taken as a protocol code.
                                    mBuffer[i] = new Message(illbuffer, false);
                                }
                            }
                            o = mBuffer;
                            break;
                        case TYPE_UINT:
                            int dest;
                            // A short uint is one unsigned byte, 0 to 255. The long form is 4
                            // bytes little-endian.
                            if (field.isShort()) {
                                pos++;
                                dest = data[pos] & 0xFF;
                            } else {
                                pos++;
                                dest = (int) getNBytes(data, pos, 4);
                                pos += 3;
                            }
                            o = dest;
                            // request id field, in its long or short encoding
                            if (id == 0x08FF0006 || id == 0x09FF0006)
                                request_id = dest;
                            break;
                        case TYPE_QUAD:
                            pos++;
                            long tlong = getNBytes(data, pos, 8);
                            pos += 7;
                            o = tlong;
                            break;
                        case TYPE_UUID:
                            byte[] Uuid = new byte[16];
                            for (i = 0; i < 16; i++) {
                                pos++;
                                Uuid[i] = data[pos];
                            }
                            o = Uuid;
                            break;
                        default:
                            // Unknown types consume no bytes and store 1, so the next id is read
                            // from the bytes that follow.
                            o = 1;
                            break;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // truncated field data, stop parsing silently
                    return;
                }
                // addField drops the field if its Nova reports isEmpty. A later record with the
                // same id replaces an earlier one.
                field.setData(o);
                addField(field);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public byte[] buildMessage() {
        return buildMessage(false);
    }

    private int request_id = 0;

    public byte[] buildMessage(boolean shortln) {
        return buildMessage(shortln, true);
    }

    /**
     * File messages return the bytes they were built from. In secure mode the shortln and addlen
     * flags are ignored and no length framing is added.
     */
    public byte[] buildMessage(boolean shortln, boolean addlen) {
        if (proto == Message.PROTO_FILE)
            return raw_data;
        if(isSecure())
            return buildMessageRaw();
        return buildMessageAlt(shortln, addlen);
    }

    /**
     * Each call takes a new request id, so building the same message twice sends two different
     * SYS_REQID values.
     */
    public byte[] buildMessageAlt(boolean shortln, boolean addlen) {

        ByteArrayOutputStream msg_stream = new ByteArrayOutputStream(1500);

        updateRequestId();

        // APAK messages are written without the two marker bytes that the non-APAK constructor
        // path searches for.
        if(proto != Message.PROTO_APAK) {
            msg_stream.write(0x4D);
            msg_stream.write(0x32);
        }

        // Fields are written in HashMap iteration order, not in id order.
        for (Map.Entry<Integer, MessageField> entry : fields.entrySet()) {

            try {
                // Fields whose Nova value is -1 are left out. A field whose getNova() or build()
                // throws NullPointerException is also left out, and building carries on.
                if (entry.getValue().getNova().getValue() != -1) msg_stream.write(entry.getValue().build());
            } catch (NullPointerException npe) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return addlen ? prepareMessage(msg_stream.toByteArray(), shortln, proto) : msg_stream.toByteArray();
    }

    public byte[] buildMessageRaw() {
        return buildMessageAlt(false, false);
    }

    /**
     * Frames a payload for sending: a header and then, inside the bytes, a marker pair at every
     * 257-byte boundary. For example, a 600-byte body in long form gets a 4-byte header {255,
     * proto, 0x02, 0x58}; then size = 602, n = 2 and m = 92, so [255, 0xFF] goes in at index 257
     * and [92, 0xFF] at index 514, for 608 bytes in all. A body under 253 bytes gives n = 0 and
     * gets no markers.
     */
    public static byte[] prepareMessage(byte[] data, boolean shortln, byte proto) {
        int size = data.length + 2;
        int n = size / 255;
        int m = size % 255;
        int i = 1;
        int len = data.length;
        int lenAdjust = 0;
        byte[] head;
        byte[] msg;
        // Control frames get no header, and their last marker is reduced by 4.
        if(proto == PROTO_CTRL) {
            head = new byte[0];
            lenAdjust = -4;
        } else if(shortln) {
            // The short form holds only the low 8 bits of the length followed by a zero.
            head = new byte[] { (byte) len, 0x0 };
        } else {
            int ctrl_len = len + 2;
            // The first header byte is capped at 255. The full length follows as two big-endian
            // bytes.
            if(ctrl_len > 255)
                ctrl_len = 255;
            head = new byte[]{(byte) ctrl_len,
                    proto,
                    (byte) ((len & 0xFF00) >> 8),
                    (byte) ((len & 0xFF))};
        }
        msg = MtUtils.merge(head,data);
        while (i < n) {
            msg = pushLength(msg, i * 256 + i, (byte) 255);
            i += 1;
        }
        if ((m > 0) && (n > 0)) {
            msg = pushLength(msg, n * 256 + n, (byte) ((m + lenAdjust)));
        }
        return msg;
    }

    /**
     * Inserts the two bytes [lf, 0xFF] at index and shifts the rest right by two. If index is at
     * or past the end of msg, it returns msg unchanged.
     */
    public static byte[] pushLength(byte[] msg, int index, byte lf) {
        byte[] buffer = new byte[msg.length + 2];
        if (index + 2 < buffer.length) {
            System.arraycopy(msg, 0, buffer, 0, index);
            buffer[index] = lf;
            buffer[index + 1] = (byte) 0xFF;
            System.arraycopy(msg, index, buffer, index + 2, msg.length - index);
            return buffer;
        }
        return msg;
    }

    /**
     * Fields whose Nova reports isEmpty are silently ignored.
     */
    public Message addField(MessageField f) {
        if (!f.getNova().isEmpty())
            fields.put(f.getNova().getValue(), f);
        return this;
    }

    /**
     * Stores the value twice, as the constructor's object and through setBool as 1 or 0.
     */
    public Message addField(Nova n, boolean value) {
        MessageField f = new MessageField(n, value);
        f.setBool(value ? 1 : 0);
        fields.put(n.getValue(), f);
        return this;
    }

    public Message addField(Nova n, Object o) {
        MessageField f = new MessageField(n, o);
        fields.put(n.getValue(), f);
        return this;
    }

    public void addFields(ArrayList<MessageField> arrayList) {
        for( MessageField field : arrayList) {
            addField(field);
        }
    }

    /**
     * Short aliases for the two-argument get overloads. getb also boxes its result.
     */
    public Boolean getb (Nova key, boolean def) { return get(key,def);}
    public Integer getu (Nova key, Integer def) { return get(key, def); }
    public Long getq (Nova key, Long def) { return get(key, def); }
    public byte[] geta (Nova key, byte[] def) { return get(key, def); }
    public String gets (Nova key, String def) { return get(key, def); }
    public Message getm (Nova key, Message def) { return get(key, def); }
    public byte[] getr (Nova key, byte[] def) { return get(key, def); }
    public boolean[] getB (Nova key, boolean[] def) { return get(key, def); }
    public int[] getU (Nova key, int[] def) { return get(key, def); }
    public long[] getQ (Nova key, long[] def) { return get(key, def); }
    public String[] getS (Nova key, String[] def) { return get(key, def); }
    public Message[] getM (Nova key, Message[] def) { return get(key, def); }
    public Vector<byte[]> getR (Nova n, Vector<byte[]> def) { return get(n, def); }


    /**
     * These overloads pass no fallback message, so only this message's own fields are checked
     * before def is returned.
     */
    public boolean get(Nova key, boolean def) { return get(key,def,null); }
    public int get(Nova key, int def) { return get(key,def,null); }
    public long get(Nova key, long def) { return get(key,def,null); }
    public byte[] get(Nova key, byte[] def) { return get(key,def,null); }
    public String get(Nova key, String def) { return get(key,def,null); }
    public Message get(Nova key, Message def) { return get(key,def,null); }
    public boolean[] get(Nova key, boolean[] def) { return get(key, def,null); }
    public int[] get(Nova key, int[] def) { return get(key, def,null); }
    public long[] get(Nova key, long[] def) { return get(key, def,null); }
    public Vector<byte[]> get(Nova n, Vector<byte[]> def) { return get(n, def,null); }
    public String[] get(Nova n, String[] def) { return get(n, def,null); }
    public Message[] get(Nova n, Message[] def) { return get(n, def,null); }

    /**** Getters with fallback message ******************************************************/
    public boolean get( Nova key, boolean def, Message input ) {
        if( key.isb() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getBool();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public int get(Nova key, int def, Message input) {

        if( key.isu() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getInt();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public long get(Nova key, long def, Message input) {
        if( key.isq() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getLong();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public byte[] get(Nova key, byte[] def, Message input) {
        // Both raw and fixed-16-byte element keys are read as a byte array through getRaw.
        if( key.isr() || key.isa()) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getRaw();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public String get(Nova key, String def, Message input) {
        if( key.iss() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getString();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public Message get(Nova key, Message def, Message input) {
        if( key.ism() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getMsg();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public boolean[] get(Nova key, boolean[] def, Message input) {
        if( key.isB() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getBoolA();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public int[] get(Nova key, int[] def, Message input) {
        if( key.isU() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getIntA();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public long[] get(Nova key, long[] def, Message input) {
        // Unlike the other getters, this one checks the stored data's class, not the key's type
        // predicate, so a field is returned only if it holds a long[].
        MessageField f = findField( key );
        if( !f.isEmpty() && f.getData() instanceof long[] ) {
            return (long[]) f.getData();
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }
    public Vector<byte[]> get(Nova key, Vector<byte[]> def, Message input) {
        // Raw-array and 16-byte-array keys are both stored as Vector<byte[]> by readFields.
        if( key.isR() || key.isA() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getRawA();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public String[] get(Nova key, String[] def, Message input) {
        if( key.isS() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getStringA();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    public Message[] get(Nova key, Message[] def, Message input) {
        if( key.isM() ) {
            MessageField f = findField( key );
            if( !f.isEmpty() ) {
                return f.getMsgA();
            }
        }

        if (input != null) {
            return input.get(key, def);
        }

        return def;
    }

    /**
     * Unlike addField, a null value adds nothing and leaves any existing field in place.
     */
    public void insert( Nova key, Object value ) {
        if( value != null ) {
            addField( key, value );
        }
    }

    public MessageField findField(Nova nova) {
        return findField(nova.getValue());
    }

    /**
     * Returns MessageField.emptyField() rather than null for an absent id, so callers can check
     * isEmpty without a null test.
     */
    public MessageField findField(int val) {
        MessageField field = fields.get(val);
        if (field != null)
            return field;
        return MessageField.emptyField();
    }

    public void removeField(Nova nova) {
        fields.remove(nova.getValue());
    }

    public void clear(){ fields.clear(); }

    /**
     * Returns the live map, so callers that change it change this message.
     */
    public Map<Integer, MessageField> getFields() {
        return fields;
    }

    public void printFieldIds(String tag) {
        Log.e(tag, "*******************************************************");
        Log.d(tag, "Size: " + fields.size());
        for (Map.Entry<Integer, MessageField> entry : fields.entrySet()) {
            Log.i(tag, "---------------------------------------------");
            Log.d(tag, "Class:" + entry.getValue().getNova().toString());
            Log.d(tag, "Nova Value: " + Integer.toHexString(entry.getValue().getNova().getValue()));
            Log.d(tag, "Field Value: " + entry.getValue().toString());
        }
    }

    /**
     * True only for a message built from null bytes. A message with no fields returns false.
     */
    public boolean isEmpty() {
        return is_empty;
    }

    public Message limit(int limit) {
        // A limit of zero or below removes the STD_GETALLNO field instead of sending it.
        if(limit < 1) {
            removeField(Nova.STD_GETALLNO);
        } else {
            addField(Nova.STD_GETALLNO, limit);
        }
        return this;
    }

    public Message itemPage(int page) {
        // Page 0 removes STD_GETALLID, so the request carries no page field.
        if(page == 0)
            removeField(Nova.STD_GETALLID);
        else
            addField(Nova.STD_GETALLID,page);
        return this;
    }

    public Message[] getStdObjects() {

        MessageField field = findField( Nova.STD_OBJS );

        if ( field.isEmpty() ) {
            return new Message[0];
        }

        // The STD_OBJS data is cast to Message[], which is the type readFields stores for
        // message-array fields.
        return (Message[])field.getData();

    }

    /**
     * Either an error number or an error string counts as an error.
     */
    public boolean hasErrors() {
        if (!findField(Nova.SYS_ERRNO).isEmpty())
            return true;
        return !findField(Nova.SYS_ERRSTR).isEmpty();
    }

    /**
     * A string error wins over a numeric one, and a number is turned into text by
     * ErrorCodes.decode. With neither present the result is "".
     */
    public String getError() {
        if (!findField(Nova.SYS_ERRSTR).isEmpty()) {
            return (String) findField(Nova.SYS_ERRSTR).getData();
        } else if (!findField(Nova.SYS_ERRNO).isEmpty()) {
            return ErrorCodes.decode(findField(Nova.SYS_ERRNO).getInt());
        }
        return "";
    }

    public int getRequestId() {
        return request_id;
    }

    /**
     * Little-endian: the bytes 0x34 0x12 0x00 0x00 read with n = 4 give 0x1234.
     */
    private long getNBytes(byte[] source, int off, int n) {
        long out = 0;
        for (int i = 0; i < n; i++)
            out |= (long) (source[off++] & 0xFF) << i * 8;

        return out;
    }

    /**
     * Class-wide counter for the next request id, starting at 1.
     */
    public static int REQ_ID = 1;

    /**
     * Reading and incrementing REQ_ID is synchronized on the class, so concurrent builds get
     * distinct ids. The SYS_REQID field is then written on this instance only.
     */
    void updateRequestId() {
        synchronized (Message.class) {
            request_id = REQ_ID;
            REQ_ID = request_id + 1;
        }
        addField(Nova.SYS_REQID,request_id);
    }

    public void setStdId(int i) {
        // -1 means no id and removes STD_ID, matching getStdId, which returns -1 for an absent
        // field.
        if(i != -1)
            addField(Nova.STD_ID,i);
        else
            removeField(Nova.STD_ID);
    }

    public int getStdId() {
        MessageField f = findField(Nova.STD_ID);
        if(f.isEmpty())
            return -1;
        return f.getInt();
    }

    public static Message enableSafeMode() {
        return new Message(true,0x080003,new int[]{0x11});
    }
    public static Message disableSafeMode(int id) {
        Message m = new Message(true,0x080005,new int[]{0x11});
        m.setStdId(id);
        return m;
    }

    /**
     * src is sent as STD_ID and dst as STD_NEXTID, together with a fixed STD_FILTER value of 7.
     */
    public static Message moveItem(int[] path, int src, int dst) {
        Message m = new Message(true,Nova.CMD_MOVEOBJ,path);

        m.setStdId(src);
        m.addField(Nova.STD_NEXTID, dst);
        m.addField(Nova.STD_FILTER, 7);
        return m;
    }
    /**
     * The SYS_FROM path {0x0, 0x0B} replaces the default {0, 0} that the shorter constructors use.
     */
    public static Message login_request() {

        return new Message(true, NovaUserman.CMD_GENCHAL, new int[]{0xD, 0x4}, new int[]{0x0, 0x0B});
    }

    public static Message login_message(byte[] challenge, String user, String pass) {

        // The hash input is one zero byte, then the password, then the challenge, each turned into
        // text by MtUtils.byteArrayToString. The "00" prefix is added to the hash string before
        // hexStringToByteArray converts it to bytes.
        String responseHash = "00" + Hasher.hashMD5(MtUtils.byteArrayToString(new byte[]{0x00}) + pass + MtUtils.byteArrayToString(challenge));
        Message response = new Message(true,NovaUserman.CMD_LOGIN, new int[]{0xD, 0x4});
        response.addField(new MessageField(NovaUserman.USER_RESPONSE, MtUtils.hexStringToByteArray(responseHash)));
        response.addField(new MessageField(NovaUserman.USER_CHALLENGE, challenge));
        response.addField(new MessageField(NovaUserman.USER_NAME, user));
        // Added with an explicit id, so this field is stored under 0x09000007 like any other.
        response.addField( new MessageField( new Nova.u32_id( 0x09000007 ), CONN_TIKAPP ) );
        return response;
    }

    /**
     * Drops the first 20 bytes of the stored packet. Non-file messages and file messages without
     * stored bytes give an empty array.
     */
    public byte[] getFileData() {
        if(proto == PROTO_FILE) {
            if(raw_data == null)
                return new byte[0];
            return Arrays.copyOfRange(raw_data,20,raw_data.length);
        } else {
            return new byte[0];
        }
    }

    /**
     * The name goes in bytes 2 to 13, so it can be at most 12 bytes; a longer name throws
     * IllegalArgumentException. req[0] = 18 is the 20-byte size minus the two leading bytes.
     * The offset is big-endian: 0x00010203 gives 00 01 02 03.
     */
    public static byte[] buildFileRequest(String file, int offset) {
        byte[] fname = file.getBytes();
        if (fname.length > 12)
            throw new IllegalArgumentException("file name over 12 bytes: " + file);
        byte[] req = new byte[20];
        req[0] = (byte) 18;
        req[1] = PROTO_FILE;
        // Name bytes fill from index 2 upward, and unused slots up to 13 stay zero. For example,
        // "a.txt" fills indexes 2 to 6 and leaves 7 to 13 zero.
        for(int i = 0; i < fname.length; i++) {
            req[i+2] = fname[i];
        }
        req[14] = (byte) 0xFF;
        req[15] = (byte) 0xED;
        req[16] = (byte) ((offset >> 24) & 0xFF);
        req[17] = (byte) ((offset >> 16) & 0xFF);
        req[18] = (byte) ((offset >>  8) & 0xFF);
        req[19] = (byte) ((offset >>  0) & 0xFF);
        return req;
    }

    @Override
    public String toString() {
        // Prints -1 as the id when STD_ID is absent.
        return fields.size() + " fields, " + getStdId();
    }

    /**
     * True only when SYS_REPLYEXP is present and its value is true.
     */
    public boolean replyExp() {
        MessageField exp = findField(Nova.SYS_REPLYEXP);
        return !exp.isEmpty() && exp.getBool();
    }

    public void setReplyExp() {
        // Also takes a new request id, so the message gets a fresh SYS_REQID even before it is
        // built.
        addField(Nova.SYS_REPLYEXP, true);
        updateRequestId();
    }

    public void setOriginator(int id) {
        addField(Nova.SYS_ORIGINATOR, id);
    }

    public int[] getFromPath() {
        return findField(Nova.SYS_FROM).getIntA();
    }

    public int getCmd() {
        return findField(Nova.SYS_CMD).getInt();
    }

    /**
     * An absent SYS_ERRNO reads as 0.
     */
    public int getErrorNo() {
        MessageField errno = findField(Nova.SYS_ERRNO);
        if(!errno.isEmpty())
            return errno.getInt();
        return 0;
    }

    public static Message getItem( int[] path) {
        return new Message( true, Nova.CMD_GET, path );
    }

    /**
     * A present source field is added as the same MessageField object, so both messages then share
     * it. Otherwise fallback is stored under key as a new field.
     */
    public void copyValue(Nova key, Message src, Object fallback) {
        MessageField f = src.findField(key);
        if(f.isEmpty())
            addField(key,fallback);
        else
            addField(f);
    }

    public static Message error(String error) {
        return new Message().addField(Nova.SYS_ERRSTR, error);
    }

    /**
     * Reads the class-wide secure value, so changing it affects every message built afterwards.
     */
    public static boolean isSecure() {
        return secure == PROTO_APAK || secure == PROTO_KXSC;
    }

    /**
     * Fields from other replace fields with the same id in this message.
     */
    public void merge(Message other){
        merge(other,true);
    }

    public void merge(Message other,Boolean internal){
        for (Map.Entry<Integer, MessageField> entry  : other.getFields().entrySet()) {
            // With internal false, ids whose bits 16 to 23 are all set are skipped. For example,
            // 0x08FF0006 & 0xFF0000 = 0xFF0000, so that request id field is not copied.
            if (internal || (entry.getKey() & 0xff0000) != 0xff0000)
                addField(entry.getValue());
        }
    }

    public boolean has(Nova key) {
        return !findField(key).isEmpty();
    }

    /**
     * Arrays are compared by content through Objects.deepEquals. The key is looked up in both
     * messages, and an absent field is compared through the data of MessageField.emptyField().
     */
    public boolean equals(Nova key, Message comp) {
        MessageField n = findField(key);
        MessageField m = comp.findField(key);
        return Objects.deepEquals(n.getData(), m.getData());
    }
}
