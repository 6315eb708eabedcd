/*
 * Unit checks for the address and QR rules in LocalConnection.sameSubnet,
 * LocalConnection.privateBase and PrivatePc.parseQr, covering accepted inputs, refused inputs and
 * the exact refusal messages.
 */
package pe.dorratia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.LinkAddress;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private static boolean same(String local, String remote) throws Exception {
    return LocalConnection.sameSubnet(new LinkAddress(local), InetAddress.getByName(remote));
  }

  @Test public void sameSubnetComparesThePrefixBits() throws Exception {
    assertTrue(same("192.168.1.20/24", "192.168.1.200"));
    assertFalse(same("192.168.1.20/24", "192.168.2.20"));
    assertTrue(same("10.0.20.5/20", "10.0.31.255"));
    assertFalse(same("10.0.20.5/20", "10.0.32.0"));
    assertFalse(same("10.0.20.5/20", "10.0.15.255"));
    assertTrue(same("10.0.0.1/0", "192.168.9.9"));
    assertFalse(same("fe80::1/64", "fe80::2"));
    assertFalse(same("192.168.1.20/24", "fe80::c0a8:114"));
  }

  private static String refusal(String raw) {
    return assertThrows(Exception.class, () -> LocalConnection.privateBase(raw, "http", 8766)).getMessage();
  }

  /**
   * An http URL with a literal private IPv4 address and port 8766 passes, with its trailing slash
   * dropped. A public address gets the private-network message. A wrong port, a path, a query,
   * user info, https, a host name or a missing port each get the local-QR message.
   */
  @Test public void privateBaseTakesOnlyABarePrivateAddress() throws Exception {
    assertEquals("http://192.168.1.5:8766", LocalConnection.privateBase("http://192.168.1.5:8766/", "http", 8766));
    assertEquals("Este acceso debe pertenecer a una red privada.", refusal("http://203.0.113.9:8766"));
    String local = "Escanea un QR local válido de Print Studio.";
    for (String raw : new String[] {"http://192.168.1.5:8767", "http://192.168.1.5:8766/api", "http://192.168.1.5:8766?x=1",
        "http://pc@192.168.1.5:8766", "https://192.168.1.5:8766", "http://printer.local:8766", "http://192.168.1.5"})
      assertEquals(raw, local, refusal(raw));
  }

  /**
   * The good owner QR carries the owner type, version 1, an https URL on port 8767, a 40-character
   * value and a 64-character hex sha256, and parsing returns the URL without its trailing slash.
   * Padding it with 4096 spaces is refused as invalid. A browser URL is recognised despite a
   * leading space and an upper-case scheme, and plain text matches nothing. Version 2, 39
   * characters, a '.' in that value, or a non-hex G in the hash each give the owner-QR message,
   * and a public address gives the private-network message.
   */
  @Test public void parseQrRefusesAllButTheOwnerQr() throws Exception {
    String good = "{\"type\":\"dorratia-owner\",\"v\":1,\"url\":\"https://192.168.1.5:8767/\",\"ticket\":\"" + "t".repeat(40) + "\",\"sha256\":\"" + "A0".repeat(32) + "\"}";
    assertEquals("https://192.168.1.5:8767", PrivatePc.parseQr(good).getString("url"));
    assertEquals("QR no válido.", assertThrows(Exception.class, () -> PrivatePc.parseQr(good + " ".repeat(4096))).getMessage());
    assertTrue(assertThrows(Exception.class, () -> PrivatePc.parseQr(" HTTP://192.168.1.5:8766")).getMessage().startsWith("Ese QR es del navegador"));
    assertTrue(assertThrows(Exception.class, () -> PrivatePc.parseQr("texto")).getMessage().startsWith("Este QR no corresponde"));
    String owner = "Escanea el QR privado para la APK que muestra tu PC.";
    for (String bad : new String[] {good.replace("\"v\":1", "\"v\":2"), good.replace("t".repeat(40), "t".repeat(39)),
        good.replace("t".repeat(40), "t".repeat(39) + "."), good.replace("A0".repeat(32), "A0".repeat(31) + "G0")})
      assertEquals(bad, owner, assertThrows(Exception.class, () -> PrivatePc.parseQr(bad)).getMessage());
    assertEquals("Este acceso debe pertenecer a una red privada.",
        assertThrows(Exception.class, () -> PrivatePc.parseQr(good.replace("192.168.1.5", "203.0.113.9"))).getMessage());
  }
}
