package AlmeRix;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The engine's certificate that this terminal trusts: its SHA-256 fingerprint, 64 hex digits,
 * kept in a file of its own beside the config file.
 */
public class EnginePin {

    static final int TIMEOUT_MS = 5000;

    static File file() {
        return new File(AppPaths.configDir(), "engine.pin");
    }

    /** The pinned fingerprint, or null when none is saved. */
    static String pinned() {
        try {
            return normalise(new String(Files.readAllBytes(file().toPath()), StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return null;
        }
    }

    /** Upper-case hex without spacing or colons, or null when it is not 64 hex digits. */
    static String normalise(String fp) {
        String hex = (fp == null) ? "" : fp.replaceAll("[\\s:]", "").toUpperCase();
        return hex.matches("[0-9A-F]{64}") ? hex : null;
    }

    static String fingerprint(Certificate cert) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Connects to host:port and returns the fingerprint of the certificate it presents; null when unreachable. */
    public static String probe(String host, int port) {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { } // only read here
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                socket.startHandshake();
                return fingerprint(socket.getSession().getPeerCertificates()[0]);
            }
        } catch (Exception e) {
            System.out.println("EnginePin - probe of " + host + ":" + port + ": " + e);
            return null;
        }
    }

    /** The fingerprint in pairs with colons, as the engine's screen shows it. */
    public static String pretty(String fp) {
        String hex = normalise(fp);
        if (hex == null) return fp;
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    /** Pins fp (any spacing, colons and case); false, and nothing saved, unless it is 64 hex digits. */
    public static boolean expect(String fp) {
        String hex = normalise(fp);
        if (hex == null) return false;
        try {
            AppPaths.configDir().mkdirs();
            Files.write(file().toPath(), hex.getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Drops the saved pin. */
    public static void forget() {
        file().delete();
    }
}
