/*
 * Stand-in for the licence server, which can't be had: a small working server
 * on this machine that always refuses a licence. Start it with a port
 * (0 picks a free one):
 *
 *     java stubs/LicenceServer.java 18080
 *
 * GET  ...?sellId=..[&subNo=..][&uaid=..]&demo=..   the check of PurchaseCanvas:
 *      "0|<account id>", the uaid it was sent, else the id it assigns to subNo.
 * POST .../login with a form body                   the protocol of LicenceManager:
 *      with getpriceadvice=true the price of sellId from its price list,
 *      else a login, always refused.
 * It prints a line for each request it answers.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenceServer {
    private static final Map<String, String> prices = Map.of("1001", "Unnamed 3.00 GBP, full game");

    private static final Map<String, Long> subscribers = new HashMap<>();

    private static long nextId = 1000;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LicenceServer::handle);
        server.start();
        System.out.println("licence stand-in listening on port " + server.getAddress().getPort());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            request += " " + form;
            Map<String, String> params = parse(form);
            String code = "403";
            String message = "No licence granted";
            if ("true".equals(params.get("getpriceadvice"))) {
                message = prices.get(params.get("sellId"));
                code = message == null ? "404" : "200";
                if (message == null) {
                    message = "No price for this product.";
                }
            }
            exchange.getResponseHeaders().set("X-H3G-PROD-RESPONSE-CODE", code);
            request += " -> " + code;
            answer = "<message>" + message + "</message>";
        } else {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String subNo = params.get("subNo");
            Long id = subNo == null ? null : subscribers.get(subNo);
            if (params.get("uaid") != null) {
                id = Long.valueOf(params.get("uaid"));
            } else if (id == null) {
                id = nextId++;
                if (subNo != null) {
                    subscribers.put(subNo, id);
                }
            }
            answer = "0|" + id;
        }
        System.out.println(request + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
