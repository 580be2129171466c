/*
 * Opens a TCP connection to a router address and starts a background TcpIOCommand loop that moves
 * frames between the socket and the base class's in and out queues. setupConnection resolves the
 * address from getAddress(). An IPv6 literal may carry a "%interface" scope; any other address
 * gets a DNS domain appended when MtUtils.isSn accepts it. The socket is created on a helper
 * thread while the caller polls for up to 10 seconds; the streams are then wrapped, the connected
 * flag is set and the daemon listener thread is started. disconnect stops the loop before closing
 * the socket.
 */
package com.garlevan.android.mikrotikhome.api.connection.tcp;

import android.content.Context;

import com.garlevan.android.mikrotikhome.api.connection.Connection;
import com.garlevan.android.mikrotikhome.api.message.Message;
import com.garlevan.android.mikrotikhome.utils.MtUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TcpConnection extends Connection {

    private static final short TCP_PROXY_PORT = 8291;

    /**
     * Volatile because the TcpMakeSock thread writes it while setupConnection polls it from the
     * calling thread; the wait loop depends on seeing that write.
     */
    private volatile Socket sock = null;
    private DataOutputStream out = null;
    private InputStream in = null;

    private TcpIOCommand ioCommand = null;
    private Thread listener = null;

    public TcpConnection(Message message, MtNotifier notifier) {
        super.setup(message, notifier);
    }

    @Override
    public boolean setupConnection(Context context, String address, int livePort) {
        // Splitting on '%' turns "fe80::1%wlan0" into the address and the interface name; an
        // address without '%' gives a one-element array.
        String address_fixed[]=getAddress().split("%");
        try {
            InetAddress iAdress;
            if (MtUtils.isIPv6(address_fixed[0])) {
                NetworkInterface networkInterface;
                if (address_fixed.length > 1) {
                    networkInterface = NetworkInterface.getByName(address_fixed[1]);
                } else {
                    networkInterface = NetworkInterface.getByName("");
                }
                InetAddress inetAddress = InetAddress.getByName(address_fixed[0]);
                // Rebuilds the IPv6 address with the chosen interface as its scope, so a
                // link-local address is bound to that interface.
                iAdress = Inet6Address.getByAddress(null, inetAddress.getAddress(), networkInterface);
            } else {
                address = getAddress();
                if (MtUtils.isSn(address)) {
                    // A name accepted by isSn is made fully qualified: "abc" becomes "abc."
                    // followed by the DNS domain.
                    address = address + "." + Companion.getDNS_DOMAIN();
                }
                iAdress = InetAddress.getByName(address);
            }

            final InetAddress finalIa=iAdress;
            final int finalPort=livePort;

            // The Socket constructor blocks until it connects or fails. Running it on its own
            // thread lets this method give up after the deadline. If it fails, sock stays null and
            // the wait below runs to the deadline.
            Thread sockMaker=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sock=new Socket(finalIa, finalPort);
                    } catch (IOException e) {
                        return;
                    }
                }
            },"TcpMakeSock");
            sockMaker.start();

            // wait up to 10 seconds for the socket to be created
            long deadline=System.currentTimeMillis()+10000;

            // Polls without sleeping until the helper thread sets sock or 10 seconds pass.
            while (sock==null){
                if (System.currentTimeMillis()>deadline){
                    break;
                }
            }

            if (sock==null){
                return false;
            }

            in = sock.getInputStream();
            out = new DataOutputStream(sock.getOutputStream());

            // The loop reads straight from the socket's input stream and writes through out, using
            // the inbound and outbound queues owned by the base class.
            ioCommand = new TcpIOCommand( sock.getInputStream(), getInBuf(), out, getOutBuf());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Set only after both streams and the loop exist, and just before the listener starts.
        super.setConnected(true);

        listener = new Thread(ioCommand);
        // A daemon thread does not keep the process alive once other threads end.
        listener.setDaemon(true);
        listener.setName("iocommand");
        listener.start();

        return true;
    }

    @Override
    public long getBytesSent() {
        // Requires a successful setupConnection and no disconnect since; otherwise ioCommand is
        // null.
        return ioCommand.getBytesSent();
    }

    @Override
    public long getBytesReceived() {
        return ioCommand.getBytesReceived();
    }

    @Override
    public void disconnect() {

        if(ioCommand != null){
            // stop clears the flag the loop checks each round, so the loop ends after its current
            // round. Closing the socket afterwards makes a read or write still in progress fail,
            // which also ends the loop.
            ioCommand.stop();
            ioCommand = null;
        }

        try {
            if(sock != null) {
                sock.close();
                sock = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.setConnected(false);
    }

    @Override
    public boolean isConnected() {
        // All five conditions must hold. isRunning is false until the listener thread has entered
        // run, so this can report false briefly right after setupConnection.
        return (sock != null &&
                    sock.isConnected() &&
                    ioCommand != null &&
                    ioCommand.isRunning() &&
                    super.isConnected()
                );
    }
}
