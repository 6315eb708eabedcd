/*
 * Exercises pairing with the owner's PC and moving projects to and from it, against an OwnerPc
 * stub listening on the test machine's private address. Pairing takes two steps. A scanned owner
 * QR yields an approval event with a code, and once the stub approves that code, the same id gets
 * a second, linked event. The helpers chain in that order (openScan, scan, pair), and each reads
 * results through Page.event, so successive reads for one id return successive events.
 */
package pe.dorratia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pe.dorratia.mobile.stubs.OwnerPc;

@RunWith(RobolectricTestRunner.class)
public class OwnerPcTest {
  private static final byte[] ARCHIVE = Page.bytes("PK mesa de prueba");
  private OwnerPc pc;
  private Page page;

  @Before public void start() throws Exception {
    pc = new OwnerPc(Page.ADDRESS);
    page = new Page();
  }

  /**
   * Each test starts its own stub, so the previous one is closed after every test.
   */
  @After public void stop() { pc.close(); }

  /**
   * scanPc must start ScanActivity for a result with request code 20. The returned entry is what
   * results are later delivered against.
   */
  private IntentForResult openScan(String id) {
    page.bridge.scanPc(id);
    IntentForResult scan = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(20, scan.requestCode);
    assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
    return scan;
  }

  private JSONObject scan(String id, String qr) throws Exception {
    shadowOf(page.activity).receiveResult(openScan(id).intent, Activity.RESULT_OK, new Intent().putExtra("qr", qr));
    return page.event(id);
  }

  /**
   * Reads two events for the same id: first the approval, then, after the stub approves the shown
   * code, the final result.
   */
  private JSONObject pair(String id) throws Exception {
    JSONObject approval = scan(id, pc.qr());
    assertEquals("approval", approval.getString("phase"));
    pc.approve(approval.getString("code"));
    return page.event(id);
  }

  private boolean linked() throws Exception {
    return page.request("/api/android/private", "GET", "").getJSONObject("body").getBoolean("linked");
  }

  @Test public void pairingLinksAfterTheCodeIsApproved() throws Exception {
    JSONObject linked = pair("p1");
    assertTrue(linked.getBoolean("ok"));
    assertTrue(linked.getBoolean("linked"));
    assertEquals("https://" + Page.ADDRESS + ":8767", linked.getString("url"));
    assertTrue(linked());
  }

  @Test public void pairingRefusesOtherQrsAndStopsWhenCancelled() throws Exception {
    // A plain https URL is taken as a browser QR. A customer-type JSON QR is refused as not the
    // owner's. An owner QR whose sha256 is swapped for another 64-hex value fails the PC identity
    // check.
    assertTrue(scan("e1", "https://" + Page.ADDRESS + ":8767/").getString("error").startsWith("Ese QR es del navegador"));
    assertEquals("Escanea el QR privado para la APK que muestra tu PC.", scan("e2", "{\"type\":\"dorratia-customer\",\"v\":1}").getString("error"));
    String otherRoot = new JSONObject(pc.qr()).put("sha256", "ab".repeat(32)).toString();
    assertEquals("No se pudo verificar la identidad de la PC. Revisa la fecha del teléfono y vuelve a escanear su QR privado.",
        scan("e3", otherRoot).getString("error"));

    assertEquals("approval", scan("e4", pc.qr()).getString("phase"));
    // Cancelling while approval is pending ends that id with an error.
    page.bridge.cancelPair();
    assertEquals("Vinculación cancelada.", page.event("e4").getString("error"));

    IntentForResult open = openScan("e5");
    // While one scan is open, a second scanPc is refused immediately. Cancelling the first reports
    // its own error, and none of this leaves a link.
    page.bridge.scanPc("e6");
    assertEquals("Ya hay un escaneo abierto.", page.event("e6").getString("error"));
    shadowOf(page.activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Escaneo cancelado.", page.event("e5").getString("error"));
    assertFalse(linked());
  }

  @Test public void sendHandsTheProjectToThePairedPc() throws Exception {
    // Sending before pairing fails. After pairing, the stub receives the exact archive bytes and
    // the event reports their size.
    page.bridge.privateProject("s0", Page.base64(ARCHIVE));
    assertEquals("Escanea primero el QR privado y aprueba el código en la PC.", page.event("s0").getString("error"));
    pair("p");
    page.bridge.privateProject("s1", Page.base64(ARCHIVE));
    JSONObject sent = page.event("s1");
    assertTrue(sent.getBoolean("ok"));
    assertEquals(ARCHIVE.length, sent.getInt("size"));
    assertArrayEquals(ARCHIVE, pc.project());
  }

  @Test public void receivedProjectsAreServedUnderTheNewestToken() throws Exception {
    pair("p");
    // Receiving before the PC offers a project fails. Each received project is served under
    // /native-project/ with the returned file token, and a newer receive makes the older token
    // answer 404.
    page.bridge.receiveProject("r0");
    assertEquals("No hay un proyecto abierto en la PC.", page.event("r0").getString("error"));
    pc.offer(ARCHIVE);
    page.bridge.receiveProject("r1");
    String first = page.event("r1").getString("file");
    assertArrayEquals(ARCHIVE, page.serve(Page.ORIGIN + "/native-project/" + first, "GET").getData().readAllBytes());
    pc.offer(Page.bytes("PK otra mesa"));
    page.bridge.receiveProject("r2");
    String second = page.event("r2").getString("file");
    assertEquals(404, page.serve(Page.ORIGIN + "/native-project/" + first, "GET").getStatusCode());
    assertArrayEquals(Page.bytes("PK otra mesa"), page.serve(Page.ORIGIN + "/native-project/" + second, "GET").getData().readAllBytes());
  }

  @Test public void forgettingOrARevokedSessionEndsThePairing() throws Exception {
    pair("p1");
    // DELETE on the private route forgets the pairing at once. A revoke done on the PC side
    // surfaces on the next call, which fails and also leaves the phone unlinked.
    assertFalse(page.request("/api/android/private", "DELETE", "").getJSONObject("body").getBoolean("linked"));
    page.bridge.privateProject("s", Page.base64(ARCHIVE));
    assertEquals("Escanea primero el QR privado y aprueba el código en la PC.", page.event("s").getString("error"));

    pair("p2");
    pc.revoke();
    page.bridge.receiveProject("r");
    assertEquals("La sesión privada terminó. Vuelve a vincular el teléfono.", page.event("r").getString("error"));
    assertFalse(linked());
  }
}
