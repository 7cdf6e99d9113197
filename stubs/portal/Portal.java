/*
 * Stand-in for the company's time portal, which can't be had here: a small HTTP server on this
 * machine that serves, under the endpoint's path, what the app asks for. Its accounts, workplaces,
 * cars and menu come from portal.json beside it; sign-ins and punches live in it while it runs.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Portal {
    public static class Account {
        public String email, password, name, company;
        public String token, firebaseToken;
        public Active active;
        public final List<Map<String, String>> punches = new ArrayList<>();
    }

    public static class Workplace {
        public int id;
        public String name;
    }

    public static class Active {
        public long since;
        public Workplace workplace;
    }

    private static class Data {
        List<Account> accounts;
        List<Workplace> workplaces;
        List<JsonObject> cars;
        List<JsonObject> menu;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final HttpServer server;

    /** Starts the portal at the host, port and path of the endpoint, e.g. http://127.0.0.1:18480/mobile. */
    public static Portal start(String endpoint) throws IOException {
        return new Portal(URI.create(endpoint));
    }

    private Portal(URI endpoint) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(Portal.class.getResourceAsStream("portal.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
        server.createContext(endpoint.getPath(), exchange -> {
            try {
                serve(exchange, exchange.getRequestURI().getPath().substring(endpoint.getPath().length()));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Account account(String email) {
        for (Account account : data.accounts) {
            if (account.email.equals(email)) {
                return account;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange, String path) throws IOException {
        Account account = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            answer(exchange, 401, "{}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/authenticate": {
                account.token = UUID.randomUUID().toString();
                account.firebaseToken = query.get("firebase-token");
                Map<String, String> token = new LinkedHashMap<>();
                token.put("token", account.token);
                token.put("name", account.name);
                token.put("company", account.company);
                answer(exchange, 200, gson.toJson(token));
                break;
            }
            case "/menu":
                answer(exchange, 200, gson.toJson(data.menu));
                break;
            case "/ledger/info": {
                Map<String, Object> ledger = new LinkedHashMap<>();
                ledger.put("active", account.active);
                ledger.put("workplaces", data.workplaces);
                answer(exchange, 200, gson.toJson(ledger));
                break;
            }
            case "/ledger/punch": {
                query.put("action", account.active == null ? "in" : "out");
                if (account.active == null) {
                    account.active = new Active();
                    account.active.since = System.currentTimeMillis() / 1000;
                    account.active.workplace = workplace(query.get("workplace"));
                } else {
                    account.active = null;
                }
                account.punches.add(query);
                answer(exchange, 200, "{\"action\":\"" + query.get("action") + "\"}");
                break;
            }
            case "/mileagelog/cars/list":
                answer(exchange, 200, gson.toJson(data.cars));
                break;
            default:
                answer(exchange, 404, "{}");
        }
    }

    private Account authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Account account = account(credentials[0]);
        return account != null && credentials.length == 2 && account.password.equals(credentials[1]) ? account : null;
    }

    private Workplace workplace(String id) {
        for (Workplace workplace : data.workplaces) {
            if (String.valueOf(workplace.id).equals(id)) {
                return workplace;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
