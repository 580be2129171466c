/*
 * Runs a reliable byte stream over UDP datagrams whose 22-byte header carries source and
 * destination MAC addresses, sequence numbers and a random session port. run() loops on one
 * thread: it moves at most one queued frame from outBuf into sendBuffer, then blocks in receive
 * and passes datagrams addressed to srcMac to recvRaw. Outgoing bytes leave as data packets of up
 * to 1450 bytes tracked in sendWindow, with sequence numbers counted in bytes; a cumulative ACK
 * drops finished packets and triggers the next send. Three one-shot java.util.Timer threads run
 * the delayed send, a 500 ms retransmit and a 100 ms SYN timeout, and share seq, sendWindow and
 * sendBuffer with the ACK path under this object's lock. In-order incoming data is split into
 * length-prefixed frames and whole messages are pushed to inBuf.
 */
package com.garlevan.android.mikrotikhome.api.connection.mac;

import android.util.Log;

import com.garlevan.android.mikrotikhome.api.connection.FrameHeader;
import com.garlevan.android.mikrotikhome.api.connection.FrameQueue;
import com.garlevan.android.mikrotikhome.utils.MtUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MacIOCommand implements Runnable {
    /**
     * Milliseconds run() pauses after queuing an outgoing frame.
     */
    public static final long SLEEP = 5;
    /**
     * Where packets go: the broadcast address, unless the "mac.address" property points elsewhere
     * (a run on one machine sets 127.0.0.1), to port 20561 unless "mac.port" says another.
     */
    public static String MTCP_ADDRESS = System.getProperty("mac.address", "255.255.255.255");
    public static int MTCP_DST_PORT = Integer.getInteger("mac.port", MacConnection.MTCP_PORT);
    private volatile boolean running = false;

    /**
     * Reused for every receive; bytes of a longer datagram beyond 2048 are dropped by
     * DatagramSocket.receive.
     */
    byte[] receiveBuffer = new byte[2048];

    /**
     * Frames of the message being rebuilt, each with its two header bytes, until a frame with a
     * length other than 255 ends it.
     */
    byte[] messageBuffer = {};
    private String disconnStatus = "";
    /**
     * Each Timer owns a thread, so cancelling and purging one kind of task leaves the other two
     * alone.
     */
    private Timer sendTimer = new java.util.Timer();
    private Timer timer = new java.util.Timer();
    private Timer synTimer = new java.util.Timer();
    private TimerTask sendTimerTask = null;
    private TimerTask timerTask = null;
    private volatile TimerTask synTimerTask = null;


    /**
     * Counts consecutive retransmit rounds with no ACK progress; it is reset when an ACK frees
     * packets and on connect, and its 31st increment ends the session.
     */
    private int recvdFrames = 0;
    private int resends = 0;
    private volatile boolean connected = false;
    /**
     * Byte offset of the next new data packet; sendSyn resets it to 0.
     */
    private int seq = 0;
    /**
     * Next incoming byte offset expected, and the value sent back in every ACK.
     */
    private int rseq = 0;

    private int lastproto = -1;
    /**
     * Bytes not yet acknowledged; the window's packets cover its prefix in order, so a packet's
     * offset here is the sum of the sizes before it.
     */
    private byte[] sendBuffer = {};
    private byte[] recvBuffer = {};
    /**
     * Set by a graceful disconnect with data still buffered: sendFrame then rejects new data and
     * send() completes the disconnect once the buffer drains.
     */
    private boolean disconnecting = false;
    /**
     * Sent but unacknowledged packets, oldest first, at most MacConnection.MAX_WINDOW_SIZE
     * entries.
     */
    private ArrayList<PackInfo> sendWindow = new ArrayList<>();
    private final static int TIMER_SYN = 0;
    private final static int TIMER_TIM = 1;
    private final static int TIMER_SEND = 2;
    private MulticastSocket sock;
    private byte[] srcMac, dstMac;
    /**
     * Written into every header; getSessionId widens it to int, so it can be negative.
     */
    private short sport;
    private InetAddress broadcastAddr;
    private long bytesSent = 0, bytesReceived = 0;
    FrameQueue inBuf;
    FrameQueue outBuf;
    private UdpEventListener sendLstn;
    private UdpEventListener timeoutLstn;
    private UdpEventListener synTimeoutLstn;

    public MacIOCommand(MulticastSocket sock, FrameQueue inBuf, FrameQueue outBuf, byte[] src, byte[] dst) {
        this.sock = sock;
        this.inBuf = inBuf;
        this.outBuf = outBuf;
        this.srcMac = src;
        this.dstMac = dst;
        // nextInt() % 0xffff lies in -65534..65534 and & 0xffff maps it to 0..65535, e.g. -1 gives
        // 0xffff, which the cast turns back into -1.
        this.sport = (short) (new Random().nextInt() % 0xffff & 0xffff);
        try {
            // On failure the trace is printed and broadcastAddr stays null.
            this.broadcastAddr = InetAddress.getByName(MTCP_ADDRESS);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Each timer fires through one of these listeners into its handler on that timer's thread.
        this.sendLstn = new UdpEventListener() {
            @Override
            public void onEvent() {
                flush(this);
            }
        };
        this.timeoutLstn = new UdpEventListener() {
            @Override
            public void onEvent() {
                onTimeout(this);
            }
        };
        this.synTimeoutLstn = new UdpEventListener() {
            @Override
            public void onEvent() {
                onSynTimeout(this);
            }
        };
    }


    /**
     * One in-flight packet: its starting byte sequence and payload length.
     */
    public class PackInfo {
        public PackInfo(int seq, int size) {
            this.seq = seq;
            this.size = size;
        }

        int seq;
        int size;
    }

    @Override
    public void run() {
        running = true;
        DatagramPacket dp = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        // Sending waits on receive: an outgoing frame is only taken after the previous receive
        // returns, and a receive IOException, such as a timeout if one is set, is swallowed so the
        // loop goes on.
        while (isRunning()) {
                try {
                    if (!outBuf.isEmpty()) {
                        byte [] data = outBuf.takeB();
                        int len = data.length;
                        if (len > 0) {
                            // Only appends to sendBuffer; the packet itself goes out from the send
                            // timer thread.
                            sendFrame(data);
                            bytesSent += len;
                            Thread.sleep(SLEEP);
                        }
                    }
                    try {
                        sock.receive(dp);
                        // ignore datagrams too short to carry a full header
                        if (dp.getLength() < MtcpHeader.size) {
                            continue;
                        }
                        MtcpHeader hdr = new MtcpHeader(dp.getData(), dp.getLength());
                        // ignore packets addressed to other hosts
                        if (!Arrays.equals(hdr.dst, srcMac)) {
                            continue;
                        }
                        int length = dp.getLength();
                        recvRaw(dp.getData(), length);
                        bytesReceived += length;
                    } catch (IOException e) {
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop.
                    running = false;
                    e.printStackTrace();
                }
        }
    }

    private void onSynTimeout(UdpEventListener udpEventListener) {
        // Cleared before disconnect so it does not try to cancel this task again.
        synTimerTask = null;
        disconnect(false, "Could not connect");
    }

    public synchronized void sendSyn() {
        this.seq = 0;
        this.sendWindow.clear();
        this.sendBuffer = new byte[0];
        byte[] pkt = fillHeader(MtcpHeader.TYPE_SYN, 0).build();
        // Only one SYN is sent. With no ACK within 100 ms the session is closed. The timer is
        // armed first: an ACK read before it exists would be taken for no SYN reply.
        synTimerTask = addTimer(100, TIMER_SYN, synTimeoutLstn);
        sendRaw(pkt, pkt.length);
    }


    private DatagramPacket buildPacket(byte[] buf, int len) {
        // Packets go to MTCP_ADDRESS (broadcast by default); the peer is selected by the MAC
        // addresses in the header.
        return new DatagramPacket(buf, len, broadcastAddr, MTCP_DST_PORT);
    }

    /**
     * Only stops the loop after its current pass; an empty status keeps any earlier disconnStatus.
     */
    public void stop(String status) {
        if (!status.isEmpty()) {
            Log.e("udpio", "disconnected: " + status);
            disconnStatus = status;
        }
        running = false;
    }


    public boolean isRunning() {
        return running;
    }

    public boolean isSync() {
        return this.connected;
    }

    public int getSessionId() {
        return sport;
    }

    public void sendFin() {
    }

    /**
     * Called under the lock from the SYN-reply path; anything queued before the reply is discarded
     * with sendBuffer.
     */
    private void connected() {
        this.resends = 0;
        this.sendBuffer = new byte[0];
        sendWindow.clear();
        removeTimerByID(TIMER_SYN);
        connected = true;
    }

    private void recvRaw(byte[] bytes, int length) {
        MtcpHeader head = new MtcpHeader(bytes);
        if (head.type == MtcpHeader.TYPE_ACK) {
            // The send side's state changes under this object's lock, as on the timer threads.
            synchronized (this) {
                int pseq = head.seq;
                // A SYN reply is an ACK of 0 while the SYN timer is pending and nothing has been
                // sent yet.
                if (synTimerTask != null && this.seq == 0 && pseq == 0) {
                    Log.i("udpio", "recv ack :: sync ok " + this.sport);
                    connected();
                    return;
                }
                if (!connected) {
                    Log.w("udpio", "recv ack :: sync NOK seq: " + this.seq + " pseq: " + pseq);
                }


                // An ACK equal to the oldest unacknowledged packet's start frees nothing, but
                // still lets send() push the next packet if the window has room.
                if (!this.sendWindow.isEmpty()) {
                    if (this.sendWindow.get(0).seq == pseq) {
                        send();
                        return;
                    }
                }
                int off = 0;

                // drop every acknowledged packet from the window and the send buffer
                for (int i = 0; i < this.sendWindow.size(); i++) {
                    off += this.sendWindow.get(i).size;
                    // ACKs are cumulative: with the window holding {0,1450} and {1450,300}, an ACK
                    // of 1750 passes the first entry, matches the second with off 1750, erases
                    // 1750 bytes and empties the window.
                    if (this.sendWindow.get(i).seq + this.sendWindow.get(i).size == pseq) {
                        this.resends = 0;
                        this.sendBuffer = MtUtils.eraseFirst(this.sendBuffer, off);
                        this.sendWindow = new ArrayList<>(this.sendWindow.subList(i + 1, this.sendWindow.size()));
                        send();
                        return;
                    }

                }
                if (this.seq != pseq) {
                    Log.w("udpio", "out of order ack seq " + pseq + ", expected " + this.seq);
                }
            }
        } else if (head.type == MtcpHeader.TYPE_DATA) {
            // The payload length comes from the datagram length, not from the 2048-byte buffer.
            int pseq = head.seq;
            int sz = length - MtcpHeader.size;

            // Only data at exactly rseq is kept; repeats and gaps are not stored.
            if (pseq == this.rseq) {
                this.rseq += sz;
                byte[] data = new byte[sz];
                System.arraycopy(bytes, MtcpHeader.size, data, 0, sz);
                recvBuffer = MtUtils.merge(recvBuffer, data);
                processFrame();
            }
            // The distance is taken in long: with rseq 1000, a repeat at 500 gives 500 and a gap
            // at 2000 gives -1000, so both re-ACK 1000; only a distance of 2^31 or more skips the
            // ACK.
            if ((long) this.rseq - head.seq >= 0x80000000L) {
                Log.w("udpio", "out of order data recvd seq=" + head.seq + ", expected=" + this.rseq);
            } else {
                byte[] ack = fillHeader(MtcpHeader.TYPE_ACK, this.rseq).build();
                sendRaw(ack, ack.length);
            }
        } else {
            Log.w("udpio", "unknown type=" + head.type);
        }
    }

    /**
     * Frames are a length byte, a proto byte and getLen() payload bytes; a frame only partly
     * received stays in recvBuffer for the next packet.
     */
    private void processFrame() {
        int processed = 0;
        boolean messageCompleted = false;
        while (processed + 2 <= recvBuffer.length) {
            FrameHeader hdr = new FrameHeader();
            hdr.length = recvBuffer[processed];
            hdr.proto = recvBuffer[processed + 1];
            int len = hdr.getLen() + 2;
            if (processed + len <= recvBuffer.length) {
                int proto;
                // proto 0xff marks a continuation of the previous frame
                if (hdr.proto == (byte) 0xff) {
                    proto = lastproto;
                } else {
                    proto = hdr.proto;
                }

                lastproto = proto;
                byte[] frame = new byte[len];
                // The rebuilt frame keeps the raw proto byte, so continuations still carry 0xff;
                // lastproto is tracked but not written here.
                frame[0] = (byte) (len - 2);
                frame[1] = hdr.proto;
                System.arraycopy(recvBuffer, processed + 2, frame, 2, len - 2);

                messageBuffer = MtUtils.merge(messageBuffer, frame);
                recvdFrames++;
                // a frame shorter than 255 bytes completes the message
                if(frame[0] != (byte) 0xff) {
                    inBuf.addB(messageBuffer);
                    messageBuffer = new byte[0];
                    messageCompleted = true;
                }
            } else
                break;
            processed += len;
        }
        if (processed > 0) {
            // When no frame ended the message but messageBuffer holds exactly what recvBuffer
            // held, as with a single 255-byte frame, it is passed on without waiting for a
            // continuation.
            if (!messageCompleted && recvBuffer.length == messageBuffer.length) {
                inBuf.addB(messageBuffer);
                messageBuffer = new byte[0];
            }
            recvBuffer = MtUtils.eraseFirst(recvBuffer, processed);
        }
    }

    /**
     * Splits data into frames of at most 255 bytes, the first tagged with proto and the rest with
     * 0xff; 600 bytes give 255, 255 and 90, and 0 bytes give one empty frame.
     */
    private void queueFrame(int proto, byte[] data, int len) {
        int sz = Math.min(len, 255);
        if (sz < 0) sz = 255;
        FrameHeader hdr = new FrameHeader();
        hdr.proto = (byte) proto;
        hdr.length = (byte) sz;
        sendBuffer = MtUtils.merge(sendBuffer, hdr.get());
        for (int sent = 0; ; ) {
            byte[] buf = new byte[sz];
            System.arraycopy(data, sent, buf, 0, sz);
            sendBuffer = MtUtils.merge(sendBuffer, buf);

            sent += sz;

            if (sent == len) return;
            sz = Math.min(len - sent, 255);
            if (sz < 0) sz = 255;
            hdr = new FrameHeader();
            hdr.proto = (byte) 0xff;
            hdr.length = (byte) sz;
            sendBuffer = MtUtils.merge(sendBuffer, hdr.get());
        }
    }

    /**
     * Appends already-framed bytes as they are.
     */
    private void queueFrame(byte[] data) {
        sendBuffer = MtUtils.merge(sendBuffer, data);
    }

    /**
     * The 1 ms send timer is armed only once, so frames queued before it fires leave in the same
     * data packet; frames are dropped while disconnecting or without a socket.
     */
    private synchronized void sendFrame(byte[] data) {
        if (sock != null && !disconnecting) {
            queueFrame(data);
            if (sendTimerTask == null) {
                sendTimerTask = addTimer(1, TIMER_SEND, sendLstn);
            }
        }
    }

    /**
     * Callbacks run on the chosen Timer's own thread, not on the thread running run(); those that
     * touch seq, sendWindow or sendBuffer take this object's lock like the receive side.
     */
    private TimerTask addTimer(final int delay, final int timerId, final UdpEventListener listener) {
        TimerTask tk = new TimerTask() {
            @Override
            public void run() {
                listener.onEvent();
            }
        };
        switch (timerId) {
            case TIMER_SYN:
                synTimer.schedule(tk, delay);
                break;
            case TIMER_TIM:
                timer.schedule(tk, delay);
                break;
            case TIMER_SEND:
                sendTimer.schedule(tk, delay);
                break;
        }

        return tk;
    }

    /**
     * Dereferences the stored task, so callers check the field is non-null first.
     */
    private void removeTimerByID(int id) {
        switch (id) {
            case TIMER_SYN:
                synTimerTask.cancel();
                synTimer.purge();
                break;
            case TIMER_TIM:
                timerTask.cancel();
                timer.purge();
                break;
            case TIMER_SEND:
                sendTimerTask.cancel();
                sendTimer.purge();
                break;
        }
    }

    private synchronized void flush(UdpEventListener flush) {
        // Cleared before send() so send() does not cancel the task now running.
        sendTimerTask = null;
        send();
    }

    private synchronized void onTimeout(UdpEventListener event) {
        if (this.sendWindow.isEmpty()) {
            disconnect(false, "window empty");
        }
        timerTask = null;
        // The 31st consecutive timeout, about 15.5 s after the last progress, ends the session
        // instead of resending.
        if (++this.resends > 30) {
            disconnect(false, "timed out");
            return;
        }

        // resend every unacknowledged packet
        for (int i = 0, doff = 0; i < this.sendWindow.size(); i++) {
            PackInfo pinfo = this.sendWindow.get(i);
            // Each sendData re-arms the 500 ms timer, so after a round only the last one stays
            // pending.
            sendData(pinfo.seq, doff, pinfo.size);
            doff += pinfo.size;
        }
    }

    /**
     * Sends at most one new packet per call, so the window grows by one per ACK or send timer
     * event.
     */
    private synchronized void send() {
        if (sendTimerTask != null) {
            removeTimerByID(TIMER_SEND);
            sendTimerTask = null;
        }

        if (this.sendWindow.size() == MacConnection.MAX_WINDOW_SIZE) return;

        int doff;
        int off = 0;
        // off becomes the bytes already in flight; with 2000 buffered and one 1450-byte packet
        // out, the next packet carries 550 bytes.
        for (int i = 0; i < this.sendWindow.size(); i++) {
            PackInfo pinfo = this.sendWindow.get(i);
            off += pinfo.size;
        }
        doff = off;
        int sz = Math.min(this.sendBuffer.length - off, 1450);
        if (sz < 0) sz = Math.max(this.sendBuffer.length - off, 1450);
        // Nothing new and nothing in flight means everything is acknowledged: the retransmit timer
        // stops and a pending graceful disconnect completes.
        if (sz == 0) {
            if (this.sendWindow.isEmpty()) {
                if (timerTask != null) {
                    removeTimerByID(TIMER_TIM);
                    timerTask = null;
                }
                if (disconnecting)
                    disconnect(false, "");
            }
            return;
        }

        this.sendWindow.add(new PackInfo(this.seq, sz));
        sendData(this.seq, doff, sz);
        this.seq += sz;
    }

    /**
     * The packet buffer is Ethernet-sized but only the header plus sz payload bytes are sent; if
     * sendBuffer is too short the payload stays zeroed.
     */
    private void sendData(int seq, int doff, int sz) {
        byte[] packet = new byte[MacConnection.ETH_PACKET_SIZE];
        byte[] hdr = fillHeader(MtcpHeader.TYPE_DATA, seq).build();
        System.arraycopy(hdr, 0, packet, 0, MtcpHeader.size);
        if (this.sendBuffer.length >= doff + sz) {
            System.arraycopy(this.sendBuffer, doff, packet, MtcpHeader.size, sz);
        }
        if (timerTask != null) {
            removeTimerByID(TIMER_TIM);
        }
        // Arming before sendRaw means a failed send is still retried by the timer.
        timerTask = addTimer(500, TIMER_TIM, timeoutLstn);
        sendRaw(packet, sz + MtcpHeader.size);
    }

    /**
     * Builds the header for this session; only type and seq vary between calls.
     */
    private MtcpHeader fillHeader(int type, int seq) {
        MtcpHeader hdr = new MtcpHeader();
        hdr.version = MtcpHeader.VERSION;
        hdr.type = (byte) type;
        System.arraycopy(srcMac, 0, hdr.src, 0, 6);
        System.arraycopy(dstMac, 0, hdr.dst, 0, 6);
        hdr.sport = sport;
        hdr.dport = 3984;
        hdr.seq = seq;
        return hdr;
    }

    /**
     * A failure is logged and reported as false.
     */
    private boolean sendRaw(byte[] data, int len) {
        try {
            this.sock.send(buildPacket(data, len));
            return true;
        } catch (IOException e) {
            Log.e("udpio", "send failed");
            return false;
        }

    }

    /**
     * A graceful call with data still buffered only sets disconnecting; otherwise every pending
     * timer is cancelled and the loop stopped.
     */
    private void disconnect(boolean graceful, String status) {
        // a graceful disconnect waits until the send buffer is drained
        if (!graceful || sendBuffer.length == 0) {
            if (timerTask != null) {
                removeTimerByID(TIMER_TIM);
                timerTask = null;
            }
            if (synTimerTask != null) {
                removeTimerByID(TIMER_SYN);
                synTimerTask = null;
            }
            if (sendTimerTask != null) {
                removeTimerByID(TIMER_SEND);
                sendTimerTask = null;
            }
            stop(status);
        } else {
            disconnecting = true;
        }
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public interface UdpEventListener extends EventListener {
        void onEvent();
    }

    /**
     * Big-endian layout: version at 0, type at 1, source MAC 2-7, destination MAC 8-13, sport
     * 14-15, dport 16-17, seq 18-21; 22 bytes in all.
     */
    public class MtcpHeader {
        static final int VERSION = 0x01;
        static final int TYPE_SYN = 0x00;
        static final int TYPE_DATA = 0x01;
        static final int TYPE_ACK = 0x02;
        static final int size = 22;

        byte version;
        byte type;
        byte[] src = new byte[6];
        byte[] dst = new byte[6];
        short sport;
        short dport;
        int seq;

        byte[] data = new byte[0];

        public MtcpHeader() {

        }

        /**
         * The caller must pass at least 22 bytes; len only bounds the payload copied into data.
         */
        public MtcpHeader(byte[] bytes, int len) {
            this.version = bytes[0];
            this.type = bytes[1];
            System.arraycopy(bytes, 2, this.src, 0, 6);
            System.arraycopy(bytes, 8, this.dst, 0, 6);
            this.sport = (short) ((bytes[15] & 0xff) | ((bytes[14] & 0xff) << 8));
            this.dport = (short) ((bytes[17] & 0xff) | ((bytes[16] & 0xff) << 8));
            // E.g. bytes 00 00 05 AA at offsets 18-21 decode to 1450.
            this.seq = ((bytes[21] & 0xff) << 0) +
                    ((bytes[20] & 0xff) << 8) +
                    ((bytes[19] & 0xff) << 16) +
                    ((bytes[18] & 0xff) << 24);
            if (this.type == TYPE_DATA && len > size) {
                int sz = len - size;
                if (sz > 0) {
                    byte[] data = new byte[sz];
                    System.arraycopy(bytes, size, data, 0, sz);
                    this.data = data;
                }
            }
        }

        public MtcpHeader(byte[] bytes) {
            this(bytes, bytes.length);
        }

        /**
         * Writes only the 22 header bytes; the data field is not included.
         */
        public byte[] build() {
            byte[] buf = new byte[size];
            buf[0] = version;
            buf[1] = type;
            System.arraycopy(src, 0, buf, 2, 6);
            System.arraycopy(dst, 0, buf, 8, 6);
            buf[14] = (byte) ((sport >> 8) & 0xff);
            buf[15] = (byte) ((sport >> 0) & 0xff);
            buf[16] = (byte) ((dport >> 8) & 0xff);
            buf[17] = (byte) ((dport >> 0) & 0xff);
            buf[18] = (byte) (seq >> 24);
            buf[19] = (byte) (seq >> 16);
            buf[20] = (byte) (seq >> 8);
            buf[21] = (byte) (seq);
            return buf;
        }
    }
}
