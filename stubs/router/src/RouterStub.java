import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The router stand-in: a plain stand-in for the router device so that the app's code can run; it
 * is not a router. It listens on TCP (127.0.0.1), speaks the [length][proto] frames with the
 * proto-6 key exchange of RouterCrypto (or, as an older router, the old proto-5 one or none, then
 * with the challenge login), reads and writes M2 messages, and keeps the router's state: objects per path, seeded from a data file (router.txt), so that GET/GETALL/GETOBJ return
 * what SET/SETOBJ/ADDOBJ/REMOVEOBJ changed, with NOTIFY to the connections that subscribed.
 *
 * Start: javac -d target/router stubs/router/src/*.java &&
 *        java -cp target/router RouterStub [--port 8291] [--data stubs/router/router.txt]
 *        [--bind 127.0.0.1] [--users admin:secret,...] [--mac UDPPORT] (RouterMac)
 * From tests: new RouterStub(0, "stubs/router/router.txt").start(); getPort(); objects("24,1") (live list of
 * Msg; Msg.get/put by field id);
 * setSilent(true) stops answering; stop().
 *
 * "set login old" makes it an older router (it ignores the new exchange and speaks the old one),
 * "set login plain" one that knows neither handshake (plain proto-1 frames).
 * Data file: "user NAME PASSWORD", "set KEY VALUE" (board, caps, internet, lease), and one object
 * per line: "@P1,P2 ID=VALUE ..." ("+P1,P2 ID=VALUE ..." adds fields to the path's first object).
 * An ID's type bits say how its value is written: "text", true/false, numbers, hex:00aa.., [1,2]
 * arrays, ["a"] string arrays, {ID=VALUE ..} messages, [{..},{..}].
 */
public class RouterStub {
  // Field types (bits 31-27 of a field id) and the system and standard fields.
  static final int BOOL = 0x00000000, U32 = 0x08000000, U64 = 0x10000000, ADDR6 = 0x18000000,
      STR = 0x20000000, MSG = 0x28000000, RAW = 0x30000000, U8S = 0x80000000, U32S = 0x88000000,
      U64S = 0x90000000, ADDR6S = 0x98000000, STRS = 0xA0000000, MSGS = 0xA8000000, RAWS = 0xB0000000;
  static final int SYS_TO = 0x88FF0001, SYS_FROM = 0x88FF0002, SYS_TYPE = 0x08FF0003,
      SYS_REQID = 0x08FF0006, SYS_CMD = 0x08FF0007, SYS_ERRNO = 0x08FF0008, SYS_ERRSTR = 0x20FF0009,
      STD_ID = 0x08FE0001, STD_OBJS = 0xA8FE0002, STD_DEAD = 0x08FE0013;
  static final int GETOBJ = 0xFE0002, SETOBJ = 0xFE0003, GETALL = 0xFE0004, ADDOBJ = 0xFE0005,
      REMOVEOBJ = 0xFE0006, NOTIFY = 0xFE000B, GET = 0xFE000D, SET = 0xFE000E, SUBSCRIBE = 0xFE0012,
      UNSUBSCRIBE = 0xFE0013;

  /** An M2 message: field id (without the short-form bit) -> value. */
  public static final class Msg {
    public final LinkedHashMap<Integer, Object> f = new LinkedHashMap<>();

    public Object get(int id) { return f.get(key(id)); }
    public Msg put(int id, Object v) { f.put(key(id), v); return this; }
    int i(int id, int def) { Object v = get(id); return v instanceof Number ? ((Number) v).intValue() : def; }
    int[] path(int id) { Object v = get(id); return v instanceof int[] ? (int[]) v : new int[0]; }

    static int key(int id) { return id & 0xFEFFFFFF; }
    static int type(int id) { return id & 0xF8000000; }

    public byte[] encode() {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write('M'); o.write('2');
      for (Map.Entry<Integer, Object> e : f.entrySet()) write(o, e.getKey(), e.getValue());
      return o.toByteArray();
    }

    static void le(ByteArrayOutputStream o, long v, int n) { for (int i = 0; i < n; i++) o.write((int) (v >>> (8 * i))); }

