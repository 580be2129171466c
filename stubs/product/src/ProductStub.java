import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The product stand-in: a plain local stand-in for the vendor's product web service, so that the
 * app's router-image lookup can run; it is not that service. It listens on HTTP (127.0.0.1),
 * answers GET /parameters with {"status":200,"data":[{"product_code", "product_name",
 * "images":{"small":[URL]}}, ...]} for the products of a data file (products.txt), and serves
 * GET /images/FILE from the image directory.
 *
 * Start: javac -d target/product stubs/product/src/*.java &&
 *        java -cp target/product ProductStub [--port 8292] [--data stubs/product/products.txt]
 *        [--images stubs/product/images]
 * From tests: new ProductStub(0, "stubs/product/products.txt", "stubs/product/images").start();
 * getPort(); products (live list of {code, name, file}); requests (count of all requests);
 * holdImages; stop().
 *
 * Data file: one product a line, "product_code;product_name;image file"; # starts a comment.
 */
public class ProductStub {
  public final List<String[]> products = new CopyOnWriteArrayList<>();
  public final AtomicInteger requests = new AtomicInteger();
  /** While true, image requests wait (a test can look at the screen before the image lands). */
  public volatile boolean holdImages;
  private final Path images;
  private final HttpServer server;

  public ProductStub(int port, String data, String images) throws IOException {
    for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
      if (!line.isBlank() && !line.startsWith("#")) products.add(line.trim().split(";", 3));
    }
    this.images = Paths.get(images);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/parameters", this::parameters);
    server.createContext("/images/", this::image);
  }

  public int getPort() { return server.getAddress().getPort(); }

  public ProductStub start() { server.start(); return this; }

  public void stop() { server.stop(0); }

  private void parameters(HttpExchange ex) throws IOException {
    requests.incrementAndGet();
    StringBuilder json = new StringBuilder("{\"status\":200,\"data\":[");
    for (String[] p : products) {
      if (json.charAt(json.length() - 1) == '}') json.append(',');
      json.append("{\"product_code\":").append(quote(p[0])).append(",\"product_name\":").append(quote(p[1]))
          .append(",\"images\":{\"small\":[").append(quote("http://127.0.0.1:" + getPort() + "/images/" + p[2]))
          .append("]}}");
    }
    send(ex, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
  }

  private void image(HttpExchange ex) throws IOException {
    requests.incrementAndGet();
    while (holdImages) {
      try { Thread.sleep(20); } catch (InterruptedException e) { return; }
    }
    Path file = images.resolve(ex.getRequestURI().getPath().substring("/images/".length())).normalize();
    if (file.startsWith(images.normalize()) && Files.isRegularFile(file)) {
      send(ex, 200, "image/png", Files.readAllBytes(file));
    } else {
      send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }

  private static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  public static void main(String[] args) throws Exception {
    int port = 8292;
    String data = "stubs/product/products.txt", images = "stubs/product/images";
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--port": port = Integer.parseInt(args[i + 1]); break;
        case "--data": data = args[i + 1]; break;
        case "--images": images = args[i + 1]; break;
        default: throw new IllegalArgumentException(args[i]);
      }
    }
    ProductStub p = new ProductStub(port, data, images).start();
    System.out.println("product stand-in on http://127.0.0.1:" + p.getPort() + "/parameters");
  }
}
