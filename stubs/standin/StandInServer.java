// Stand-in for two servers that can't be had here: the statistics server behind
// stat.client.StatConfig.baseUrl and the ad service's key check behind meta.ad.bridge.AdConfig.
// It listens on 127.0.0.1 only. Run: java stubs/standin/StandInServer.java PORT package=key ...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    /** One line per request, as printed. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> keys;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> onlineSeconds = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on the port, 0 for a free one. keys maps package name to ad key. */
    public StandInServer(int port, Map<String, String> keys) throws IOException {
        this.keys = keys;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth == null ? "none"
                : auth.startsWith("bearer ") && tokens.containsKey(auth.substring(7)) ? "matched" : "unknown";
        String account = form.get("account");
        int status = 200;
        String answer;
        if (path.endsWith("/enter")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account);
            answer = "{\"token\":\"" + token + "\"}";
        } else if (path.endsWith("/registered")) {
            registered.add(account);
            answer = "{\"code\":200,\"registered\":" + registered.size() + "}";
        } else if (path.endsWith("/onlineTime")) {
            int total = onlineSeconds.merge(account, Integer.parseInt(form.get("onlineTime")), Integer::sum);
            answer = "{\"code\":200,\"total\":" + total + "}";
        } else if (path.endsWith("/verify")) {
            String key = keys.get(form.get("pkg"));
            answer = key != null && key.equals(form.get("key")) ? "{\"code\":200}"
                    : "{\"code\":403,\"msg\":\"key not registered for this package\"}";
        } else {
            status = 404;
            answer = "{\"msg\":\"no such path\"}";
        }
        String line = exchange.getRequestMethod() + " " + path + " " + form + " token=" + bearer
                + " -> " + status + " " + answer;
        lines.add(line);
        System.out.println("[stand-in] " + line);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> keys = new ConcurrentHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            keys.put(kv[0], kv[1]);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), keys);
        System.out.println("[stand-in] listening on " + server.url() + " with keys " + keys);
    }
}
