/*
 * Sends PDFs through the bridge's sendPdf to a PrintTray stub on the private address, which
 * records each accepted order and counts requests. The config JSON carries the tray URL, an order
 * name and a code. Every send is checked for its result event and for temp files left behind.
 */
package pe.dorratia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import pe.dorratia.mobile.stubs.PrintTray;

@RunWith(RobolectricTestRunner.class)
public class PrintTrayTest {
  private static final String URL = "http://" + Page.ADDRESS + ":8766";
  private PrintTray tray;
  private Page page;

  @Before public void start() throws Exception {
    // The stub is built with 64 as its size limit, so the 65-byte file below is one byte over it.
    tray = new PrintTray(Page.ADDRESS, 64);
    page = new Page();
  }

  @After public void stop() { tray.close(); }

  private JSONObject send(String id, byte[] pdf, String url, String name, String code) throws Exception {
    page.bridge.sendPdf(id, Page.base64(pdf), new JSONObject().put("url", url).put("name", name).put("code", code).toString());
    JSONObject result = page.event(id);
    assertFalse(Page.tempFilesLeft());
    return result;
  }

  @Test public void pdfsReachTheTrayAsNumberedOrders() throws Exception {
    JSONObject first = send("d1", Page.bytes("%PDF-volantes"), URL, "Volantes", "A1");
    // A trailing slash on the tray URL is accepted. The two orders get different numbers and
    // arrive in sending order, with name, code and bytes intact.
    JSONObject second = send("d2", Page.bytes("%PDF-tarjetas"), URL + "/", "Tarjetas", "B2");
    assertTrue(first.getBoolean("ok") && second.getBoolean("ok"));
    assertNotEquals(first.getString("number"), second.getString("number"));
    assertEquals(2, tray.orders.size());
    assertEquals("Volantes A1", tray.orders.get(0).name + " " + tray.orders.get(0).code);
    assertArrayEquals(Page.bytes("%PDF-volantes"), tray.orders.get(0).bytes);
    assertEquals("Tarjetas B2", tray.orders.get(1).name + " " + tray.orders.get(1).code);
    assertArrayEquals(Page.bytes("%PDF-tarjetas"), tray.orders.get(1).bytes);
  }

  @Test public void refusalsComeBackAsErrors() throws Exception {
    // A public address and port 8767 are both refused on the phone before any request is made, as
    // the zero request count shows.
    JSONObject outside = send("o", Page.bytes("%PDF"), "http://203.0.113.9:8766", "x", "");
    assertFalse(outside.getBoolean("ok"));
    assertEquals("Este acceso debe pertenecer a una red privada.", outside.getString("error"));
    assertEquals("Escanea un QR local válido de Print Studio.", send("p", Page.bytes("%PDF"), "http://" + Page.ADDRESS + ":8767", "x", "").getString("error"));
    assertEquals(0, tray.requests.get());
    // The oversized file does reach the tray, which refuses it. The phone reports that refusal,
    // and no order is recorded.
    JSONObject large = send("l", new byte[65], URL, "x", "");
    assertFalse(large.getBoolean("ok"));
    assertEquals("La bandeja no acepta ese archivo.", large.getString("error"));
    assertTrue(tray.orders.isEmpty());
  }

  @Test public void aCustomerQrGivesTheTrayAddress() throws Exception {
    // A customer QR is just the tray URL. Scanning it yields customerUrl with the trailing slash
    // removed.
    page.bridge.scanPc("c");
    Intent scan = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    shadowOf(page.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr", URL + "/"));
    JSONObject result = page.event("c");
    assertTrue(result.getBoolean("ok"));
    assertEquals(URL, result.getString("customerUrl"));
  }
}