    static void sized(ByteArrayOutputStream o, int id, byte[] b) {
      boolean s = b.length < 256;
      le(o, id | (s ? 0x01000000 : 0), 4);
      le(o, b.length, s ? 1 : 2);
      o.writeBytes(b);
    }

    static void write(ByteArrayOutputStream o, int id, Object v) {
      switch (type(id)) {
        case BOOL: le(o, id | ((Boolean) v ? 0x01000000 : 0), 4); break;
        case U32: {
          long x = ((Number) v).longValue() & 0xFFFFFFFFL;
          boolean s = x < 256;
          le(o, id | (s ? 0x01000000 : 0), 4); le(o, x, s ? 1 : 4); break;
        }
        case U64: le(o, id, 4); le(o, ((Number) v).longValue(), 8); break;
        case ADDR6: le(o, id, 4); o.writeBytes((byte[]) v); break;
        case STR: sized(o, id, ((String) v).getBytes(StandardCharsets.UTF_8)); break;
        case RAW: sized(o, id, (byte[]) v); break;
        case MSG: sized(o, id, ((Msg) v).encode()); break;
        default: {
          le(o, id, 4);
          Object[] items = boxed(v);
          le(o, items.length, 2);
          for (Object x : items) {
            switch (type(id)) {
              case U8S: le(o, ((Number) x).longValue(), 1); break;
              case U32S: le(o, ((Number) x).longValue(), 4); break;
              case U64S: le(o, ((Number) x).longValue(), 8); break;
              case ADDR6S: o.writeBytes((byte[]) x); break;
              default: {
                byte[] b = x instanceof String ? ((String) x).getBytes(StandardCharsets.UTF_8)
                    : x instanceof Msg ? ((Msg) x).encode() : (byte[]) x;
                le(o, b.length, 2); o.writeBytes(b);
              }
            }
          }
        }
      }
    }

    static Object[] boxed(Object v) {
      if (v instanceof Object[]) return (Object[]) v;
      if (v instanceof int[]) return Arrays.stream((int[]) v).boxed().toArray();
      if (v instanceof long[]) return Arrays.stream((long[]) v).boxed().toArray();
      byte[] b = (byte[]) v;
      Object[] r = new Object[b.length];
      for (int i = 0; i < b.length; i++) r[i] = b[i] & 0xFF;
      return r;
    }

    /** "M2"+fields (the magic may follow a header) -> the message. */
    public static Msg decode(byte[] d) {
      Msg m = new Msg();
      int p = 0;
      while (p + 1 < d.length && !(d[p] == 'M' && d[p + 1] == '2')) p++;
      p += 2;
      while (p + 4 <= d.length) {
        int id = (int) rd(d, p, 4); p += 4;
        if (id == 0) break;
        boolean s = (id & 0x01000000) != 0;
        int t = type(id);
        Object v;
        switch (t) {
          case BOOL: v = s; break;
          case U32: v = (int) rd(d, p, s ? 1 : 4); p += s ? 1 : 4; break;
          case U64: v = rd(d, p, 8); p += 8; break;
          case ADDR6: v = Arrays.copyOfRange(d, p, p + 16); p += 16; break;
          case STR: case RAW: case MSG: {
            int n = (int) rd(d, p, s ? 1 : 2); p += s ? 1 : 2;
            byte[] b = Arrays.copyOfRange(d, p, p + n); p += n;
            v = t == STR ? new String(b, StandardCharsets.UTF_8) : t == RAW ? b : decode(b);
            break;
          }
          default: {
            int n = (int) rd(d, p, 2); p += 2;
            if (t == U32S) { int[] a = new int[n]; for (int i = 0; i < n; i++, p += 4) a[i] = (int) rd(d, p, 4); v = a; }
            else if (t == U64S) { long[] a = new long[n]; for (int i = 0; i < n; i++, p += 8) a[i] = rd(d, p, 8); v = a; }
            else if (t == U8S) { v = Arrays.copyOfRange(d, p, p + n); p += n; }
            else if (t == ADDR6S) { byte[][] a = new byte[n][]; for (int i = 0; i < n; i++, p += 16) a[i] = Arrays.copyOfRange(d, p, p + 16); v = a; }
            else {
              Object[] a = t == STRS ? new String[n] : t == MSGS ? new Msg[n] : new byte[n][];
              for (int i = 0; i < n; i++) {
                int len = (int) rd(d, p, 2); p += 2;
                byte[] b = Arrays.copyOfRange(d, p, p + len); p += len;
                a[i] = t == STRS ? new String(b, StandardCharsets.UTF_8) : t == MSGS ? decode(b) : b;
              }
              v = a;
            }
          }
        }
        m.f.put(key(id), v);
      }
      return m;
    }

