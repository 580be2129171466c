/*
 * Connection over MAC-level UDP on port 20561, speaking the MTCP frame types declared here. The
 * constructor finds the phone's own hardware address; setupConnection opens a multicast socket,
 * starts a daemon MacIOCommand thread on it, sends SYN and waits for sync before marking the
 * connection up. Byte counts and connected state come from that MacIOCommand, and disconnect sends
 * FIN and releases the socket and Wi-Fi multicast lock.
 */
package com.garlevan.android.mikrotikhome.api.connection.mac;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.garlevan.android.mikrotikhome.api.connection.Connection;
import com.garlevan.android.mikrotikhome.api.message.Message;
import com.garlevan.android.mikrotikhome.utils.MtUtils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MacConnection extends Connection {

    public static final byte MTCP_TYPE_SYN = 0x00;


    public static final short MTCP_PORT = 20561;
    public static final int ETH_PACKET_SIZE = 1472;
    public static final byte MTCP_VERSION         = 0x01;

    public static final int MAX_WINDOW_SIZE = 16;

    public static final byte MTCP_TYPE_FIN  = -1;
    public static final byte MTCP_TYPE_DATA = 1;
    public static final byte MTCP_TYPE_ACK  = 2;
    public static final byte MTCP_TYPE_ERR  = 3;
    public static final byte MTCP_TYPE_PING = 4;
    public static final byte MTCP_TYPE_PONG = 5;

    private volatile MulticastSocket sock = null;
    private PipedOutputStream out = null;
    private WifiManager.MulticastLock mLock;
    private MacIOCommand ioCommand = null;

    // An "eth" address is kept as a fallback; "wlan0" wins as soon as it is found
    private static byte[] getMacAddr() {
        // Returned as is if no matching interface is found or enumeration throws.
        byte[] mac = new byte[6];
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().startsWith("eth")){
                    if (intf.getHardwareAddress() != null) {
                        mac = intf.getHardwareAddress();
                    }
                } else if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = intf.getHardwareAddress();
                    if (macBytes == null) {
                        // A wlan0 without a hardware address still ends the search, returning the
                        // eth address seen so far or the fresh six-byte array.
                        return mac;
                    }

                    return macBytes;
                }
            }
        } catch (Exception ex) {
            //Ignore
        }
        return mac;
    }

    private byte[] srcMac = null;
    private byte[] dstMac = null;
    /**
     * Pipe buffer of 4096 bytes; out is connected to it in setupConnection.
     */
    private PipedInputStream in = new PipedInputStream(0x1000);
    private Thread listener = null;

    public MacConnection(Message message, MtNotifier notifier) {
        Log.i("Connecting","Secure mode, MAC");
        srcMac = getMacAddr();
        // An address of any other length skips super.setup, leaving the connection without its
        // message and notifier.
        if (srcMac.length != 6) {
            return;
        }
        super.setup(message, notifier);
    }

    @Override
    public boolean setupConnection(final Context context, final String address, int port) {
        dstMac = MtUtils.addressToBytes(address);

        try {
            // On failure only the stack trace is printed and out stays null.
            out = new PipedOutputStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    sock = new MulticastSocket(MTCP_PORT);
                    // A 500 ms receive timeout makes blocking reads on this socket return
                    // periodically.
                    sock.setSoTimeout(500);
                } catch (IOException e) {
                }
            }
        }).start();

        // Waits up to 10 s for the socket thread; sock is volatile, so its write is seen by this
        // loop, and if creation threw, sock stays null and setup fails.
        long timeout = System.currentTimeMillis() + 10000;

        // busy-wait for the socket thread
        while (sock == null && System.currentTimeMillis() < timeout) {

        }

        if (sock == null) {
            Log.d("UdpCon", "Failed setup 1");
            return false;
        }

        // Wires the socket, the buffers from Connection and both addresses into the worker that
        // sends and receives frames.
        ioCommand = new MacIOCommand(sock, getInBuf(), getOutBuf(), srcMac, dstMac);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mLock = wm.createMulticastLock("wblock");
        // Held so Wi-Fi delivers multicast traffic to the socket; disconnect releases it.
        mLock.acquire();

        listener = new Thread(ioCommand);
        // Daemon, so this thread does not keep the process alive.
        listener.setDaemon(true);
        listener.setName("iocommand");
        listener.start();

        // Sent after the listener starts, so the reply can be received.
        ioCommand.sendSyn();



        // Gives the SYN exchange 5 s to set isSync before setup reports failure.
        timeout = System.currentTimeMillis() + 5000;
        while(!ioCommand.isSync()){
            if (timeout < System.currentTimeMillis()) {
                Log.w("UdpCon", "Syn failed");
                Log.d("UdpCon", "Failed setup 2");
                return false;
            }
        }

        setConnected(true);
        Log.d("UdpCon", "Synced: " + ioCommand.getSessionId());



        return true;
    }

    @Override
    public long getBytesSent() {
        // ioCommand is null before setupConnection and after disconnect, so byte counts throw
        // NullPointerException then.
        return ioCommand.getBytesSent();
    }

    @Override
    public long getBytesReceived() {
        return ioCommand.getBytesReceived();
    }

    @Override
    public void disconnect() {
        // FIN is sent before stopping the worker and closing the socket, since sending needs the
        // open socket; the null checks make repeated calls harmless.
        if (ioCommand != null) {
            ioCommand.sendFin();
            ioCommand.stop("");
            ioCommand = null;
        }

        if (sock != null) {
            sock.close();
            sock = null;
        }

        // Released only if still held, since releasing a lock that is not held throws.
        if (mLock != null && mLock.isHeld()) {
            mLock.release();
            mLock = null;
        }

        setConnected(false);
    }

    @Override
    public boolean isConnected() {
        // All four must hold: an open socket, a worker that exists and is running, and the flag
        // set by setupConnection.
        return sock != null &&
                ioCommand != null &&
                ioCommand.isRunning() &&
                super.isConnected();
    }
}
