/*
 * Sends JSON requests to the engine over HTTPS and turns each reply into a Result. Every call goes
 * through send, which reads the pin from EnginePin, refuses to connect without one, and accepts
 * the server only when the SHA-256 fingerprint of its first certificate equals that pin. claim has
 * to succeed before the engine sees a session: it stores the session string from the reply, and
 * send adds it to every later request. Failures never throw; they come back as a Result with ok
 * false and a short code such as engine_not_pinned, engine_not_recognised, no_bar_api, bad_reply
 * or engine_unreachable.
 */
package AlmeRix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The bar terminal's door to the engine: JSON over HTTPS to https://host:port, trusting the
 * certificate whose fingerprint {@link EnginePin} holds, whatever its issuer or host name.
 * {@link #claim()} sends the bar code; every later call carries the session the engine gave.
 */
public class BarClient {

    /**
     * A second claim still carries the old session header, because send adds it whenever session
     * is non-empty.
     */
    static final String CLAIM_PATH = "/api/bar_claim.php";
    static final String SESSION_HEADER = "X-Bar-Session";

    /** One call's outcome: ok, or the engine's (or this client's) code and error. */
    public static class Result {
        /**
         * True only when the reply parsed as a JSON object, its ok member was the boolean true,
         * and the HTTP status was below 400.
         */
        public final boolean ok;
        public final String code;
        public final String error;
        /**
         * Engine refusals keep the whole parsed reply here, so callers can read members beyond
         * code and error.
         */
        public final Map<String, Object> body;

        /**
         * Nulls become "" and an empty map, so callers can test code.isEmpty() or call obj without
         * null checks.
         */
        Result(boolean ok, String code, String error, Map<String, Object> body) {
            this.ok = ok;
            this.code = (code == null) ? "" : code;
            this.error = (error == null) ? "" : error;
            this.body = (body == null) ? new LinkedHashMap<String, Object>() : body;
        }

        static Result failed(String code, String error) {
            return new Result(false, code, error, null);
        }

        /** The object under key, or null when the body has none. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> obj(String key) {
            // A missing key, or a value that is not a nested object, gives null.
            Object v = body.get(key);
            return (v instanceof Map) ? (Map<String, Object>) v : null;
        }

        @Override
        public String toString() {
            // A client-made failure reads, for example, "engine_not_pinned: No engine certificate
            // is pinned yet."
            return ok ? "ok" : code + ": " + error;
        }
    }

    private final String base;
    private final String barCode;
    /**
     * Stays empty until a successful claim. While it is empty, no session header is sent.
     */
    private String session = "";
    /** The fingerprint the engine presented in the last handshake. */
    private String presented;

    /**
     * A null bar code becomes "", so claim sends an empty bar_code string rather than JSON null.
     */
    public BarClient(String host, String port, String barCode) {
        this.base = "https://" + host + ":" + port;
        this.barCode = (barCode == null) ? "" : barCode;
    }

    /** The name=value pair of a query, URL-encoded. */
    public static String q(String name, String value) {
        // Encodes as form data in UTF-8, so q("card", "a b") gives card=a+b.
        return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Sends the bar code and keeps the session the engine gives. */
    public Result claim() {
        Result r = send("POST", CLAIM_PATH, Json.obj().put("bar_code", barCode).toString());
        // A failed claim leaves any earlier session in place. A reply without a session member
        // sets it to "".
        if (r.ok) session = Json.str(r.body, "session", "");
        return r;
    }

    public Result get(String path, String query) {
        // The query must already be encoded, for example pairs from q joined with '&'.
        return send("GET", (query == null) ? path : path + "?" + query, null);
    }

    public Result post(String path, Json.Obj body) {
        // A null body still sends {}, so every POST carries a JSON body and a Content-Type.
        return send("POST", path, (body == null) ? "{}" : body.toString());
    }

    private Result send(String method, String path, String json) {
        // Read on every call, so a pin saved or forgotten through EnginePin applies to the next
        // request. It is final so the trust manager below can use it.
        final String pin = EnginePin.pinned();
        if (pin == null) {
            return Result.failed("engine_not_pinned", "No engine certificate is pinned yet.");
        }
        // Cleared so that a fingerprint from an earlier call is never mistaken for this
        // handshake's.
        presented = null;
        HttpsURLConnection c = null;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("no client certificates");
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // Stored before the comparison so that the handshake handler can show what
                        // was presented, even when it is refused.
                        presented = EnginePin.fingerprint(chain[0]);
                    } catch (Exception e) {
                        throw new CertificateException(e);
                    }
                    // Both sides are upper-case hex without separators, so a plain equals compares
                    // them.
                    if (!pin.equals(presented)) throw new CertificateException("not the pinned engine");
                }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            c = (HttpsURLConnection) new URL(base + path).openConnection();
            c.setSSLSocketFactory(ctx.getSocketFactory());
            c.setHostnameVerifier((host, sslSession) -> true); // the pin is what is trusted
            c.setConnectTimeout(EnginePin.TIMEOUT_MS);
            c.setReadTimeout(EnginePin.TIMEOUT_MS);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (!session.isEmpty()) c.setRequestProperty(SESSION_HEADER, session);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // A status of 400 or more has its body on the error stream, which can be null. The
            // engine's JSON error then still reaches the parser.
            InputStream in = (status < 400) ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream body = in) {
                    text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            // This is null for empty text or text that is not a JSON object, such as an HTML error
            // page.
            Map<String, Object> reply = Json.parse(text);
            if (reply != null && Json.bool(reply, "ok", false) && status < 400) {
                return new Result(true, "", "", reply);
            }
            // An engine-made refusal is checked before the status, so a 404 that carries a code
            // keeps the engine's code.
            if (reply != null && reply.containsKey("code")) {
                return new Result(false, Json.str(reply, "code", ""), Json.str(reply, "error", ""), reply);
            }
            if (status == 404) {
                // The regex drops the query: GET /api/x.php?card=1 reports "The engine has no
                // /api/x.php."
                return Result.failed("no_bar_api", "The engine has no " + path.replaceAll("\\?.*", "") + ".");
            }
            // This is also reached on status 200 when the reply's ok is not true and it has no
            // code.
            return Result.failed("bad_reply", "HTTP " + status + " without an engine answer");
        } catch (SSLHandshakeException e) {
            // A differing fingerprint means the trust manager refused the certificate. A handshake
            // that failed before any certificate arrived leaves presented null and is reported as
            // unreachable.
            if (presented != null && !pin.equals(presented)) {
                return Result.failed("engine_not_recognised",
                        "The engine at " + base + " is not the one this terminal trusts."
                        + "\nPinned:    " + EnginePin.pretty(pin)
                        + "\nPresented: " + EnginePin.pretty(presented));
            }
            return Result.failed("engine_unreachable", e.toString());
        } catch (Exception e) {
            return Result.failed("engine_unreachable", e.toString());
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
