import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the router stand-in: the router's side of the MAC transport (UDP) that the app's
 * MacConnection speaks, so that a login by MAC address can run; it is not a router. It binds a UDP
 * socket on 127.0.0.1 and sends only to the sender of a packet. A packet starts with a 22-byte
 * big-endian header: version 1, type (SYN 0, DATA 1, ACK 2), source MAC, destination MAC, source
 * port, destination port, sequence (a byte count). Packets to another MAC than its own ("set mac")
 * are ignored. A SYN starts a session for the phone's MAC and port and is answered with ACK 0;
 * DATA is taken only at the next byte expected and answered with an ACK of the next byte expected;
 * the bytes are the same [length][proto] stream as over TCP, served by a RouterStub connection.
 * What that connection writes goes out as DATA of at most 1450 bytes, sent again from the first
 * byte not acknowledged when 500 ms pass without an ACK.
 *
 * From tests: new RouterMac(router).start(0); getPort(); stop(). From RouterStub.main: --mac PORT.
 */
public class RouterMac {
  static final int SYN = 0, DATA = 1, ACK = 2, HEADER = 22, MAX_DATA = 1450, RESEND_MS = 500;

  private final RouterStub router;
  private final byte[] mac = new byte[6];
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private DatagramSocket socket;

  public RouterMac(RouterStub router) {
    this.router = router;
    String[] p = router.settings.getOrDefault("mac", "00:00:00:00:00:00").split(":");
    for (int i = 0; i < 6 && i < p.length; i++) mac[i] = (byte) Integer.parseInt(p[i], 16);
  }

  /** Binds 127.0.0.1:port (0 = any free port); serves and resends on daemon threads. */
  public RouterMac start(int port) throws IOException {
    socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    daemon("router-mac", () -> {
      byte[] buf = new byte[2048];
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      socket.receive(p);
      receive(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
    });
    daemon("router-mac-resend", () -> {
      Thread.sleep(100);
      for (Session s : sessions.values()) s.resend();
    });
    return this;
  }

  interface Step { void run() throws Exception; }

  /** Runs the step again and again until the socket closes. */
  private void daemon(String name, Step step) {
    Thread t = new Thread(() -> {
      while (!socket.isClosed()) {
        try {
          step.run();
        } catch (Exception e) {
          // a closed socket ends the loop; anything else drops that packet
        }
      }
    }, name);
    t.setDaemon(true);
    t.start();
  }

  public int getPort() { return socket.getLocalPort(); }

  public void stop() { socket.close(); }

  void receive(byte[] b, SocketAddress from) throws Exception {
    if (b.length < HEADER || !Arrays.equals(Arrays.copyOfRange(b, 8, 14), mac)) return;
    ByteBuffer h = ByteBuffer.wrap(b);
    byte[] phone = Arrays.copyOfRange(b, 2, 8);
    String key = Arrays.toString(phone) + h.getShort(14);
    if (b[1] == SYN) {
      // The phone waits only 100 ms for this ACK, so it goes out before the session is made.
      packet(ACK, 0, phone, h.getShort(14), from, b, 0, 0);
      Session old = sessions.put(key, new Session(phone, h.getShort(14), from));
      if (old != null) router.conns.remove(old.conn);
      return;
    }
    Session s = sessions.get(key);
    if (s != null && b[1] == ACK) s.ack(h.getInt(18));
    if (s != null && b[1] == DATA) s.data(h.getInt(18), b);
  }

  /** One phone's session; as an OutputStream it takes what its RouterStub connection writes. */
  final class Session extends OutputStream {
    final byte[] phone;
    final short sport;
    final SocketAddress addr;
    final RouterStub.Conn conn;
    int rseq, acked, seq; // next byte expected from the phone; first byte it has not acknowledged; next to send
    byte[] unacked = new byte[0];
    long lastAck;

    Session(byte[] phone, short sport, SocketAddress addr) {
      this.phone = phone;
      this.sport = sport;
      this.addr = addr;
      conn = router.new Conn(null, this);
      router.conns.add(conn);
    }

    void data(int pseq, byte[] b) throws Exception {
      if (pseq == rseq) {
        rseq += b.length - HEADER;
        conn.feed(Arrays.copyOfRange(b, HEADER, b.length), b.length - HEADER);
      }
      packet(ACK, rseq, phone, sport, addr, b, 0, 0);
    }

    @Override
    public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
      if (unacked.length == 0) lastAck = System.currentTimeMillis();
      unacked = Arrays.copyOf(unacked, unacked.length + len);
      System.arraycopy(b, off, unacked, unacked.length - len, len);
      for (int p = 0; p < len; p += MAX_DATA) {
        int n = Math.min(MAX_DATA, len - p);
        packet(DATA, seq, phone, sport, addr, b, off + p, n);
        seq += n;
      }
    }

    synchronized void ack(int next) {
      int n = next - acked;
      if (n <= 0 || n > unacked.length) return;
      unacked = Arrays.copyOfRange(unacked, n, unacked.length);
      acked = next;
      lastAck = System.currentTimeMillis();
    }

    synchronized void resend() throws IOException {
      if (unacked.length == 0 || System.currentTimeMillis() - lastAck < RESEND_MS) return;
      for (int p = 0; p < unacked.length; p += MAX_DATA)
        packet(DATA, acked + p, phone, sport, addr, unacked, p, Math.min(MAX_DATA, unacked.length - p));
      lastAck = System.currentTimeMillis();
    }
  }

  /** A packet of the given type and sequence from this MAC to the phone, with d[off, off + len). */
  void packet(int type, int pseq, byte[] phone, short sport, SocketAddress addr, byte[] d, int off, int len)
      throws IOException {
    ByteBuffer b = ByteBuffer.allocate(HEADER + len);
    b.put((byte) 1).put((byte) type).put(mac).put(phone).putShort((short) 3984).putShort(sport)
        .putInt(pseq).put(d, off, len);
    socket.send(new DatagramPacket(b.array(), b.capacity(), addr));
  }
}
