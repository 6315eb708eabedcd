/*
 * Runs a single-page web app inside a WebView, serving its pages from bundled assets under a fixed
 * https origin, and exposes a JavaScript bridge for the native work that page asks for. That work
 * covers stored settings, saving through the system document picker, printing PDFs, and pairing
 * with, sending to and receiving from a PC on the local network. Bridge calls hand decoding and
 * network work to single-thread executors and answer by dispatching a 'studio-native-result'
 * window event that carries the caller's id. Activity request codes 10, 11 and 20 link the file
 * chooser, the save flow and the QR scan to pending fields, so each flow runs at most one instance
 * at a time. Temporary files named with the "studio-" prefix in the cache directory are deleted
 * after use and swept again on start.
 */
package pe.dorratia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Base64;
import android.util.Base64InputStream;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Requests whose scheme plus host differ from this value are refused, so the page gets an https
   * origin while every byte it loads comes from the APK or from received project files.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  private WebView web;
  /**
   * Pending file-chooser callback; it is always answered, with null on cancel, before being
   * replaced or dropped, so the page is never left waiting on an earlier request.
   */
  private ValueCallback<Uri[]> chooser;
  /**
   * The save flow keeps pendingFile and pendingSaveId from saveFile until onActivityResult code
   * 11; both are read and written only on the UI thread, and a non-null pendingFile blocks a
   * second save.
   */
  private File pendingFile;
  private String pendingMime;
  private String pendingSaveId;
  /**
   * Non-null while the QR scan activity is open; scanPc refuses a new scan until onActivityResult
   * clears it.
   */
  private String pendingScanId;
  private PrivatePc privatePc;
  /**
   * Maps a random token to a received project file served at /native-project/<token>; it is
   * written on the worker thread and read on the WebView's request thread, hence the concurrent
   * map.
   */
  private final Map<String, File> receivedProjects = new ConcurrentHashMap<>();
  /**
   * One thread runs decoding, saving, sending and print writes in order; pairing gets its own
   * thread so a long wait for approval does not stall those jobs.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService pairWorker = Executors.newSingleThreadExecutor();
  /**
   * Not final: scanPc sets the old flag and installs a fresh one, so a pairing already running
   * sees the cancel while the next one starts uncancelled.
   */
  private AtomicBoolean pairingCancel = new AtomicBoolean(false);

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    privatePc = new PrivatePc(this);
    // Removes temporary files left by an earlier run, for example when the process died between
    // decoding and deleting a file.
    for (File file : getCacheDir().listFiles()) {
      if (file.getName().startsWith("studio-")) file.delete();
    }
    web = new WebView(this);
    setContentView(web);
    // Remote debugging of the page is turned on only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File URLs are disabled, so assets reach the page only through shouldInterceptRequest below.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setTextZoom(100);
    // The page reaches native code under this global name; askToClose calls
    // AndroidStudioBridge.closeReady by it.
    web.addJavascriptInterface(new Bridge(), "AndroidStudioBridge");
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!ORIGIN.equals(uri.getScheme() + "://" + uri.getHost())) {
          return response(403, "text/plain", "Recurso externo no permitido");
        }
        String path = uri.getPath();
        // The bare origin and "/" both serve index.html.
        if (path == null || path.equals("/")) path = "/index.html";
        // Paths with ".." and every method but GET are refused before any asset or project file is
        // opened.
        if (path.contains("..") || !request.getMethod().equals("GET")) {
          return response(403, "text/plain", "Recurso no permitido");
        }
        try {
          if (path.startsWith("/native-project/")) {
            // The text after the prefix is used as the token; an unknown or already replaced token
            // gives 404.
            File projectFile = receivedProjects.get(path.substring("/native-project/".length()));
            if (projectFile == null) return response(404, "text/plain", "Proyecto no disponible");
            return new WebResourceResponse("application/octet-stream", null, new FileInputStream(projectFile));
          }
          // Assets live under the "web" folder; a missing asset throws IOException and becomes the
          // 404 below.
          InputStream input = getAssets().open("web" + path);
          // The content type comes from the path's extension, falling back to a generic binary
          // type for anything not listed.
          String type = "application/octet-stream";
          if (path.endsWith(".js")) type = "application/javascript";
          else if (path.endsWith(".css")) type = "text/css";
          else if (path.endsWith(".html")) type = "text/html";
          else if (path.endsWith(".json") || path.endsWith(".webmanifest")) type = "application/json";
          else if (path.endsWith(".png")) type = "image/png";
          else if (path.endsWith(".svg")) type = "image/svg+xml";
          return new WebResourceResponse(type, "UTF-8", input);
        } catch (IOException missing) {
          return response(404, "text/plain", "Recurso no incluido");
        }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Same-origin navigation stays inside the WebView.
        if (ORIGIN.equals(uri.getScheme() + "://" + uri.getHost())) return false;
        // Outside http or https links open in another app only when the user tapped them; all
        // other navigations are cancelled by returning true.
        if (request.hasGesture() && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())))
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Any earlier callback still open gets null first, so that request ends as cancelled.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] requestedTypes = params.getAcceptTypes();
        ArrayList<String> mimeTypes = new ArrayList<>();
        boolean likelyProject = false;
        // Accept types may arrive comma-joined, so each entry is split and lowercased.
        if (requestedTypes != null) for (String type : requestedTypes) {
          for (String item : type.split(",")) {
            String clean = item.trim().toLowerCase(Locale.ROOT);
            if (clean.equals(".tallerprint")) likelyProject = true;
            // Only type/subtype tokens pass; bare extensions such as ".pdf" are dropped, e.g.
            // "image/png, .tallerprint" leaves [image/png] and sets likelyProject.
            if (clean.matches("[a-z0-9!#$&^_.+*-]+/[a-z0-9!#$&^_.+*-]+")) mimeTypes.add(clean);
          }
        }
        if (!likelyProject && !mimeTypes.isEmpty())
          intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
            params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
          // The result comes back to onActivityResult under code 10.
          startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException missing) {
          // With no picker app, the callback is answered at once so the page is not left waiting.
          chooser.onReceiveValue(null);
          chooser = null;
          notice("No se encontró un selector de archivos.");
        }
        return true;
      }
    });
    web.loadUrl(ORIGIN + "/index.html");
  }

  /**
   * Builds a plain-text error reply; 403 is labelled Forbidden and every other status Not Found.
   */
  private WebResourceResponse response(int status, String type, String text) {
    return new WebResourceResponse(type, "UTF-8", status,
        status == 403 ? "Forbidden" : "Not Found", Collections.emptyMap(),
        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Posts to the UI thread, so worker tasks may call it.
   */
  private void notice(String text) {
    runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
  }

  /**
   * Decodes base64 text into a new temp file; any failure deletes the partial file and rethrows as
   * IOException with the original message only.
   */
  private File decoded(String data, String extension) throws IOException {
    // The text cap is checked before decoding: 90 MiB of base64 decodes to roughly 67.5 MiB, and
    // the 64 MiB byte cap below then bounds the actual output.
    if (data.length() > 90 * 1024 * 1024) throw new IOException("El archivo es demasiado grande para el teléfono.");
    File output = File.createTempFile("studio-", extension, getCacheDir());
    int total = 0;
    try (InputStream input = new Base64InputStream(new ByteArrayInputStream(
             data.getBytes(StandardCharsets.US_ASCII)), Base64.DEFAULT);
         OutputStream stream = new FileOutputStream(output)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        // The running byte count stops writing as soon as the decoded output passes 64 MiB.
        if (total > 64 * 1024 * 1024) throw new IOException("Máximo 64 MB por salida.");
        stream.write(buffer, 0, read);
      }
      return output;
    } catch (Exception error) {
      output.delete();
      throw new IOException(error.getMessage());
    }
  }

  /**
   * Returns the base URL that http and the upload use; any exception from LocalConnection reaches
   * the caller unchanged.
   */
  private String validatePc(String value) throws Exception {
    return LocalConnection.privateBase(value, "http", 8766);
  }

  /**
   * Turns connection failures into user messages: TLS errors, unreachable host errors, or else the
   * exception's own message.
   */
  private String connectionError(Exception error) {
    if (error instanceof SSLException)
      return "No se pudo verificar la identidad de la PC. Revisa la fecha del teléfono y vuelve a escanear su QR privado.";
    if (error instanceof ConnectException || error instanceof SocketTimeoutException ||
        error instanceof NoRouteToHostException)
      return "No se pudo llegar a la PC. Comprueba que ambos estén en la misma red y que el acceso privado siga abierto.";
    return error.getMessage() == null ? "No se pudo completar la conexión." : error.getMessage();
  }

  /**
   * The caller's payload receives id, ok and error, overwriting any keys of those names, and its
   * JSON text is embedded directly as the event's detail object.
   */
  private void nativeResult(String id, boolean ok, String error, JSONObject payload) {
    try {
      if (payload == null) payload = new JSONObject();
      payload.put("id", id).put("ok", ok).put("error", error);
      String message = payload.toString();
      runOnUiThread(() -> web.evaluateJavascript("window.dispatchEvent(new CustomEvent('studio-native-result'," +
          "{detail:" + message + "}))", null));
    } catch (JSONException ignored) { }
  }

  /**
   * Like nativeResult without a payload; a null error becomes "".
   */
  private void saveResult(String id, boolean ok, String error) {
    try {
      String message = new JSONObject().put("id", id).put("ok", ok)
          .put("error", error == null ? "" : error).toString();
      runOnUiThread(() -> web.evaluateJavascript("window.dispatchEvent(new CustomEvent('studio-native-result'," +
          "{detail:" + message + "}))", null));
    } catch (JSONException ignored) { }
  }

  /**
   * Sends a GET when body is null, otherwise a JSON POST with fixed length; the two upload headers
   * are added only when given, and redirects are not followed.
   */
  private JSONObject http(String base, String path, byte[] body, String csrf, String token) throws Exception {
    HttpURLConnection connection = LocalConnection.open(this, new URL(base + path));
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    connection.setInstanceFollowRedirects(false);
    if (body != null) {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setFixedLengthStreamingMode(body.length);
      if (csrf != null) connection.setRequestProperty("X-Upload-CSRF", csrf);
      if (token != null) connection.setRequestProperty("X-Upload-Token", token);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
    }
    return readReply(connection);
  }

  /**
   * Reads the whole reply, up to 64 KiB, and parses it as JSON; the error stream is used for
   * status 400 and up.
   */
  private JSONObject readReply(HttpURLConnection connection) throws Exception {
    int status = connection.getResponseCode();
    InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      if (input != null) {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // The check runs before each write, so a reply can never grow the buffer past 64 KiB.
          if (output.size() + count > 64 * 1024) throw new IOException("Respuesta demasiado grande.");
          output.write(buffer, 0, count);
        }
      }
    } finally {
      // The stream is closed and the connection released even when reading fails.
      if (input != null) input.close();
      connection.disconnect();
    }
    JSONObject reply = new JSONObject(output.toString("UTF-8"));
    // Any status outside 2xx becomes an IOException carrying the server's "error" text, so callers
    // see only successful replies.
    if (status < 200 || status >= 300) throw new IOException(reply.optString("error", "No se pudo enviar a la PC."));
    return reply;
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // The scan id is cleared before the work is queued, so another scan may start while this
    // pairing is running.
    if (code == 20 && pendingScanId != null) {
      String scanId = pendingScanId;
      pendingScanId = null;
      if (result != RESULT_OK || data == null) {
        nativeResult(scanId, false, "Escaneo cancelado.", null);
        return;
      }
      String value = data.getStringExtra("qr");
      // The current flag is captured now, so a later scanPc or cancelPair that replaces or sets it
      // reaches this pairing.
      AtomicBoolean cancelled = pairingCancel;
      pairWorker.execute(() -> {
        try {
          if (value != null && value.startsWith("http://")) {
            nativeResult(scanId, true, "", new JSONObject().put("customerUrl", validatePc(value)));
            return;
          }
          // Pairing may report twice under the same id: an interim ok result with phase "approval"
          // and the code, then the final result.
          nativeResult(scanId, true, "", privatePc.pair(value, cancelled, approvalCode -> {
            try { nativeResult(scanId, true, "", new JSONObject().put("phase", "approval").put("code", approvalCode)); }
            catch (JSONException ignored) { }
          }));
        } catch (Exception error) {
          nativeResult(scanId, false, connectionError(error), null);
        }
      });
      return;
    }
    if (code == 10 && chooser != null) {
      ArrayList<Uri> uris = new ArrayList<>();
      if (result == RESULT_OK && data != null) {
        // Multiple picks arrive as ClipData, a single pick as getData; an empty list is sent as
        // null, which ends the request as cancelled.
        if (data.getClipData() != null)
          for (int index = 0; index < data.getClipData().getItemCount(); index++)
            uris.add(data.getClipData().getItemAt(index).getUri());
        else if (data.getData() != null) uris.add(data.getData());
      }
      chooser.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
      chooser = null;
    } else if (code == 11 && pendingFile != null) {
      File source = pendingFile;
      String saveId = pendingSaveId;
      // Pending state is cleared before the copy is queued, so a new save can begin at once.
      pendingFile = null;
      pendingSaveId = null;
      if (result != RESULT_OK || data == null || data.getData() == null) {
        source.delete();
        saveResult(saveId, false, "Guardado cancelado.");
        return;
      }
      Uri uri = data.getData();
      // The copy runs on the worker thread and the temp file is deleted in every outcome.
      worker.execute(() -> {
        try {
          try (InputStream input = new FileInputStream(source);
               OutputStream output = getContentResolver().openOutputStream(uri)) {
            if (output == null) throw new IOException("Destino no disponible");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
          }
          saveResult(saveId, true, "");
        } catch (Exception error) {
          saveResult(saveId, false, "No se pudo guardar: " + error.getMessage());
        } finally {
          source.delete();
        }
      });
    }
  }

  @Override public void onBackPressed() {
    // The page decides first; evaluateJavascript returns the result as JSON text, so a handled
    // back press arrives as "true".
    web.evaluateJavascript("Boolean(window.MobileEditorView&&window.MobileEditorView.handleBack())",
        value -> {
          if ("true".equals(value)) return;
          // Otherwise the history goes back, and at the first page the close dialog appears.
          if (web.canGoBack()) web.goBack();
          else askToClose();
        });
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // After focus returns, the page is redrawn 100 ms later, if it defines draw, and only while
    // the activity is still alive.
    if (hasFocus && web != null) web.postDelayed(() -> {
      if (!isFinishing() && !isDestroyed()) {
        web.evaluateJavascript("if(typeof draw==='function'){if(typeof drawPending!=='undefined')drawPending=false;draw()}", null);
        web.invalidate();
      }
    }, 100);
  }

  @Override protected void onDestroy() {
    // The flag stops any running pairing, shutdownNow interrupts its thread, and queued worker
    // jobs are still allowed to finish.
    pairingCancel.set(true);
    pairWorker.shutdownNow();
    worker.shutdown();
    super.onDestroy();
  }

  /**
   * The activity closes only after the page's ProjectStore.flush settles; closeReady(true)
   * finishes, and a thrown error reports false.
   */
  private void askToClose() {
    new AlertDialog.Builder(this)
        .setMessage("¿Cerrar Print Studio? El trabajo se guardará en este dispositivo. " +
            "Usa Guardar para conservar una copia .tallerprint externa.")
        .setPositiveButton("Cerrar", (dialog, button) -> web.evaluateJavascript(
            "(async()=>{try{AndroidStudioBridge.closeReady(" +
            "window.ProjectStore?await window.ProjectStore.flush():true)}catch(e){AndroidStudioBridge.closeReady(false)}})()",
            null))
        .setNegativeButton("Continuar", null)
        .show();
  }

  @Override protected void onPause() {
    // Autosave is flushed when leaving the screen; its rejections are swallowed in the script.
    if (web != null)
      web.evaluateJavascript("window.ProjectStore&&window.ProjectStore.flush().catch(()=>{})", null);
    super.onPause();
  }

  /**
   * Owns the decoded PDF file and deletes it in onFinish, whether or not printing happened.
   */
  private final class PdfAdapter extends PrintDocumentAdapter {
    private final File file;
    private final int count;
    private PrintAttributes attributes;
    PdfAdapter(File file, int count) { this.file = file; this.count = count; }

    @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
        CancellationSignal cancel, LayoutResultCallback callback, Bundle metadata) {
      // Kept for onWrite, which builds the rasterized document at this page size.
      attributes = newAttributes;
      if (cancel.isCanceled()) { callback.onLayoutCancelled(); return; }
      PrintDocumentInfo info = new PrintDocumentInfo.Builder("Trabajo.pdf")
          .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(count).build();
      // Layout counts as changed whenever the new attributes differ from the old.
      callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
        CancellationSignal cancel, WriteResultCallback callback) {
      worker.execute(() -> {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                 ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
          // When every page is wanted, the PDF bytes are copied unchanged, with a cancel check
          // before each 64 KiB block.
          boolean allPages = ranges.length == 1 && ranges[0].equals(PageRange.ALL_PAGES);
          if (allPages) {
            try (InputStream input = new FileInputStream(file)) {
              byte[] buffer = new byte[65536]; int read;
              while ((read = input.read(buffer)) != -1) {
                if (cancel.isCanceled()) { callback.onWriteCancelled(); return; }
                output.write(buffer, 0, read);
              }
            }
            callback.onWriteFinished(ranges);
            return;
          }
          PrintedPdfDocument document = new PrintedPdfDocument(MainActivity.this, attributes);
          try {
            // Otherwise each page index, 0-based and inside any inclusive range, is rasterized
            // into a new page at the chosen size.
            for (int index = 0; index < count; index++) {
              boolean wanted = false;
              for (PageRange range : ranges)
                if (index >= range.getStart() && index <= range.getEnd()) wanted = true;
              if (!wanted) continue;
              if (cancel.isCanceled()) { callback.onWriteCancelled(); return; }
              try (PdfRenderer.Page page = renderer.openPage(index)) {
                PdfDocument.Page documentPage = document.startPage(index);
                int requestedWidth = page.getWidth() * 3;
                int requestedHeight = page.getHeight() * 3;
                // Render at triple resolution, capped at about 12 megapixels.
                final int maxPixels = 12000000;
                // A 612×792 page asks for 1836×2376 (4.4 MP), so scale stays 1; a 2000×3000 page
                // asks for 6000×9000 (54 MP), scale becomes about 0.4714, and the bitmap is
                // 2828×4242.
                double scale = Math.min(1.0, Math.sqrt(maxPixels /
                    ((double) requestedWidth * requestedHeight)));
                int width = (int) (requestedWidth * scale);
                int height = (int) (requestedHeight * scale);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                try {
                  // The bitmap starts transparent, so it is filled white first to keep transparent
                  // PDF areas white on paper.
                  bitmap.eraseColor(Color.WHITE);
                  page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                  RectF target = new RectF(documentPage.getInfo().getContentRect());
                  // One factor for both axes keeps the aspect ratio, and the image is centred in
                  // the content rectangle; a 1836×2376 bitmap on a 612×792 rectangle gives fit 1/3
                  // and fills it.
                  float fit = Math.min(target.width() / width, target.height() / height);
                  float halfWidth = width * fit / 2;
                  float halfHeight = height * fit / 2;
                  RectF area = new RectF(target.centerX() - halfWidth, target.centerY() - halfHeight,
                      target.centerX() + halfWidth, target.centerY() + halfHeight);
                  documentPage.getCanvas().drawBitmap(bitmap, null, area, null);
                } finally {
                  // Each bitmap is freed right after drawing, so at most one large bitmap lives at
                  // a time.
                  bitmap.recycle();
                }
                document.finishPage(documentPage);
              }
            }
            document.writeTo(output);
          } finally {
            document.close();
          }
          callback.onWriteFinished(ranges);
        } catch (Exception error) {
          callback.onWriteFailed("No se pudo preparar el documento: " + error.getMessage());
        }
      });
    }

    @Override public void onFinish() { file.delete(); }
  }

  /**
   * Methods here run on a WebView background thread, so UI work goes through runOnUiThread and
   * slow work goes to the executors.
   */
  final class Bridge {
    @JavascriptInterface public void closeReady(boolean ok) {
      runOnUiThread(() -> {
        if (ok) finish();
        else new AlertDialog.Builder(MainActivity.this)
            .setMessage("No se confirmó el autoguardado. Guarda una copia antes de salir.")
            .setPositiveButton("Continuar", null).show();
      });
    }

    /**
     * Answers a small local API synchronously, returning {"status","body"}; failures become 400
     * with the message, and unknown routes 404.
     */
    @JavascriptInterface public String request(String route, String method, String body) {
      JSONObject out = new JSONObject();
      JSONObject reply = new JSONObject();
      int status = 200;
      try {
        SharedPreferences prefs = getSharedPreferences("studio", MODE_PRIVATE);
        if (route.equals("/api/settings")) {
          if (method.equals("POST")) {
            // Settings are limited to 450000 characters, a trimmed name of 1 to 60 characters and
            // a slogan of at most 100; the whole posted object is stored as sent.
            if (body.length() > 450000) throw new IOException("La configuración es demasiado grande.");
            JSONObject posted = new JSONObject(body);
            String name = posted.optString("name").trim();
            String slogan = posted.optString("slogan");
            if (name.length() < 1 || name.length() > 60 || slogan.length() > 100)
              throw new IOException("Revisa el nombre y el slogan.");
            prefs.edit().putString("branding", posted.toString()).apply();
          }
          // Defaults apply until settings are first saved.
          reply = new JSONObject(prefs.getString("branding",
              "{\"name\":\"Print Studio Pro\",\"slogan\":\"Edición e impresión precisa\",\"logo\":\"\"}"));
        } else if (route.equals("/api/android/pc")) {
          if (method.equals("POST")) {
            JSONObject posted = new JSONObject(body);
            // The URL is validated before storing, so an invalid one ends in 400 and the saved
            // value stays unchanged.
            validatePc(posted.optString("url"));
            prefs.edit().putString("pc", posted.toString()).apply();
          }
          reply = new JSONObject(prefs.getString("pc", "{\"url\":\"\",\"code\":\"\"}"));
        } else if (route.equals("/api/android/private")) {
          if (method.equals("DELETE")) {
            // Forgetting the PC also cancels any pairing still in progress.
            pairingCancel.set(true);
            privatePc.forget();
          }
          reply = privatePc.status();
        } else if (route.equals("/api/health")) {
          // Reports offline mode with every heavy capability marked unavailable.
          reply.put("ok", true)
              .put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
              .put("offline", true)
              .put("capabilities", new JSONObject().put("pdf", false).put("images", false)
                  .put("ocr", new JSONObject().put("available", false)));
        } else {
          status = 404;
          reply.put("error", "Esta herramienta requiere el motor de la PC.");
        }
      } catch (Exception error) {
        status = 400;
        try { reply.put("error", error.getMessage()); } catch (JSONException ignored) { }
      }
      try { out.put("status", status).put("body", reply); } catch (JSONException ignored) { }
      return out.toString();
    }

    @JavascriptInterface public void saveFile(String id, String data, String name, String type) {
      worker.execute(() -> {
        try {
          // Decoding runs on the worker thread; only the check and the picker launch move to the
          // UI thread.
          File source = decoded(data, ".out");
          runOnUiThread(() -> {
            // A save still waiting for its destination blocks this one, and its freshly decoded
            // file is deleted.
            if (pendingFile != null) {
              source.delete();
              saveResult(id, false, "Termina de guardar el archivo anterior.");
              return;
            }
            pendingFile = source;
            pendingMime = type;
            pendingSaveId = id;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Projects use a generic binary type so the picker accepts the custom extension.
            intent.setType(name.endsWith(".tallerprint") ? "application/octet-stream" : type);
            // Path and reserved characters become underscores, e.g. "a/b:c.pdf" is offered as
            // "a_b_c.pdf".
            intent.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
            try { startActivityForResult(intent, 11); }
            catch (ActivityNotFoundException missing) {
              pendingFile.delete();
              pendingFile = null;
              saveResult(id, false, "No se encontró un destino para guardar.");
            }
          });
        } catch (Exception error) {
          saveResult(id, false, error.getMessage());
        }
      });
    }

    @JavascriptInterface public void scanPc(String id) {
      runOnUiThread(() -> {
        // Only one scan may be open; a second caller gets an immediate failure under its own id.
        if (pendingScanId != null) {
          nativeResult(id, false, "Ya hay un escaneo abierto.", null);
          return;
        }
        pendingScanId = id;
        // Any running pairing is cancelled and a fresh flag is installed before the scanner opens
        // under code 20.
        pairingCancel.set(true);
        pairingCancel = new AtomicBoolean(false);
        startActivityForResult(new Intent(MainActivity.this, ScanActivity.class), 20);
      });
    }

    /**
     * Sets only the current flag; the scan result handler captures that instance when it starts
     * pairing.
     */
    @JavascriptInterface public void cancelPair() { pairingCancel.set(true); }

    @JavascriptInterface public void privateProject(String id, String data) {
      worker.execute(() -> {
        File input = null;
        try {
          input = decoded(data, ".tallerprint");
          // The decoded project is sent, and its temp file is deleted whether sending succeeds or
          // fails.
          JSONObject created = privatePc.send(input);
          nativeResult(id, true, "", created);
        } catch (Exception error) {
          nativeResult(id, false, connectionError(error), null);
        } finally {
          if (input != null) input.delete();
        }
      });
    }

    @JavascriptInterface public void receiveProject(String id) {
      worker.execute(() -> {
        File output = null;
        try {
          output = File.createTempFile("studio-", ".tallerprint", getCacheDir());
          // The project is fetched into the new temp file before anything older is touched.
          privatePc.receive(output);
          // Older received files are deleted and the map is reset, so only the newest token stays
          // valid.
          for (File old : receivedProjects.values()) old.delete();
          receivedProjects.clear();
          String token = UUID.randomUUID().toString();
          receivedProjects.put(token, output);
          // Nulling output hands the file to the map, so the finally block keeps it; on failure
          // the partial file is deleted.
          output = null;
          nativeResult(id, true, "", new JSONObject().put("file", token));
        } catch (Exception error) {
          nativeResult(id, false, connectionError(error), null);
        } finally {
          if (output != null) output.delete();
        }
      });
    }

    @JavascriptInterface public void printPdf(String data, double widthMm, double heightMm) {
      worker.execute(() -> {
        File source = null;
        try {
          source = decoded(data, ".pdf");
          final File file = source;
          int pages;
          // Opening with PdfRenderer counts the pages and rejects data that is not a readable PDF
          // before the print dialog opens.
          try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                   ParcelFileDescriptor.MODE_READ_ONLY);
               PdfRenderer renderer = new PdfRenderer(descriptor)) {
            pages = renderer.getPageCount();
          }
          runOnUiThread(() -> {
            PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
            // Millimetres become thousandths of an inch: 210 mm gives 8268 and 297 mm gives 11693.
            PrintAttributes.MediaSize size = new PrintAttributes.MediaSize("STUDIO",
                "Medida del documento", (int) Math.round(widthMm / 25.4 * 1000),
                (int) Math.round(heightMm / 25.4 * 1000));
            manager.print("Print Studio", new PdfAdapter(file, pages), new PrintAttributes.Builder()
                .setMediaSize(size).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
          });
        } catch (Exception error) {
          // The decoded file is deleted here, since no PdfAdapter took it. Failures show only a
          // toast, since this call has no id to answer.
          if (source != null) source.delete();
          notice("No se pudo abrir la impresión: " + error.getMessage());
        }
      });
    }

    /**
     * Uploads a PDF in four steps: fetch the config for its CSRF value, create a session
     * describing one file, stream the file, then commit; the result always reaches the page, with
     * an order number on success.
     */
    @JavascriptInterface public void sendPdf(String id, String data, String payload) {
      worker.execute(() -> {
        File input = null;
        JSONObject result = new JSONObject();
        try {
          JSONObject request = new JSONObject(payload);
          String base = validatePc(request.getString("url"));
          input = decoded(data, ".pdf");
          // Files over 30 MiB are rejected after decoding and before any request is made.
          if (input.length() > 30 * 1024 * 1024)
            throw new IOException("El PDF supera los 30 MB admitidos por la bandeja. Divide el trabajo.");
          JSONObject config = http(base, "/api/config", null, null, null);
          JSONObject session = new JSONObject();
          String csrf = config.getString("csrf");
          session.put("name", request.optString("name", "Trabajo móvil"))
              .put("copies", 1).put("layout", "ask")
              .put("notes", "PDF preparado en Android. Ya contiene las copias y la distribución elegidas.")
              .put("code", request.optString("code"));
          session.put("files", new JSONArray().put(new JSONObject()
              .put("name", "Trabajo_movil.pdf").put("size", input.length())));
          JSONObject prepared = http(base, "/api/session", session.toString().getBytes(
              StandardCharsets.UTF_8), csrf, null);
          HttpURLConnection upload = LocalConnection.open(MainActivity.this, new URL(
              base + "/api/upload/" + prepared.getString("id") + "/0"));
          upload.setConnectTimeout(10000);
          // The upload allows 180 s for a reply, far longer than the 20 s of other requests, since
          // the PC receives the whole file first.
          upload.setReadTimeout(180000);
          upload.setInstanceFollowRedirects(false);
          upload.setRequestMethod("POST");
          upload.setDoOutput(true);
          // The declared length must match the file size announced in the session, since both come
          // from input.length().
          upload.setFixedLengthStreamingMode(input.length());
          upload.setRequestProperty("Content-Type", "application/octet-stream");
          upload.setRequestProperty("X-Upload-CSRF", csrf);
          upload.setRequestProperty("X-Upload-Token", prepared.getString("token"));
          try (InputStream documentInput = new FileInputStream(input);
               OutputStream network = upload.getOutputStream()) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = documentInput.read(buffer)) != -1) network.write(buffer, 0, count);
          }
          // Its reply body is not used; this call only turns a non-2xx status into an exception.
          readReply(upload);
          JSONObject committed = http(base, "/api/commit/" + prepared.getString("id"),
              "{}".getBytes(StandardCharsets.UTF_8), csrf, prepared.getString("token"));
          result.put("ok", true).put("number", committed.getString("number"));
        } catch (Exception error) {
          try { result.put("ok", false).put("error", error.getMessage()); } catch (JSONException ignored) { }
        } finally {
          if (input != null) input.delete();
        }
        // The id is added after the try, so both success and failure results carry it.
        try { result.put("id", id); } catch (JSONException ignored) { }
        String message = result.toString();
        runOnUiThread(() -> web.evaluateJavascript("window.dispatchEvent(new CustomEvent('studio-native-result'," +
            "{detail:" + message + "}))", null));
      });
    }
  }
}