    static long rd(byte[] d, int p, int n) {
      long v = 0;
      for (int i = 0; i < n; i++) v |= (long) (d[p + i] & 0xFF) << (8 * i);
      return v;
    }

    Msg copy() { Msg m = new Msg(); m.f.putAll(f); return m; }
  }

  // ---- state
  final Map<String, List<Msg>> objects = new LinkedHashMap<>();
  final Map<String, String> users = new HashMap<>();
  /** The data file's "set" lines (board, caps, internet), "wps" after a WPS push, "pppoe" after a PPPoE reconnect; tests may change them. */
  public final Map<String, String> settings = new HashMap<>();
  final List<Conn> conns = new CopyOnWriteArrayList<>();
  final long started = System.currentTimeMillis();
  private final String dataFile;
  private ServerSocket server;
  private int port;
  private volatile boolean silent;
  /** The text of the file last opened to read. */
  private String opened;

  public RouterStub(int port, String dataFile) throws IOException {
    this.port = port;
    this.dataFile = dataFile;
    load();
  }

  static String key(int[] path) {
    StringBuilder b = new StringBuilder();
    for (int p : path) b.append(b.length() == 0 ? "" : ",").append(p);
    return b.toString();
  }

  /** The objects stored at a path ("24,1"), as the router holds them now. */
  public synchronized List<Msg> objects(String path) {
    return objects.computeIfAbsent(path, k -> new ArrayList<>());
  }

  /** The same for a path given as numbers ({24, 1}); the list is live, tests may change it. */

  public int getPort() { return port; }

  /** A silent router keeps its connections open and answers nothing. */
  public void setSilent(boolean silent) { this.silent = silent; }

