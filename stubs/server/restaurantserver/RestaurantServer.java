/*
 * Replacement of the restaurant's server, which can't be had here. It answers the two calls the app
 * makes, POST <base>/api/restaurant/?function=login and ?function=checkNewOrdersMultipleAccounts,
 * reading their multipart form parts and replying in the JSON that APIService/Model reads. Its data
 * is its own: two accounts, the new orders per ecm key and the poll timer. It also serves each
 * account's logo, GET <base>/logo/<name>.png, from the placeholder PNG kept beside this file. It
 * serves 127.0.0.1 only; shared() starts one per run and points the app at it through the
 * "ecm.base_endpoint" property.
 */
package restaurantserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestaurantServer {

    public static final String PIZZERIA_EMAIL = "pizzeria@example.ro";
    public static final String PIZZERIA_PASSWORD = "Pizza.2024";
    public static final String BISTRO_EMAIL = "bistro@example.ro";
    public static final String BISTRO_PASSWORD = "Bistro#5";

    private static RestaurantServer shared;

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> newOrders = new ConcurrentHashMap<>();
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private volatile int timer = 10;
    private volatile boolean down;

    public static final class Account {
        public final String email, password, ecmKey, userToken, name, address, logo;

        Account(String email, String password, String ecmKey, String userToken, String name, String address, String logo) {
            this.email = email;
            this.password = password;
            this.ecmKey = ecmKey;
            this.userToken = userToken;
            this.name = name;
            this.address = address;
            this.logo = logo;
        }
    }

    public static synchronized RestaurantServer shared() throws IOException {
        if (shared == null) {
            shared = new RestaurantServer();
            System.setProperty("ecm.base_endpoint", shared.baseUrl());
        }
        return shared;
    }

    public RestaurantServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = baseUrl();
        add(new Account(PIZZERIA_EMAIL, PIZZERIA_PASSWORD, "ecm-pizzeria-7f3a", "tok/pizzeria+7f3a=",
                "Pizzeria Roma", "Str. Lipscani 10, București", base + "/logo/pizzeria.png"));
        add(new Account(BISTRO_EMAIL, BISTRO_PASSWORD, "ecm-bistro-91c2", "tok-bistro-91c2",
                "Bistro Central", "Bd. Eroilor 5, Cluj-Napoca", base + "/logo/bistro.png"));
        server.createContext("/api/restaurant/", this::handle);
        server.createContext("/logo/", this::logo);
        server.start();
    }

    private void add(Account account) {
        accounts.put(account.email, account);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Account account(String email) {
        return accounts.get(email);
    }

    /** New orders waiting for the restaurant with this ecm key. */
    public void setNewOrders(String ecmKey, int count) {
        newOrders.put(ecmKey, count);
    }

    /** Poll interval in seconds sent with every check; 0 leaves it out. */
    public void setTimer(int seconds) {
        timer = seconds;
    }

    /** While down, every request fails with 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** How many requests for this function arrived. */
    public int calls(String function) {
        return calls.getOrDefault(function, 0);
    }

    /** Back to its own data: no new orders, no calls counted, the first timer, up. */
    public void reset() {
        newOrders.clear();
        calls.clear();
        timer = 10;
        down = false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String function = query != null && query.startsWith("function=") ? query.substring(9) : "";
        String contentType = Objects.toString(exchange.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!"POST".equals(exchange.getRequestMethod()) || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            respond(exchange, 400, error("Cerere invalidă"));
            return;
        }
        calls.merge(function, 1, Integer::sum);
        if (down) {
            respond(exchange, 503, error("Serviciu indisponibil"));
            return;
        }
        Map<String, String> form = parts(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), boundary.group(1));
        switch (function) {
            case "login":
                respond(exchange, 200, login(form.get("email"), form.get("password")));
                break;
            case "checkNewOrdersMultipleAccounts":
                respond(exchange, 200, checkNewOrders(form.get("ecm_keys")));
                break;
            default:
                respond(exchange, 404, error("Funcție necunoscută"));
        }
    }

    private void logo(HttpExchange exchange) throws IOException {
        String url = baseUrl() + exchange.getRequestURI().getPath();
        boolean known = "GET".equals(exchange.getRequestMethod()) && accounts.values().stream().anyMatch(account -> account.logo.equals(url));
        InputStream image = known ? getClass().getResourceAsStream(url.substring(url.lastIndexOf('/') + 1)) : null;
        if (image == null) {
            respond(exchange, 404, error("Imagine inexistentă"));
            return;
        }
        try (InputStream in = image) {
            send(exchange, 200, "image/png", in.readAllBytes());
        }
    }

    private JsonObject login(String email, String password) {
        if (email == null || password == null) return error("Completați emailul și parola");
        Account account = accounts.get(email.trim().toLowerCase());
        if (account == null) return error("Nu există niciun cont cu emailul <b>" + email + "</b>");
        if (!account.password.equals(password)) return error("Parola este <b>gre&#537;it&#259;</b>");

        JsonObject restaurant = new JsonObject();
        restaurant.addProperty("name", account.name);
        restaurant.addProperty("address", account.address);
        restaurant.addProperty("logo", account.logo);
        JsonObject reply = success();
        reply.addProperty("ecm_key", account.ecmKey);
        reply.addProperty("user_token", account.userToken);
        reply.add("restaurant", restaurant);
        return reply;
    }

    private JsonObject checkNewOrders(String ecmKeys) {
        if (ecmKeys == null || ecmKeys.isEmpty()) return error("Lipsesc cheile restaurantelor");
        String[] keys = ecmKeys.split(",");
        JsonArray result = new JsonArray();
        for (String key : keys) {
            boolean known = accounts.values().stream().anyMatch(account -> account.ecmKey.equals(key));
            JsonObject entry = known ? success() : error("Cheie necunoscută");
            entry.addProperty("key", key);
            if (known) entry.addProperty("orders", newOrders.getOrDefault(key, 0));
            result.add(entry);
        }
        JsonObject reply = success();
        if (timer > 0) reply.addProperty("timer", timer);
        reply.addProperty("keys_count", keys.length);
        reply.add("result", result);
        return reply;
    }

    /** The value of each named part of a multipart/form-data body. */
    private static Map<String, String> parts(String body, String boundary) {
        Map<String, String> form = new HashMap<>();
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (!name.find()) continue;
            String value = part.substring(headersEnd + 4);
            form.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "success");
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "error");
        reply.addProperty("message", message);
        return reply;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
