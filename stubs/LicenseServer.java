/*
 * Stand-in for the vendor's licence and billing server (License.BASE), which can't be had here.
 * It answers License's four calls from what each request carries, and never answers paid or licensed:
 * no payment can be made here and every activation code is refused.
 * Start: java stubs/LicenseServer.java 28766, then point the app at it with -Dscanner.base=http://127.0.0.1:28766
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServer {

    private static final int FREE_PER_DAY = 10;

    public final HttpServer http;
    /** 收到的每个请求：方法、地址和正文。 */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> orders = new ConcurrentHashMap<>(); // 订单号 → 设备
    private final AtomicInteger next = new AtomicInteger(1000);

    public LicenseServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/dev/report", this::report);
        http.createContext("/api/order/create", this::createOrder);
        http.createContext("/api/order/status", this::orderStatus);
        http.createContext("/api/license/activate", this::activate);
        http.createContext("/pay", ex -> reply(ex, 200, "text/html",
                "<html><body>这是替身服务器，此处无法付款。</body></html>"));
        http.start();
    }

    private void report(HttpExchange ex) throws IOException {
        String scans = field(body(ex), "scans_today");
        int used = scans == null ? 0 : Integer.parseInt(scans);
        json(ex, 200, "{\"licensed\":false,\"remaining_today\":" + Math.max(0, FREE_PER_DAY - used) + "}");
    }

    private void createOrder(HttpExchange ex) throws IOException {
        String device = field(body(ex), "device_id");
        if (device == null) { json(ex, 400, "{\"err\":\"缺少设备号\"}"); return; }
        String id = "o" + next.incrementAndGet();
        orders.put(id, device);
        String host = ex.getRequestHeaders().getFirst("Host");
        json(ex, 200, "{\"order_id\":\"" + id + "\",\"pay_url\":\"http://" + host + "/pay?order_id=" + id
                + "\",\"status\":\"unpaid\",\"licensed\":false}");
    }

    private void orderStatus(HttpExchange ex) throws IOException {
        body(ex);
        String q = ex.getRequestURI().getQuery();
        String id = q != null && q.startsWith("order_id=") ? q.substring("order_id=".length()) : null;
        if (id == null || !orders.containsKey(id)) { json(ex, 404, "{\"err\":\"订单不存在\"}"); return; }
        json(ex, 200, "{\"order_id\":\"" + id + "\",\"status\":\"unpaid\",\"licensed\":false}");
    }

    private void activate(HttpExchange ex) throws IOException {
        body(ex);
        json(ex, 403, "{\"licensed\":false,\"msg\":\"激活码无效\"}");
    }

    /** 从 JSON 文本中取一个字段的值（字符串或数字）。 */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(3);
    }

    private String body(HttpExchange ex) throws IOException {
        String b = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + b);
        return b;
    }

    private static void json(HttpExchange ex, int code, String s) throws IOException {
        reply(ex, code, "application/json", s);
    }

    private static void reply(HttpExchange ex, int code, String type, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] args) throws IOException {
        LicenseServer s = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 28766);
        System.out.println("授权/支付服务器（替身）监听 http://127.0.0.1:" + s.http.getAddress().getPort());
    }
}
