/*
 * Drives MainActivity under Robolectric through the Page helper and checks what the hosted web
 * page can reach: asset serving under the fixed origin, link navigation, the file chooser, the
 * bridge's JSON API, document saving, the back and close handshake, and the focus and pause
 * scripts. Each test builds a fresh activity. It then plays the platform's side by feeding
 * activity results, WebView callbacks and main-looper time. It reads the native answers from the
 * returned responses or from the last JavaScript the WebView evaluated.
 */
package pe.dorratia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startSweepsStaleFilesAndServesThePage() throws Exception {
    // The stale file must exist before Page is built, because setup runs the cache sweep; a file
    // created afterwards would survive and prove nothing.
    File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "studio-old.pdf");
    assertTrue(stale.createNewFile());
    Page page = new Page();
    assertFalse(stale.exists());
    // Startup loads index.html explicitly. A request for the bare root is answered with the same
    // asset as text/html, compared byte for byte with the file read from the source tree relative
    // to the working directory.
    assertEquals(Page.ORIGIN + "/index.html", shadowOf(page.web).getLastLoadedUrl());
    WebResourceResponse index = page.serve(Page.ORIGIN + "/", "GET");
    assertEquals("text/html", index.getMimeType());
    assertArrayEquals(Files.readAllBytes(new File("src/main/assets/web/index.html").toPath()), index.getData().readAllBytes());
  }

  @Test public void servingRefusesWhatIsNotItsOwn() {
    Page page = new Page();
    // Refusals split by kind: a foreign host, a path that climbs with "..", or a non-GET method
    // gets 403. A well-formed GET for an absent asset or an unknown native-project token gets 404.
    assertEquals(403, page.serve("https://example.com/index.html", "GET").getStatusCode());
    assertEquals(403, page.serve(Page.ORIGIN + "/web/../index.html", "GET").getStatusCode());
    assertEquals(403, page.serve(Page.ORIGIN + "/index.html", "POST").getStatusCode());
    assertEquals(404, page.serve(Page.ORIGIN + "/missing.js", "GET").getStatusCode());
    assertEquals(404, page.serve(Page.ORIGIN + "/native-project/unknown", "GET").getStatusCode());
  }

  @Test public void navigationStaysOrOpensTappedLinksOutside() {
    Page page = new Page();
    WebViewClient client = shadowOf(page.web).getWebViewClient();
    // A same-origin link returns false, so the WebView keeps loading it itself.
    assertFalse(client.shouldOverrideUrlLoading(page.web, Page.request(Page.ORIGIN + "/other.html", "GET", false)));
    // An outside link without a user gesture is swallowed (true) and starts nothing.
    assertTrue(client.shouldOverrideUrlLoading(page.web, Page.request("https://example.com/help", "GET", false)));
    assertTrue(client.shouldOverrideUrlLoading(page.web, Page.request("intent://scan", "GET", true)));
    // getNextStartedActivity consumes the queue, so this null shows that neither the gestureless
    // link nor the intent: link, even with a gesture, launched anything.
    assertNull(shadowOf(page.activity).getNextStartedActivity());
    // A tapped outside https link is handed to the system as an ACTION_VIEW intent carrying the
    // same URL.
    assertTrue(client.shouldOverrideUrlLoading(page.web, Page.request("https://example.com/help", "GET", true)));
    Intent view = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/help", view.getDataString());
  }

  /**
   * Minimal FileChooserParams with a fixed mode and accept types. createIntent returns null, so
   * any intent the activity starts is one it builds itself.
   */
  private static WebChromeClient.FileChooserParams accepting(int mode, String... types) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test public void fileChooserFiltersTypesAndAnswersEveryRequest() {
    Page page = new Page();
    WebChromeClient client = shadowOf(page.web).getWebChromeClient();
    AtomicReference<Uri[]> picked = new AtomicReference<>();
    ValueCallback<Uri[]> callback = picked::set;
    // The accept list mixes a MIME type with a file extension; with that mix the chooser intent is
    // expected to carry no MIME filter. Multiple mode sets EXTRA_ALLOW_MULTIPLE, and request code
    // 10 marks the chooser result.
    client.onShowFileChooser(page.web, callback, accepting(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, .tallerprint"));
    IntentForResult project = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(10, project.requestCode);
    assertNull(project.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(project.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent two = new Intent();
    two.setClipData(ClipData.newRawUri("a", Uri.parse("content://files/a")));
    two.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/b")));
    // The two URIs arrive as ClipData items. The callback must receive both in item order, so
    // index 1 is the second item added.
    shadowOf(page.activity).receiveResult(project.intent, Activity.RESULT_OK, two);
    assertEquals(2, picked.get().length);
    assertEquals("content://files/b", picked.get()[1].toString());

    // Resetting to an empty array before each case means a later null can only come from the
    // callback being called with null, not from leftover state.
    picked.set(new Uri[0]);
    client.onShowFileChooser(page.web, callback, accepting(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
    IntentForResult pdf = shadowOf(page.activity).getNextStartedActivityForResult();
    assertArrayEquals(new String[] {"application/pdf"}, pdf.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // A cancelled pick still answers the page, with null.
    shadowOf(page.activity).receiveResult(pdf.intent, Activity.RESULT_CANCELED, null);
    assertNull(picked.get());

    picked.set(new Uri[0]);
    // checkActivities(true) makes Robolectric throw when no activity resolves the intent,
    // simulating a phone without a file picker. The callback still gets null, and the toast shows
    // once the main looper runs.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    client.onShowFileChooser(page.web, callback, accepting(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(picked.get());
    assertEquals("No se encontró un selector de archivos.", ShadowToast.getTextOfLatestToast());
  }

  /**
   * The bridge's request answers with JSON holding a status and a body. Settings are stored as
   * sent, so the name keeps its surrounding spaces. A name of only spaces together with an empty
   * slogan is refused with 400 and an error message.
   */
  @Test public void localApiKeepsValidSettingsAndRefusesTheRest() throws Exception {
    Page page = new Page();
    assertEquals("Print Studio Pro", page.request("/api/settings", "GET", "").getJSONObject("body").getString("name"));
    page.request("/api/settings", "POST", "{\"name\":\" Taller Lima \",\"slogan\":\"Rápido\"}");
    assertEquals(" Taller Lima ", page.request("/api/settings", "GET", "").getJSONObject("body").getString("name"));
    JSONObject empty = page.request("/api/settings", "POST", "{\"name\":\"  \",\"slogan\":\"\"}");
    assertEquals(400, empty.getInt("status"));
    assertEquals("Revisa el nombre y el slogan.", empty.getJSONObject("body").getString("error"));

    // The PC address must be this machine's private address on port 8766. A public address, or the
    // same address on port 8767, is refused with 400. A later GET returns the accepted URL
    // unchanged.
    String pc = "http://" + Page.ADDRESS + ":8766";
    assertEquals(200, page.request("/api/android/pc", "POST", new JSONObject().put("url", pc).put("code", "7").toString()).getInt("status"));
    assertEquals(400, page.request("/api/android/pc", "POST", "{\"url\":\"http://203.0.113.9:8766\"}").getInt("status"));
    assertEquals(400, page.request("/api/android/pc", "POST", "{\"url\":\"http://" + Page.ADDRESS + ":8767\"}").getInt("status"));
    assertEquals(pc, page.request("/api/android/pc", "GET", "").getJSONObject("body").getString("url"));

    assertEquals("1.0", page.request("/api/health", "GET", "").getJSONObject("body").getString("version"));
    // Unknown routes answer 404 inside the JSON rather than throwing.
    assertEquals(404, page.request("/api/ocr", "POST", "{}").getInt("status"));
  }

  @Test public void saveCopiesToTheChosenDocument() throws Exception {
    Page page = new Page();
    // The slash and colon in the suggested name become underscores, so "a/b:c.pdf" is offered as
    // "a_b_c.pdf". The create-document intent (request code 11) is not started within the call, so
    // the test polls the main looper until it appears.
    page.bridge.saveFile("s1", Page.base64(Page.bytes("%PDF-uno")), "a/b:c.pdf", "application/pdf");
    Page.await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
    IntentForResult create = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(11, create.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    assertEquals("a_b_c.pdf", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/pdf", create.intent.getType());
    // While the first save still waits for its document, a second save is refused at once with its
    // own error event instead of being queued.
    page.bridge.saveFile("s2", Page.base64(Page.bytes("otro")), "b.pdf", "application/pdf");
    assertEquals("Termina de guardar el archivo anterior.", page.event("s2").getString("error"));
    File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copia.pdf");
    // Answering with a file Uri as the chosen document makes the decoded bytes land in a real file
    // the test can read back. Event s1 then reports ok.
    shadowOf(page.activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertTrue(page.event("s1").getBoolean("ok"));
    assertArrayEquals(Page.bytes("%PDF-uno"), Files.readAllBytes(target.toPath()));

    // The project MIME type is offered to the picker as application/octet-stream. Cancelling the
    // picker ends that id with an error event.
    page.bridge.saveFile("s3", Page.base64(Page.bytes("PK")), "mesa.tallerprint", "application/x-tallerprint");
    Page.await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
    IntentForResult project = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals("application/octet-stream", project.intent.getType());
    shadowOf(page.activity).receiveResult(project.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Guardado cancelado.", page.event("s3").getString("error"));

    // 90 × 1024 × 1024 + 1 = 94,371,841 base64 characters, one over the 90 MiB mark. This is
    // answered with a too-large error event.
    page.bridge.saveFile("s4", "A".repeat(90 * 1024 * 1024 + 1), "grande.pdf", "application/pdf");
    assertEquals("El archivo es demasiado grande para el teléfono.", page.event("s4").getString("error"));
  }

  @Test public void backAsksThePageThenOffersToClose() {
    Page page = new Page();
    // Back first asks the page by evaluating handleBack(). A reply of "true" means the page
    // consumed it, so no dialog appears.
    page.activity.onBackPressed();
    assertTrue(page.script().contains("handleBack()"));
    shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    page.activity.onBackPressed();
    // A reply of "false" opens the close dialog. Confirming evaluates a script that flushes
    // ProjectStore and reports through closeReady, so closing waits on the page's save.
    shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(close).getMessage().toString().startsWith("¿Cerrar Print Studio?"));
    close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(page.script().contains("ProjectStore.flush()") && page.script().contains("AndroidStudioBridge.closeReady("));

    // closeReady(false) shows a warning dialog and keeps the activity open; closeReady(true)
    // finishes it.
    page.bridge.closeReady(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No se confirmó el autoguardado."));
    assertFalse(page.activity.isFinishing());
    page.bridge.closeReady(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(page.activity.isFinishing());
  }

  @Test public void focusRedrawsAndPauseFlushes() {
    Page page = new Page();
    // Focus gain schedules a redraw 100 ms later: after 99 ms of looper time no draw() has run,
    // and after one more millisecond it has. String.valueOf covers the case where no script has
    // run yet. Pausing evaluates exactly the ProjectStore flush script, which swallows a rejected
    // flush.
    page.activity.onWindowFocusChanged(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
    assertFalse(String.valueOf(page.script()).contains("draw()"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertTrue(page.script().contains("draw()"));
    page.controller.pause();
    assertEquals("window.ProjectStore&&window.ProjectStore.flush().catch(()=>{})", page.script());
  }
}
