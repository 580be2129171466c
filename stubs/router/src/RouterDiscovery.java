import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Part of the router stand-in: a plain stand-in for the router device's discovery answers so that
 * the app's discovery can run; it is not a router. It binds a UDP socket on 127.0.0.1, answers
 * each 4-byte discovery request with an announcement sent back to the sender, and can announce
 * itself to a given address and port (loopback only). The announcement is a 4-byte header and then
 * entries [0, tag, 0, length, value]: tag 1 MAC (6 bytes), 5 identity, 7 version, 12 board name.
 *
 * From tests: new RouterDiscovery("02:00:00:00:00:01", "Home", "6.49", "board").start(0);
 * getPort(); announce("127.0.0.1", 5678); stop().
 * From RouterStub.main: --discovery PORT.
 */
public class RouterDiscovery {
  private final byte[] announcement;
  private DatagramSocket socket;

  public RouterDiscovery(String mac, String identity, String version, String board) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.writeBytes(new byte[4]);
    byte[] m = new byte[6];
    String[] p = mac.split(":");
    for (int i = 0; i < 6 && i < p.length; i++) m[i] = (byte) Integer.parseInt(p[i], 16);
    entry(o, 1, m);
    entry(o, 5, identity.getBytes(StandardCharsets.UTF_8));
    entry(o, 7, version.getBytes(StandardCharsets.UTF_8));
    entry(o, 12, board.getBytes(StandardCharsets.UTF_8));
    announcement = o.toByteArray();
  }

  // The app reads the length as one signed byte, so a value is cut to 127 bytes.
  private static void entry(ByteArrayOutputStream o, int tag, byte[] v) {
    int n = Math.min(v.length, 127);
    o.write(0); o.write(tag); o.write(0); o.write(n);
    o.write(v, 0, n);
  }

  /** Binds 127.0.0.1:port (0 = any free port) and answers requests on a daemon thread. */
  public RouterDiscovery start(int port) throws IOException {
    socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    Thread t = new Thread(() -> {
      byte[] buf = new byte[64];
      while (!socket.isClosed()) {
        DatagramPacket in = new DatagramPacket(buf, buf.length);
        try {
          socket.receive(in);
          if (in.getLength() == 4)
            socket.send(new DatagramPacket(announcement, announcement.length, in.getSocketAddress()));
        } catch (IOException e) {
          return;
        }
      }
    }, "router-discovery");
    t.setDaemon(true);
    t.start();
    return this;
  }

  public int getPort() { return socket.getLocalPort(); }

  /** Sends the announcement unasked to host:port; only loopback addresses are allowed. */
  public void announce(String host, int port) throws IOException {
    InetAddress a = InetAddress.getByName(host);
    if (!a.isLoopbackAddress()) throw new IOException("not a loopback address: " + host);
    socket.send(new DatagramPacket(announcement, announcement.length, a, port));
  }

  public void stop() { socket.close(); }
}
