/*
 * STAND-IN for the venue's karaoke engine, which can't be had here: a small HTTPS server that
 * answers only the bar API the terminal calls (/api/bar_*.php), computing every answer from the
 * accounts and the night's queue in engine-data.json and from what the terminal changes since.
 * Its key and self-signed certificate are made with the JDK's keytool on first start and kept in
 * stubs/engine.p12 (not committed), so its fingerprint stays the same; it prints it at start.
 *
 * Start from the project's root, after `mvn package`:
 *   java -cp target/almerix.jar stubs/EngineStandIn.java 8443 BAR-1234 [--no-bar-api]
 * (no bar code: every claim is not_enrolled; --no-bar-api: an engine without the bar API).
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class EngineStandIn {

    static final long BALANCE_LIMIT_CENTS = 100000; // $1000
    static final String CARD_FORMAT = "\\d{4,16}";
    static final char[] PASSWORD = "stand-in".toCharArray();
    static final Gson GSON = new Gson();

    /** The data file's shape. */
    static class Account { String id_card, karaoke_name = "", first_name = "", last_name = "", singer_hash, status; long credit_balance_cents; }
    /** One thing bought in the night: kind queue, purchase (cost_cents is the venue's cost) or bribe. */
    static class Entry { String singer_hash, kind; long cents, cost_cents, at_ms; int minutes; }
    static class Data { int closing_time_minutes; List<Account> accounts = new ArrayList<>(); List<Entry> queue = new ArrayList<>(); }

    final String barCode;
    final Data data;
    final Set<String> sessions = new HashSet<>();
    long barAddedCents;

    EngineStandIn(String barCode, Data data) {
        this.barCode = barCode;
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: EngineStandIn <port> [bar code] [--no-bar-api]");
            return;
        }
        List<String> rest = new ArrayList<>(List.of(args).subList(1, args.length));
        boolean noBarApi = rest.remove("--no-bar-api");
        start(Integer.parseInt(args[0]), rest.isEmpty() ? null : rest.get(0), noBarApi,
                new File("stubs/engine.p12"), new File("stubs/engine-data.json"));
    }

    /** Serves the engine on 127.0.0.1:port until the process ends; returns the server. */
    public static HttpsServer start(int port, String barCode, boolean noBarApi, File keystore, File dataFile) throws Exception {
        if (!keystore.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "engine", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=karaoke engine stand-in", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Data data;
        try (Reader r = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = GSON.fromJson(r, Data.class);
        }
        EngineStandIn engine = new EngineStandIn(barCode, data);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        if (!noBarApi) server.createContext("/api/", engine::handle);
        server.start();

        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("engine").getEncoded())) {
            fp.append(fp.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        System.out.println("Engine stand-in on https://127.0.0.1:" + port + (noBarApi ? " without the bar API" : "")
                + ", bar code " + (barCode == null ? "none (not enrolled)" : barCode)
                + "\nCertificate SHA-256 fingerprint: " + fp);
        return server;
    }

    /** A refusal: the HTTP status, and the code and error of the reply. */
    static class Refusal extends Exception {
        final int status;
        final String code;
        Refusal(int status, String code, String error) {
            super(error);
            this.status = status;
            this.code = code;
        }
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            JsonObject in = post ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                                 : new JsonObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    in.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            if (path.equals("/api/bar_claim.php")) {
                if (barCode == null) throw new Refusal(403, "not_enrolled", "This engine has no bar code enrolled.");
                if (!in.has("bar_code") || !barCode.equals(in.get("bar_code").getAsString())) throw new Refusal(401, "bad_token", "Wrong bar code.");
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                reply.put("session", session);
            } else if (!sessions.contains(ex.getRequestHeaders().getFirst("X-Bar-Session"))) {
                throw new Refusal(401, "bad_token", "No bar session: claim one first.");
            } else {
                answer(path, post, in, reply);
            }
            reply.put("ok", true);
        } catch (Refusal r) {
            status = r.status;
            reply.put("ok", false);
            reply.put("code", r.code);
            reply.put("error", r.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply.put("ok", false);
            reply.put("code", "bad_request");
            reply.put("error", "Malformed request: " + e.getMessage());
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    void answer(String path, boolean post, JsonObject in, Map<String, Object> reply) throws Refusal {
        switch (path) {
            case "/api/bar_card_format.php":
                reply.put("valid", text(in, "id_card").matches(CARD_FORMAT));
                return;
            case "/api/bar_account.php":
                reply.put("account", view(byCard(text(in, "id_card"))));
                return;
            case "/api/bar_account_create.php": {
                String card = text(in, "id_card");
                if (!card.matches(CARD_FORMAT)) throw new Refusal(400, "bad_request", "That card number is not in the engine's format.");
                for (Account a : data.accounts) {
                    if (a.id_card.equals(card)) throw new Refusal(409, "card_exists", "That card has an account already.");
                }
                Account a = new Account();
                a.id_card = card;
                a.singer_hash = UUID.randomUUID().toString().replace("-", "");
                a.status = "INACTIVE";
                data.accounts.add(a);
                reply.put("account", view(a));
                return;
            }
            case "/api/bar_account_update.php": {
                Account a = null;
                for (Account x : data.accounts) {
                    if (x.singer_hash.equals(text(in, "singer_hash"))) a = x;
                }
                if (a == null) throw new Refusal(404, "unknown_card", "No account has that singer.");
                long credits = in.get("credits").getAsLong();
                if (credits < 0) throw new Refusal(400, "bad_request", "Balance below zero.");
                if (credits > BALANCE_LIMIT_CENTS) throw new Refusal(400, "balance_too_large", "Balance over $" + BALANCE_LIMIT_CENTS / 100 + ".");
                String status = in.has("status") ? text(in, "status") : a.status;
                if (!List.of("ACTIVE", "INACTIVE", "BANNED").contains(status)) throw new Refusal(400, "bad_request", "Unknown status " + status + ".");
                barAddedCents += Math.max(0, credits - a.credit_balance_cents);
                a.credit_balance_cents = credits;
                a.status = status;
                reply.put("account", view(a));
                return;
            }
            case "/api/bar_account_delete.php":
                data.accounts.remove(byCard(text(in, "id_card")));
                return;
            case "/api/bar_closing_time.php":
                if (post) {
                    int minutes = in.get("minutes").getAsInt();
                    if (minutes < 0 || minutes > 1439) throw new Refusal(400, "bad_request", "The closing time must be a minute of the day, 0 to 1439.");
                    data.closing_time_minutes = minutes;
                }
                reply.put("closing_time_minutes", data.closing_time_minutes);
                return;
            case "/api/bar_restart_session.php":
                data.queue.clear();
                barAddedCents = 0;
                reply.put("closing_time_minutes", data.closing_time_minutes);
                return;
            case "/api/bar_stats.php": {
                long queued = 0, purchased = 0, cost = 0, bribes = 0;
                int minutes = 0;
                Set<String> singers = new HashSet<>();
                for (Entry e : data.queue) {
                    if (e.kind.equals("queue")) queued += e.cents;
                    if (e.kind.equals("purchase")) { purchased += e.cents; cost += e.cost_cents; }
                    if (e.kind.equals("bribe")) bribes += e.cents;
                    if (e.minutes > 0) singers.add(e.singer_hash);
                    minutes += e.minutes;
                }
                LocalTime now = LocalTime.now();
                reply.put("song_credits_used", queued / 100.0);
                reply.put("song_purchase_credits_used", purchased / 100.0);
                reply.put("song_purchase_profit", (purchased - cost) / 100.0);
                reply.put("bar_credits_added", barAddedCents / 100.0);
                reply.put("bribe_credits_used", bribes / 100.0);
                reply.put("queued_minutes", minutes);
                reply.put("singers_in_queue", singers.size());
                reply.put("playlist_end_minutes", (now.getHour() * 60 + now.getMinute() + minutes) % 1440);
                reply.put("closing_time_minutes", data.closing_time_minutes);
                return;
            }
            default:
                throw new Refusal(404, "not_found", "No such call: " + path);
        }
    }

    static String text(JsonObject in, String key) {
        return in.has(key) ? in.get(key).getAsString() : "";
    }

    Account byCard(String card) throws Refusal {
        for (Account a : data.accounts) {
            if (a.id_card.equals(card)) return a;
        }
        throw new Refusal(404, "unknown_card", "No account has card " + card + ".");
    }

    /** An account as the terminal reads it, with what the night's queue says of that singer. */
    JsonObject view(Account a) {
        JsonObject v = GSON.toJsonTree(a).getAsJsonObject();
        long used = 0, last = 0;
        for (Entry e : data.queue) {
            if (e.singer_hash.equals(a.singer_hash)) {
                used += e.cents;
                last = Math.max(last, e.at_ms);
            }
        }
        v.addProperty("credits_used_cents", used);
        v.addProperty("last_song_queued_ms", last);
        return v;
    }
}
