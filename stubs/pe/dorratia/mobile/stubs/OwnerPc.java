/*
 * Stand-in for the owner's Windows PC program: its private HTTPS endpoint on port 8767, written from
 * PrivatePc's calls. At start it makes a root CA and a leaf for its address signed by it, serves the
 * chain [leaf, root] and gives the QR text that pins the root. Pairing hands out a code that the
 * PC's user approves (here approve(code)); an approved claim issues the studio_owner cookie that
 * project upload and download then require.
 */
package pe.dorratia.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnerPc extends PcServer implements AutoCloseable {
  public static final int PORT = 8767;
  private final HttpsServer server;
  private final String ticket = token(60);
  private final String qr;
  /** Pair requests by id: {code, proof}. */
  private final Map<String, String[]> requests = new ConcurrentHashMap<>();
  private final Set<String> approved = ConcurrentHashMap.newKeySet();
  private volatile String cookie;
  private volatile byte[] project;

  public OwnerPc(String address) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    KeyPair rootKeys = generator.generateKeyPair(), leafKeys = generator.generateKeyPair();
    X500Name rootName = new X500Name("CN=Owner PC root"), leafName = new X500Name("CN=" + address);
    Date from = new Date(System.currentTimeMillis() - 86_400_000L), until = new Date(System.currentTimeMillis() + 86_400_000L);
    X509Certificate root = certificate(new JcaX509v3CertificateBuilder(rootName, BigInteger.ONE, from, until, rootName, rootKeys.getPublic())
        .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
        .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)), rootKeys.getPrivate());
    X509Certificate leaf = certificate(new JcaX509v3CertificateBuilder(rootName, BigInteger.TWO, from, until, leafName, leafKeys.getPublic())
        .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
        .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
        .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, address))), rootKeys.getPrivate());
    char[] password = token(20).toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("pc", leafKeys.getPrivate(), password, new Certificate[] {leaf, root});
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    StringBuilder pin = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(root.getEncoded())) pin.append(String.format("%02x", value));
    qr = new JSONObject().put("type", "dorratia-owner").put("v", 1).put("url", "https://" + address + ":" + PORT)
        .put("ticket", ticket).put("sha256", pin.toString()).toString();
    server = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/owner/", this::handle);
    server.start();
  }

  private static X509Certificate certificate(X509v3CertificateBuilder builder, PrivateKey signer) throws Exception {
    return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
  }

  /** The text of the QR the PC shows for the phone to scan. */
  public String qr() { return qr; }

  /** What the PC's user does on screen after comparing the code the phone shows. */
  public void approve(String code) { approved.add(code); }

  /** Ends the issued session, as when the PC closes private access. */
  public void revoke() { cookie = null; }

  /** The archive last sent to the PC, or null. */
  public byte[] project() { return project; }

  /** The archive the PC offers to the phone. */
  public void offer(byte[] archive) { project = archive; }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
      if (method.equals("POST") && path.equals("/api/owner/pair")) {
        if (!ticket.equals(body(exchange).optString("ticket"))) { error(exchange, 403, "El QR ya no es válido."); return; }
        String id = token(24), code = String.format("%06d", number(1_000_000)), proof = token(48);
        requests.put(id, new String[] {code, proof});
        reply(exchange, 200, new JSONObject().put("id", id).put("code", code).put("proof", proof));
      } else if (method.equals("POST") && path.equals("/api/owner/claim")) {
        JSONObject claim = body(exchange);
        String[] request = requests.get(claim.optString("id"));
        if (request == null || !request[1].equals(claim.optString("proof"))) { error(exchange, 403, "Solicitud desconocida."); return; }
        if (!approved.contains(request[0])) { reply(exchange, 200, new JSONObject().put("approved", false)); return; }
        requests.remove(claim.optString("id"));
        cookie = token(64);
        exchange.getResponseHeaders().add("Set-Cookie", "studio_owner=" + cookie + "; Secure; HttpOnly");
        reply(exchange, 200, new JSONObject().put("approved", true));
      } else if (cookie == null || !("studio_owner=" + cookie).equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
        error(exchange, 401, "La sesión privada terminó. Vuelve a vincular el teléfono.");
      } else if (method.equals("POST") && path.equals("/api/owner/project")) {
        project = exchange.getRequestBody().readAllBytes();
        reply(exchange, 200, new JSONObject().put("stored", true).put("size", project.length));
      } else if (method.equals("GET") && path.equals("/api/owner/project")) {
        byte[] archive = project;
        if (archive == null) error(exchange, 404, "No hay un proyecto abierto en la PC.");
        else reply(exchange, 200, "application/octet-stream", archive);
      } else {
        error(exchange, 404, "Ruta desconocida.");
      }
    } catch (JSONException error) {
      throw new IOException(error);
    }
  }

  @Override public void close() { server.stop(0); }
}
