/*
 * Two-byte frame header holding a length byte then a protocol byte; getLen reads the length
 * unsigned, so byte 0xFF gives 255.
 */
package com.garlevan.android.mikrotikhome.api.connection;

public class FrameHeader {

    public static final int size = 2;
    public byte length;
    public byte proto;

    public FrameHeader() {
    }
    
    public FrameHeader(byte[] header, int offset) {
        this.length = header[0+offset];
        this.proto = header[1+offset];
    }
    
    public byte[] get() {
       byte[] data = new byte[2];
       data[0]=length;
       data[1]=proto;
       return data;
    }
    
    public int getLen(){
        return length&0xFF;
    }

}
