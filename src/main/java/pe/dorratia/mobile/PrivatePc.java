/*
 * Pairs the phone with the owner PC over TLS and then moves project archives to and from it. The
 * PC's QR is parsed into a URL, a ticket and a SHA-256 pin of its root certificate. `pair` posts
 * the ticket, shows the returned code, and polls a claim endpoint until the PC approves and issues
 * the studio_owner cookie. URL, pin and cookie are then stored as JSON under "privatePc". `send`
 * and `receive` reuse that stored state. Every request is pinned to the root hash, and any 401
 * reply erases the pairing.
 */
package pe.dorratia.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Direct TLS pairing and same-Wi-Fi transfer with the Windows owner PC. */
final class PrivatePc {
    /**
     * Receives the code from the pair request so the UI can show it while the user approves it on
     * the PC.
     */
    interface Progress { void approval(String code); }
    private final Context context; private final SharedPreferences prefs;
    PrivatePc(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("studio", Context.MODE_PRIVATE);
    }
    /**
     * Linked is true only when a cookie is stored; url is an empty string when nothing is saved.
     */
    JSONObject status() throws Exception {
        JSONObject state = new JSONObject(prefs.getString("privatePc", "{}"));
        return new JSONObject().put("linked", state.has("cookie")).put("url", state.optString("url"));
    }
    /**
     * Rejects null or over-4096-character input, and rejects plain http or https links without
     * regard to letter case. The input must be a JSON object with type "dorratia-owner", v 1, a
     * 40–80 character ticket and 64 hex characters for sha256. A missing url makes getString
     * throw.
     */
    static JSONObject parseQr(String raw) throws Exception {
        if (raw == null || raw.length() > 4096) throw new IOException("QR no válido.");
        String text = raw.trim();
        if (text.regionMatches(true, 0, "https://", 0, 8) || text.regionMatches(true, 0, "http://", 0, 7)) throw new IOException("Ese QR es del navegador o de una versión anterior. Actualiza Print Studio en Windows y escanea el QR de «Desde la APK · escanear y aprobar».");
        JSONObject value;
        try {
            value = new JSONObject(text);
        } catch (JSONException error) {
            throw new IOException("Este QR no corresponde a la conexión privada de Print Studio. Genera el QR para APK desde la PC.");
        }
        if (!"dorratia-owner".equals(value.optString("type")) || value.optInt("v") != 1 || !value.optString("ticket").matches("[A-Za-z0-9_-]{40,80}") || !value.optString("sha256").matches("[A-Fa-f0-9]{64}")) throw new IOException("Escanea el QR privado para la APK que muestra tu PC.");
        value.put("url", LocalConnection.privateBase(value.getString("url"), "https", 8767));
        return value;
    }
    static SSLSocketFactory pinnedFactory(String rootSha256) throws Exception {
        // Each two hex characters become one byte, so the 64-character pin checked by parseQr
        // becomes the 32-byte SHA-256 value compared below.
        byte[] expected = new byte[32]; for (int i = 0; i < 32; i++) expected[i] = (byte) Integer.parseInt(rootSha256.substring(i * 2, i * 2 + 2), 16);
        X509TrustManager manager = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("No se admiten certificados cliente aquí."); }
            // Accepts a chain only when all of these hold: it has 2 to 8 certificates, and its
            // last entry is the root whose DER SHA-256 equals the pin. Every certificate must be
            // within its validity dates. The root must be a self-signed CA and the leaf must not
            // be a CA. The leaf must carry the TLS server-auth usage, and the chain without its
            // root must validate by PKIX with that root as the only anchor and revocation not
            // checked.
            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    if (chain == null || chain.length < 2 || chain.length > 8) throw new CertificateException("La PC no entregó su cadena privada completa.");
                    X509Certificate root = chain[chain.length - 1];
                    if (!MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(root.getEncoded()))) throw new CertificateException("El certificado no coincide con el QR de tu PC.");
                    for (X509Certificate certificate : chain) certificate.checkValidity();
                    if (root.getBasicConstraints() < 0 || chain[0].getBasicConstraints() >= 0) throw new CertificateException("Cadena privada inválida.");
                    root.verify(root.getPublicKey());
                    List<String> usages = chain[0].getExtendedKeyUsage(); if (usages == null || !usages.contains("1.3.6.1.5.5.7.3.1")) throw new CertificateException("El certificado no permite un servidor TLS.");
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    CertPath path = factory.generateCertPath(Arrays.asList(Arrays.copyOf(chain, chain.length - 1)));
                    PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
                    parameters.setRevocationEnabled(false);
                    CertPathValidator.getInstance("PKIX").validate(path, parameters);
                } catch (Exception error) { if (error instanceof CertificateException) throw (CertificateException) error; throw new CertificateException("No se pudo validar el certificado de la PC.", error); }
            }
        };
        // No key managers are given, so the client presents no certificate; only the pinned trust
        // manager decides trust.
        SSLContext context = SSLContext.getInstance("TLS"); context.init(null, new TrustManager[] { manager }, new SecureRandom()); return context.getSocketFactory();
    }
    /**
     * Re-checks the saved or scanned url through privateBase on every request. The connection then
     * gets the pinned socket factory, a 10 s connect and 20 s read timeout, and no automatic
     * redirects. It sends studio_owner only when a cookie is present.
     */
    private HttpsURLConnection connection(JSONObject source, String path) throws Exception {
        URL url = new URL(LocalConnection.privateBase(source.getString("url"), "https", 8767) + path);
        HttpsURLConnection connection = (HttpsURLConnection) LocalConnection.open(context, url); connection.setSSLSocketFactory(pinnedFactory(source.getString("sha256"))); connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false);
        if (source.has("cookie")) connection.setRequestProperty("Cookie", "studio_owner=" + source.getString("cookie")); return connection;
    }
    private JSONObject json(HttpsURLConnection connection) throws Exception {
        try {
            // Error bodies are read for status 400 and above. A null stream leaves the buffer
            // empty, and then the JSONObject parse below throws.
            int status = connection.getResponseCode(); InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The body is capped at 65,536 bytes, for example sixteen full 4096-byte reads; one
            // more byte throws before it is stored.
            if (stream != null) try (InputStream input = stream) { byte[] block = new byte[4096]; int read; while ((read = input.read(block)) != -1) { if (buffer.size() + read > 65_536) throw new IOException("Respuesta demasiado grande."); buffer.write(block, 0, read); } }
            JSONObject value = new JSONObject(buffer.toString("UTF-8"));
            // A 401 erases the stored pairing, so status reports unlinked and saved demands a new
            // scan. The server's "error" text becomes the message.
            if (status < 200 || status >= 300) { if (status == 401) prefs.edit().remove("privatePc").apply(); throw new IOException(value.optString("error", "No se pudo completar la operación privada.")); }
            return value;
        } finally { connection.disconnect(); }
    }
    /**
     * Returns a connection whose JSON body has been fully written but whose response has not been
     * read; callers hand it to json.
     */
    private HttpsURLConnection post(JSONObject source, String path, JSONObject value) throws Exception {
        HttpsURLConnection connection = connection(source, path);
        connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
        byte[] bytes = value.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); return connection; }
        catch (Exception error) { connection.disconnect(); throw error; }
    }
    /**
     * The whole pairing flow; the caller's cancelled flag and Progress are the only links to the
     * UI.
     */
    JSONObject pair(String raw, AtomicBoolean cancelled, Progress progress) throws Exception {
        JSONObject source = parseQr(raw);
        JSONObject requested = json(post(source, "/api/owner/pair", new JSONObject().put("ticket", source.getString("ticket")).put("name", Build.MODEL)));
        progress.approval(requested.getString("code"));
        // A 300,000 ms (five minute) deadline with a 1500 ms sleep allows about 200 claim
        // attempts.
        long deadline = System.currentTimeMillis() + 300_000;
        while (!cancelled.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(1500);
            // Checking again after the sleep avoids sending one more claim once cancelled.
            if (cancelled.get()) break;
            HttpsURLConnection connection = post(source, "/api/owner/claim", new JSONObject().put("id", requested.getString("id")).put("proof", requested.getString("proof")));
            // The response code is read first so Set-Cookie is captured before json consumes the
            // body and disconnects.
            connection.getResponseCode(); String cookieHeader = connection.getHeaderField("Set-Cookie"); JSONObject response = json(connection);
            // Unapproved replies keep polling; non-2xx replies throw inside json and end the loop.
            if (!response.optBoolean("approved")) continue;
            String cookie = "";
            // Only a cookie named studio_owner with the Secure flag counts; if several match, the
            // last one is kept.
            if (cookieHeader != null) for (HttpCookie item : HttpCookie.parse(cookieHeader)) if (item.getName().equals("studio_owner") && item.getSecure()) cookie = item.getValue();
            // A missing cookie leaves the empty string, which fails this pattern, so an approval
            // without a session still fails.
            if (!cookie.matches("[A-Za-z0-9_-]{40,100}")) throw new IOException("La PC no entregó una sesión privada válida.");
            // A cancellation that arrives after approval stores nothing.
            if (cancelled.get()) throw new IOException("Vinculación cancelada.");
            JSONObject stored = new JSONObject().put("url", source.getString("url")).put("sha256", source.getString("sha256")).put("cookie", cookie);
            prefs.edit().putString("privatePc", stored.toString()).apply(); return status();
        }
        throw new IOException(cancelled.get() ? "Vinculación cancelada." : "La vinculación venció. Genera otro QR desde la PC.");
    }
    /**
     * Loads the stored pairing and throws until pair has stored a cookie.
     */
    private JSONObject saved() throws Exception { JSONObject value = new JSONObject(prefs.getString("privatePc", "{}")); if (!value.has("cookie")) throw new IOException("Escanea primero el QR privado y aprueba el código en la PC."); return value; }
    /**
     * Streams the archive in 64 KiB blocks with a fixed length of archive.length(). The read
     * timeout is raised to 180 s for this upload, and the PC's JSON reply is returned.
     */
    JSONObject send(File archive) throws Exception {
        HttpsURLConnection connection = connection(saved(), "/api/owner/project");
        connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setReadTimeout(180_000); connection.setFixedLengthStreamingMode(archive.length()); connection.setRequestProperty("Content-Type", "application/octet-stream");
        try {
            try (InputStream input = new FileInputStream(archive); OutputStream output = connection.getOutputStream()) { byte[] block = new byte[65_536]; int read; while ((read = input.read(block)) != -1) output.write(block, 0, read); }
            return json(connection);
        }
        finally { connection.disconnect(); }
    }
    void receive(File destination) throws Exception {
        HttpsURLConnection connection = connection(saved(), "/api/owner/project");
        try {
            // A non-200 reply goes through json. 4xx and 5xx throw there, while another 2xx
            // returns with destination left untouched.
            if (connection.getResponseCode() != 200) { json(connection); return; }
            // Downloads are capped at 64 MiB (67,108,864 bytes). The block that crosses the limit
            // throws before it is written.
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(destination)) { byte[] block = new byte[65_536]; long total = 0; int read; while ((read = input.read(block)) != -1) { total += read; if (total > 64L * 1024 * 1024) throw new IOException("La mesa supera 64 MB. Divide el proyecto en la PC."); output.write(block, 0, read); } }
        }
        finally { connection.disconnect(); }
    }
    /**
     * Drops the stored pairing; status then reports linked false and send or receive require a new
     * pair.
     */
    void forget() { prefs.edit().remove("privatePc").apply(); }
}