  public RouterStub start() throws IOException {
    server = new ServerSocket(port, 8, InetAddress.getByName(settings.getOrDefault("bind", "127.0.0.1")));
    port = server.getLocalPort();
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Conn c = new Conn(server.accept());
          conns.add(c);
          new Thread(c::run, "router-conn").start();
        } catch (IOException e) {
          return;
        }
      }
    }, "router-accept");
    t.setDaemon(true);
    t.start();
    return this;
  }

  public void stop() throws IOException {
    server.close();
    for (Conn c : conns) c.close();
  }

  // ---- data file
  private void load() throws IOException {
    for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
      line = line.strip();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.startsWith("user ")) {
        String[] p = line.split("\\s+");
        users.put(p[1], p.length > 2 ? p[2] : "");
      } else if (line.startsWith("set ")) {
        String[] p = line.split("\\s+", 3);
        settings.put(p[1], p[2]);
      } else if (line.startsWith("@")) {
        int sp = line.indexOf(' ');
        String path = sp < 0 ? line.substring(1) : line.substring(1, sp);
        objects(path).add(sp < 0 ? new Msg() : new Parser(line.substring(sp)).fields('\0'));
      } else if (line.startsWith("+")) {
        // "+P1,P2 ID=VALUE ...": more fields for the first object at that path
        int sp = line.indexOf(' ');
        objects(line.substring(1, sp)).get(0).f.putAll(new Parser(line.substring(sp)).fields('\0').f);
      }
    }
  }

  /** Reads "ID=VALUE ..." with values typed by the id's type bits. */
  static final class Parser {
    final String s;
    int p;

    Parser(String s) { this.s = s; }

    void ws() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; }

    Msg fields(char end) {
      Msg m = new Msg();
      for (ws(); p < s.length() && s.charAt(p) != end; ws()) {
        int eq = s.indexOf('=', p);
        int id = (int) Long.decode(s.substring(p, eq).strip()).longValue();
        p = eq + 1;
        m.put(id, value(Msg.type(id)));
      }
      p++;
      return m;
    }

    String token() {
      int b = p;
      while (p < s.length() && ",]} \t".indexOf(s.charAt(p)) < 0) p++;
      return s.substring(b, p);
    }

    Object scalar(int t) {
      ws();
      char c = s.charAt(p);
      if (c == '"') {
        StringBuilder b = new StringBuilder();
        for (p++; s.charAt(p) != '"'; p++) b.append(s.charAt(p) == '\\' ? s.charAt(++p) : s.charAt(p));
        p++;
        return b.toString();
      }
      if (c == '{') { p++; return fields('}'); }
      String tok = token();
      if (tok.startsWith("hex:")) {
        String h = tok.substring(4);
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
      }
      if (t == BOOL) return Boolean.parseBoolean(tok);
      long v = Long.decode(tok);
      return t == U64 || t == U64S ? (Object) v : (Object) (int) v;
    }

    Object value(int t) {
      ws();
      if (s.charAt(p) != '[') return scalar(t);
      p++;
      List<Object> items = new ArrayList<>();
      for (ws(); s.charAt(p) != ']'; ws()) {
        items.add(scalar(t));
        ws();
        if (s.charAt(p) == ',') p++;
      }
      p++;
      switch (t) {
        case U32S: return items.stream().mapToInt(x -> (Integer) x).toArray();
        case U64S: return items.stream().mapToLong(x -> (Long) x).toArray();
        case U8S: {
          byte[] b = new byte[items.size()];
          for (int i = 0; i < b.length; i++) b[i] = (byte) (int) (Integer) items.get(i);
          return b;
        }
        case STRS: return items.toArray(new String[0]);
        case MSGS: return items.toArray(new Msg[0]);
        default: return items.toArray(new byte[0][]);
      }
    }
  }

  // ---- requests
  static Msg error(int errno, String text) { return new Msg().put(SYS_ERRNO, errno).put(SYS_ERRSTR, text); }

  Msg find(String path, int id) {
    for (Msg o : objects(path)) if (o.i(STD_ID, -1) == id) return o;
    return null;
  }

  /** The values that move while the router runs: uptime, clock, load and byte counters. */
  Msg live(String path, Msg o) {
    long secs = (System.currentTimeMillis() - started) / 1000;
    Msg m = o.copy();
    if (path.equals("24,2")) {
      m.put(0x08000001, (int) secs);
      m.put(0x08000009, (int) (3 + secs % 7));
    } else if (path.equals("24,0")) {
      long now = System.currentTimeMillis() / 1000;
      m.put(0x0800001E, (int) (now % 86400)).put(0x0800001F, (int) (now - now % 86400));
    } else if (path.equals("134,2")) {
      // A kid is blocked outside today's TIME_ ranges and limited outside its TRU_ ranges, by the
      // clock of [24,0] (1970-01-01, day 0, was a Thursday; TIME_SUN is day 0 of the arrays).
      long now = System.currentTimeMillis() / 1000;
      int day = (int) ((now / 86400 + 4) % 7), t = (int) (now % 86400);
      boolean allowed = within(o, 0x8800000A + day, t);
      m.put(0x00000065, !allowed).put(0x00000066, allowed && !within(o, 0x88000014 + day, t));
    } else if (path.equals("24,24") && settings.containsKey("upgrade")) {
      // STATE 2 (downloading) with UPGRADE_STATUS in percent, then STD_FINISHED
      long pct = Math.min(100, (System.currentTimeMillis() - Long.parseLong(settings.get("upgrade"))) / 50);
      m.put(0x08000005, pct < 100 ? 2 : 0).put(0x00FE000B, pct == 100)
          .put(0x20000003, pct < 100 ? "Downloading " + pct + "%" : "Downloaded, installing");
    } else if (path.equals("20,0") && o.get(0x100100D3) != null) {
      // The rates (bits per second) move a little every second.
      m.put(0x100100D3, (Long) o.get(0x100100D3) + secs % 5 * 100000);
      m.put(0x100100D4, (Long) o.get(0x100100D4) + secs % 3 * 10000);
    }
    return m;
  }

  /** Whether t lies in one of the [from,to] pairs of the u32 array field. */
  static boolean within(Msg o, int field, int t) {
    int[] a = o.get(field) instanceof int[] ? (int[]) o.get(field) : new int[0];
    for (int i = 0; i + 1 < a.length; i += 2) if (a[i] <= t && t < a[i + 1]) return true;
    return false;
  }

  synchronized Msg handle(Conn c, Msg req) {
    String path = key(req.path(SYS_TO));
    int cmd = req.i(SYS_CMD, 0);
    List<Msg> list = objects.get(path);
    Msg r = new Msg();
    // NAT rules: a port outside 0-65535 is refused, as the router does
    if (path.equals("20,5") && (cmd == ADDOBJ || cmd == SETOBJ) && req.get(0x88000063) instanceof int[]
        && Arrays.stream((int[]) req.get(0x88000063)).anyMatch(p -> p < 0 || p > 65535))
      return error(0xFE0008, "invalid value for dst-port");
    // System: the logged-in user's password (cmd 3 on [13,1]: USER_PASSWORD), restart (cmd 5 on
    // [24]) and factory reset (cmd 7)
    if (path.equals("13,1") && cmd == 3) {
      users.put(c.crypto.user, String.valueOf(req.get(0x20000003)));
      return r;
    }
    if (path.equals("24") && (cmd == 5 || cmd == 7)) return restart(cmd == 7);
    switch (cmd) {
      case GET:
        if (list == null || list.isEmpty()) return error(0xFE0006, "no such path");
        return live(path, list.get(0));
      case SET:
        if (list == null || list.isEmpty()) return error(0xFE0006, "no such path");
        merge(list.get(0), req);
        if (path.startsWith("120,")) routerPassword(c, list.get(0));
        notify(path, new Msg().put(STD_OBJS, new Msg[] {list.get(0)}), true);
        return r;
      case GETALL:
        if (list == null) return error(0xFE0006, "no such path");
        return r.put(STD_OBJS, list.stream().map(o -> live(path, o)).toArray(Msg[]::new));
      case GETOBJ: {
        Msg o = list == null ? null : find(path, req.i(STD_ID, -1));
        return o == null ? error(0xFE0006, "no such item") : live(path, o);
      }
      case SETOBJ: {
        Msg o = list == null ? null : find(path, req.i(STD_ID, -1));
        if (o == null) return error(0xFE0006, "no such item");
        merge(o, req);
        notify(path, new Msg().put(STD_OBJS, new Msg[] {o}), false);
        return r;
      }
      case ADDOBJ: {
        int id = 1;
        for (Msg o : objects(path)) id = Math.max(id, o.i(STD_ID, 0) + 1);
        Msg o = new Msg().put(STD_ID, id);
        merge(o, req);
        o.put(STD_ID, id);
        objects(path).add(o);
        notify(path, new Msg().put(STD_OBJS, new Msg[] {o}), false);
        return r.put(STD_ID, id);
      }
      case REMOVEOBJ:
        return remove(path, req.i(STD_ID, -1)) ? r : error(0xFE0006, "no such item");
      case SUBSCRIBE: c.subscribed.add(path); return r;
      case UNSUBSCRIBE: c.subscribed.remove(path); return r;
      default: return command(path, cmd, req);
    }
  }

  /** Removes the object with that STD_ID, as REMOVEOBJ does, and tells the subscribers. */
  public synchronized boolean remove(String path, int id) {
    Msg o = find(path, id);
    if (o == null) return false;
    objects(path).remove(o);
    Msg dead = new Msg().put(STD_ID, id).put(STD_DEAD, 1);
    notify(path, new Msg().put(STD_OBJS, new Msg[] {dead}).put(STD_DEAD, 1), false);
    return true;
  }

  /** Restart: the answer goes out, then every connection closes; a reset first reloads the seed. */
  Msg restart(boolean reset) {
    if (reset) {
      objects.clear(); users.clear(); settings.clear();
      try { load(); } catch (IOException e) { return error(0xFE0003, "reset failed"); }
    }
    new Thread(() -> {
      try { Thread.sleep(300); } catch (InterruptedException ignored) { }
      for (Conn x : conns) x.close();
    }).start();
    return new Msg();
  }

  /** Commands that do more than read or write the stored objects. */
  Msg command(String path, int cmd, Msg req) {
    if (path.equals("13,4") && cmd == 7)
      return new Msg().put(0x20000015, settings.getOrDefault("board", ""));
    if (path.equals("120") && cmd == 5)
      return new Msg().put(0x08000001, Integer.decode(settings.getOrDefault("caps", "0")));
    if (path.equals("14") && cmd == 3)
      return "down".equals(settings.get("internet")) ? error(1, "server failure")
          : "limited".equals(settings.get("internet")) ? error(2, "name not found") : new Msg();
    if (path.startsWith("120,") && (cmd == 3 || cmd == 4) && !objects(path).isEmpty()) {
      // DHCP renew (3) takes the lease of "set lease ADDRESS MASK GATEWAY", release (4) drops it
      String[] lease = settings.getOrDefault("lease", "0 0 0").split("\\s+");
      for (int i = 0; i < 3; i++) objects(path).get(0).put(0x0800000E + i, cmd == 3 ? Long.decode(lease[i]).intValue() : 0);
      return new Msg();
    }
    if (path.startsWith("120,") && cmd == 6) {
      // PPPoE reconnect: the router drops and redials the session; "pppoe" tells it was asked
      settings.put("pppoe", "reconnected");
      return new Msg();
    }
    // files: a "file:NAME" setting holds a text; open to read (3) answers its size and session 1,
    // a read (4) the whole text (these files are smaller than a chunk)
    if (path.equals("2,2") && cmd == 3) {
      opened = settings.get("file:" + req.get(0x20000001));
      return opened == null ? error(0xFE0006, "no such file") : new Msg().put(STD_ID, 1).put(0x08000002, opened.length());
    }
    if (path.equals("2,2") && cmd == 4 && opened != null)
      return new Msg().put(0x30000003, opened.getBytes(StandardCharsets.ISO_8859_1));
    // update check: a router without internet can't reach the update server
    if (path.equals("24,24") && cmd == 4)
      return "down".equals(settings.get("internet")) ? error(1, "server failure") : new Msg();
    // update: download and install (3) runs a download of 5 s that GET shows (see live); cancel (2)
    if (path.equals("24,24") && cmd == 3) {
      settings.put("upgrade", String.valueOf(System.currentTimeMillis()));
      return new Msg();
    }
    if (path.equals("24,24") && cmd == 2) {
      settings.remove("upgrade");
      objects(path).get(0).put(0x08000005, 0).put(0x20000003, "cancelled");
      return new Msg();
    }
    if (path.equals("134,1") && cmd == 3) {
      // reset a device's statistics: its byte counters start again
      Msg o = find(path, req.i(STD_ID, -1));
      if (o == null) return error(0xFE0006, "no such item");
      o.put(0x100000CB, 0L).put(0x100000CC, 0L);
      notify(path, new Msg().put(STD_OBJS, new Msg[] {o}), false);
      return new Msg();
    }
    if (path.equals("134,2") && (cmd == 1 || cmd == 2)) {
      // pause (1) or resume (2) a kid: IS_PAUSED
      Msg o = find(path, req.i(STD_ID, -1));
      if (o == null) return error(0xFE0006, "no such item");
      o.put(0x00000067, cmd == 1);
      return new Msg();
    }
    if (path.equals("88,3") && cmd == 6) {
      // a radio's frequencies, by its interface id (INFOCMD_IFACEID)
      Msg o = find(path, req.i(0x08000001, -1));
      return o == null ? error(0xFE0006, "no such interface") : o.copy();
    }
    if (path.startsWith("120,") && cmd == 9) {
      // WPS push button: the router accepts a client for a while; "wps" tells it was pressed
      settings.put("wps", "pushed");
      return new Msg();
    }
    return error(0xFE0003, "unknown command");
  }

  /** Quick setup: a PASSWORD set there becomes the login password of the user who sent it. */
  void routerPassword(Conn c, Msg qs) {
    Object pw = qs.f.remove(0x20000193);
    qs.f.remove(0x20000194);
    if (pw == null) return;
    users.put(c.crypto.user, (String) pw);
    qs.put(0x00000192, true);
  }

  static void merge(Msg into, Msg from) {
    for (Map.Entry<Integer, Object> e : from.f.entrySet())
      if ((e.getKey() & 0x00FF0000) != 0x00FF0000) into.f.put(e.getKey(), e.getValue());
  }

  /** NOTIFY to each connection that subscribed to the path; for SET the fields are sent flat. */
  void notify(String path, Msg body, boolean flat) {
    int[] p = Arrays.stream(path.split(",")).mapToInt(Integer::parseInt).toArray();
    Msg n = flat ? ((Msg[]) body.get(STD_OBJS))[0].copy() : body.copy();
    n.put(SYS_TO, new int[] {0, 0}).put(SYS_FROM, p).put(SYS_CMD, NOTIFY);
    for (Conn c : conns) if (c.subscribed.contains(path)) c.send(n);
  }

  /** Length of the message at the start of b (proto 1 by its 2-byte length), or -1 if incomplete. */
  static int messageLength(byte[] b) {
    if (b.length < 4 || b[1] != 1) return RouterCrypto.messageLength(b, 0, b.length);
    int p = 2 + ((b[2] & 0xFF) << 8 | b[3] & 0xFF), n = p + 2 * ((p + 254) / 255);
    return b.length >= n ? n : -1;
  }

  /** "M2"+fields -> proto-1 frames: its 2-byte length and itself as [L][1], then [L][0xFF] frames. */
  static byte[] plainFrame(byte[] m2) {
    byte[] b = new byte[m2.length + 2];
    b[0] = (byte) (m2.length >> 8);
    b[1] = (byte) m2.length;
    System.arraycopy(m2, 0, b, 2, m2.length);
    byte[] f = RouterCrypto.frame(b, 0xFF);
    f[1] = 1;
    return f;
  }

  /** Proto-1 frames -> the message after the 2-byte length. */
  static byte[] unplain(byte[] f) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int p = 0; p + 2 <= f.length; p += 2 + (f[p] & 0xFF)) o.write(f, p + 2, Math.min(f[p] & 0xFF, f.length - p - 2));
    byte[] b = o.toByteArray();
    return Arrays.copyOfRange(b, Math.min(2, b.length), b.length);
  }

  /** The challenge login's response: 0 | MD5(0 | password | challenge). */
  static byte[] response(String password, byte[] challenge) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update((byte) 0);
    md.update(password.getBytes(StandardCharsets.ISO_8859_1));
    md.update(challenge);
    byte[] r = new byte[17];
    System.arraycopy(md.digest(), 0, r, 1, 16);
    return r;
  }

  // ---- connections
  final class Conn {
    final Socket sock;
    final OutputStream out;
    final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    final RouterCrypto crypto = new RouterCrypto(users);
    int step;
    boolean plain, loggedIn;
    byte[] challenge, buf = new byte[0];

    Conn(Socket sock) throws IOException { this(sock, sock.getOutputStream()); }

    /** A connection over another transport (RouterMac) writes to out and has no socket. */
    Conn(Socket sock, OutputStream out) { this.sock = sock; this.out = out; }

    void close() { try { if (sock != null) sock.close(); } catch (IOException ignored) { } }

    synchronized void send(Msg m) {
      try {
        out.write(plain ? plainFrame(m.encode()) : crypto.wrap(m.encode()));
        out.flush();
      } catch (Exception e) {
        close();
      }
    }

    void run() {
      try (InputStream in = sock.getInputStream()) {
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) feed(chunk, n);
      } catch (Exception e) {
        // the phone went away
      } finally {
        conns.remove(this);
        close();
      }
    }

    /** The next n bytes of the phone's stream; each whole message goes to receive. */
    void feed(byte[] chunk, int n) throws Exception {
      buf = Arrays.copyOf(buf, buf.length + n);
      System.arraycopy(chunk, 0, buf, buf.length - n, n);
      for (int len; (len = messageLength(buf)) > 0; ) {
        byte[] frames = Arrays.copyOf(buf, len);
        buf = Arrays.copyOfRange(buf, len, buf.length);
        if (!silent) receive(frames);
      }
    }

    void receive(byte[] frames) throws Exception {
      // The "login" setting names the handshake this router knows (new: proto 6, old: proto 5,
      // plain: none); it does not answer another. A proto-1 message starts a plain session.
      String login = settings.getOrDefault("login", "new");
      if (step == 0 && frames[1] == 1) {
        plain = true;
        step = 2;
      }
      if (step == 0 && frames[1] != (login.equals("new") ? 6 : login.equals("old") ? 5 : 0)) return;
      if (step == 0 && frames[1] == 5) {
        byte[] answer = crypto.oldAnswer(frames);
        if (answer == null) { close(); return; }
        out.write(answer);
        step = 2;
      } else if (step == 0) {
        byte[] answer = crypto.answer(frames);
        if (answer == null) { close(); return; }
        out.write(answer);
        step = 1;
      } else if (step == 1) {
        if (!crypto.checkProof(frames)) { close(); return; }
        loggedIn = true;
        step = 2;
      } else {
        byte[] m2 = plain ? unplain(frames) : crypto.unwrap(frames);
        if (m2 == null) return;
        Msg req = Msg.decode(m2);
        Msg reply = challengeLogin(req);
        if (reply == null) reply = loggedIn ? handle(this, req) : error(0xFE0009, "not logged in");
        reply.put(SYS_TO, req.path(SYS_FROM)).put(SYS_FROM, req.path(SYS_TO)).put(SYS_TYPE, 2)
            .put(SYS_REQID, req.i(SYS_REQID, 0)).put(SYS_CMD, req.i(SYS_CMD, 0));
        if (Boolean.TRUE.equals(req.get(0x00FF0005))) send(reply);
      }
    }

    /**
     * The challenge login (old and plain sessions): cmd 4 on [13,4] answers a fresh USER_CHALLENGE
     * (raw 9); cmd 1 logs in when USER_RESPONSE (raw 10) is response(password of USER_NAME, it).
     * Other requests: null.
     */
    Msg challengeLogin(Msg req) throws Exception {
      int cmd = req.i(SYS_CMD, 0);
      if (!key(req.path(SYS_TO)).equals("13,4") || cmd != 4 && cmd != 1) return null;
      if (cmd == 4) {
        challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        return new Msg().put(0x30000009, challenge);
      }
      String password = users.get(String.valueOf(req.get(0x20000001)));
      if (password == null || challenge == null
          || !Arrays.equals(response(password, challenge), (byte[]) req.get(0x3000000A)))
        return error(0xFE0009, "wrong username or password");
      loggedIn = true;
      return command("13,4", 7, req);
    }
  }

  public static void main(String[] args) throws Exception {
    int port = 8291;
    String data = "stubs/router/router.txt";
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
      if (args[i].equals("--data")) data = args[i + 1];
    }
    RouterStub r = new RouterStub(port, data);
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--bind")) r.settings.put("bind", args[i + 1]);
      if (args[i].equals("--users"))
        for (String u : args[i + 1].split(",")) r.users.put(u.split(":", 2)[0], u.contains(":") ? u.split(":", 2)[1] : "");
      if (args[i].equals("--discovery")) {
        // Discovery answers on 127.0.0.1:PORT: MAC from "set mac", identity [24,1], version [24,2], board.
        Object iden = r.objects("24,1").isEmpty() ? "" : r.objects("24,1").get(0).get(0x2000000c);
        Object ver = r.objects("24,2").isEmpty() ? "" : r.objects("24,2").get(0).get(0x20000016);
        new RouterDiscovery(r.settings.getOrDefault("mac", "00:00:00:00:00:00"), String.valueOf(iden),
            String.valueOf(ver), r.settings.getOrDefault("board", "")).start(Integer.parseInt(args[i + 1]));
      }
      if (args[i].equals("--mac")) new RouterMac(r).start(Integer.parseInt(args[i + 1]));
    }
    r.start();
    System.out.println("router stand-in on 127.0.0.1:" + r.getPort());
    Thread.currentThread().join();
  }
}
