/*
 * Polling loop for one socket. Each round writes at most one queued outgoing frame, sleeps 20 ms,
 * then reads whatever bytes are available without blocking. Received bytes are added to recvBuffer
 * and split into frames with a two-byte header (length, proto). Frames gather in messageBuffer
 * until one with a payload length other than 255 closes the message, and the whole message,
 * headers included, is pushed to inBuf. The volatile running flag is set by run and cleared by
 * stop, by a failed write or by an I/O error. The byte counters are updated only by the loop
 * thread.
 */
package com.garlevan.android.mikrotikhome.api.connection.tcp;

import com.garlevan.android.mikrotikhome.api.connection.FrameHeader;
import com.garlevan.android.mikrotikhome.api.connection.FrameQueue;
import com.garlevan.android.mikrotikhome.utils.MtUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class TcpIOCommand implements Runnable {

    /**
     * Milliseconds slept each round, which limits both send rate and receive latency.
     */
    public static final long SLEEP = 20;

    /**
     * Volatile because stop() is called from a thread other than the loop.
     */
    private volatile boolean running;

    private InputStream in;
    private DataOutputStream out;

    FrameQueue inBuf;
    FrameQueue outBuf;

    private int lastproto = -1;
    /**
     * Frames of a message that spans several frames, each kept with its two-byte header.
     */
    private byte[] messageBuffer = new byte[0];
    /**
     * Bytes received but not yet consumed as complete frames; a partial frame waits here for more
     * data.
     */
    private byte[] recvBuffer = new byte[0];

    private long bytesSent = 0;
    private long bytesReceived = 0;

    public TcpIOCommand(
                        InputStream in,
                        FrameQueue inBuf,
                        DataOutputStream out,
                        FrameQueue outBuf
                        ){
        this.running = false;
        this.in = in;
        this.inBuf = inBuf;
        this.out = out;
        this.outBuf = outBuf;
    }

    @Override
    public void run() {
        running = true;

        while (this.isRunning()) {
            try {
                // One frame per round: with SLEEP at 20 ms, the loop sends at most about 50 frames
                // a second.
                if (!outBuf.isEmpty()) {
                    byte[] data = outBuf.takeB();
                    if (data.length > 0) {
                        // A failed write ends the loop, as a failed read does.
                        if (!runCommand(data)) {
                            running = false;
                            break;
                        }
                        bytesSent += data.length;
                    }
                }

                Thread.sleep(SLEEP);

                // available() lets the loop read only what is already buffered, so a quiet socket
                // never blocks outgoing writes.
                int dataSize = in.available();

                if (dataSize > 0) {
                    byte[] buffer = new byte[dataSize];
                    int read = in.read(buffer, 0, dataSize);
                    recvRaw(buffer, read);
                    bytesReceived += read;
                }

            } catch (IOException e) {
                running = false;
                e.printStackTrace();
            } catch (InterruptedException e) {
                // An interrupt is only logged; running stays true, so the loop continues.
                e.printStackTrace();
            }

        }
    }

    private void recvRaw(byte[] buffer, int read) {
        byte[] data;
        // read can return fewer bytes than asked, so the buffer is trimmed to what was actually
        // read.
        if(read < buffer.length) {
            data = Arrays.copyOfRange(buffer, 0, read);
        } else {
            data = buffer;
        }

        recvBuffer = MtUtils.merge(recvBuffer, data);
        processFrame();
    }

    private void processFrame() {

        int pos = 0;
        int msgProcessed = 0;

        // At least the two header bytes must be present to read a frame's length and proto.
        while(pos + 2 <= recvBuffer.length) {

            FrameHeader header = new FrameHeader();
            header.length = recvBuffer[pos];
            header.proto = recvBuffer[pos+1];

            // frame size including the 2 byte header
            int frameLen = header.getLen() + 2;

            byte[] data;

            if (pos + frameLen <= recvBuffer.length) {

                int proto = header.proto;
                // A proto byte of -1 is treated as continuing the previous frame's protocol.
                if (proto == -1) {
                    proto = lastproto;
                }
                lastproto = proto;

                data = new byte[frameLen];
                // Writes the payload length back as a single byte, so a 255-byte payload is stored
                // as -1.
                data[0] = (byte) (frameLen - 2);
                data[1] = header.proto;

                System.arraycopy(recvBuffer, pos + 2, data, 2, frameLen - 2);

                messageBuffer = MtUtils.merge(messageBuffer, data);

                // A payload of exactly 255 bytes, stored as -1, means the message continues in the
                // next frame; any other length closes it. For example, frames of 255, 255 and 16
                // payload bytes become one message of three frames.
                if (data[0] != -1) {
                    inBuf.addB(messageBuffer);
                    messageBuffer = new byte[0];
                    msgProcessed += 1;
                }

            } else {
                // The next frame is incomplete; it stays in recvBuffer for the next read.
                break;
            }

            pos += frameLen;
        }

        if(pos > 0) {
            // When complete frames were consumed but none closed a message, and messageBuffer is
            // exactly as long as recvBuffer, the open message is delivered anyway without waiting
            // for a closing frame.
            if (msgProcessed == 0) {
                if (recvBuffer.length == messageBuffer.length) {
                    inBuf.addB(messageBuffer);
                    messageBuffer = new byte[0];
                }
            }
            // Removes only the consumed frames and keeps any partial tail.
            recvBuffer = MtUtils.eraseFirst(recvBuffer, pos);
        }
    }

    public boolean runCommand(byte[] data) {
        try {
            out.write(data);
            return true;
        } catch (IOException e) {
            // Returning false makes run stop the loop.
            return false;
        }
    }

    public void stop(){
        running = false;
    }

    public boolean isRunning(){
        return running;
    }

    public long getBytesReceived(){
        return bytesReceived;
    }

    public long getBytesSent(){
        return bytesSent;
    }
}
