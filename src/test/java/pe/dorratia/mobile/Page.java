package pe.dorratia.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as Robolectric starts it, seen from the page: its bridge, requests and events. */
final class Page {
  static final String ORIGIN = "https://appassets.androidplatform.net";
  /** The private address of the test JVM's own network namespace (pom.xml's pc.address). */
  static final String ADDRESS = System.getProperty("pc.address");
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  final MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidStudioBridge");
  private String seen;

  /** Runs the main looper until the condition holds, failing after 20 seconds. */
  static void await(BooleanSupplier condition) {
    long end = System.nanoTime() + 20_000_000_000L;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.nanoTime() > end) fail("timed out");
      try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
    }
  }

  /** Whether any of MainActivity's studio- temp files is still in the cache directory. */
  static boolean tempFilesLeft() {
    return Arrays.stream(RuntimeEnvironment.getApplication().getCacheDir().list()).anyMatch(file -> file.startsWith("studio-"));
  }

  String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

  /** The detail of the next studio-native-result event the native side dispatches for this id. */
  JSONObject event(String id) throws Exception {
    // Each dispatch builds a new script string, so an unchanged reference means no new event yet.
    await(() -> script() != seen && script() != null && script().contains("\"id\":\"" + id + "\""));
    seen = script();
    return new JSONObject(seen.substring(seen.indexOf("{detail:") + 8, seen.length() - 3));
  }

  JSONObject request(String route, String method, String body) throws Exception {
    return new JSONObject(bridge.request(route, method, body));
  }

  WebResourceResponse serve(String url, String method) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, method, false));
  }

  static String base64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

  static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

  static WebResourceRequest request(String url, String method, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
