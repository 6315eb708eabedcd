/*
 * Tests the two ways ScanActivity reads a QR code, from camera preview frames and from a picked
 * image, and its fallback when the camera is denied or absent. Each test registers a back camera
 * and builds the activity with or without camera permission. It reaches the private camera field
 * by reflection and finds the message and buttons by child position. A decoded QR finishes the
 * activity with RESULT_OK and the text in the "qr" extra.
 */
package pe.dorratia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
  private ActivityController<ScanActivity> controller;
  private ScanActivity scan;

  /**
   * A back-facing camera at index 0 gives the activity something to open; the last test clears it
   * to reach the failure path.
   */
  @Before public void backCamera() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(0, info);
  }

  private void open(boolean granted) {
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    controller = Robolectric.buildActivity(ScanActivity.class).setup();
    scan = controller.get();
  }

  /**
   * A null field means the activity holds no camera at that moment.
   */
  private Camera camera() { return ReflectionHelpers.getField(scan, "camera"); }

  /**
   * Layout by position: child 1 of the root is the message text, and child 2 is a button row whose
   * first button picks an image and whose second closes the activity.
   */
  private ViewGroup screen() { return (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0); }

  private String message() { return ((TextView) screen().getChildAt(1)).getText().toString(); }

  private static BitMatrix qr(String text) throws Exception { return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400); }

  /**
   * Builds a 400×400 white image, with black QR modules when text is given; null text leaves it
   * blank. The image is written as a PNG into the files directory and passed as a file Uri.
   */
  private static Uri png(String text) throws Exception {
    int[] pixels = new int[400 * 400];
    Arrays.fill(pixels, 0xffffffff);
    if (text != null) {
      BitMatrix matrix = qr(text);
      for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (matrix.get(x, y)) pixels[y * 400 + x] = 0xff000000;
    }
    File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getFilesDir());
    try (FileOutputStream output = new FileOutputStream(file)) {
      Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    return Uri.fromFile(file);
  }

  @Test public void cameraFramesAreDecoded() throws Exception {
    open(true);
    ShadowCamera camera = Shadow.extract(camera());
    assertTrue(camera.isPreviewing());
    Camera.Size size = camera().getParameters().getPreviewSize();
    assertEquals("800x600", size.width + "x" + size.height);

    // A 4:2:0 frame of 800×600 takes 800 × 600 × 3 / 2 = 720,000 bytes: 480,000 luma bytes come
    // first, and 0xff makes that plane white.
    byte[] blank = new byte[800 * 600 * 3 / 2];
    Arrays.fill(blank, (byte) 0xff);
    camera.invokePreviewCallback(blank);
    // The test waits until the shadow records three added callback buffers, taking that as the
    // blank frame having been handled without a result.
    Page.await(() -> camera.getAddedCallbackBuffers().size() == 3);
    assertFalse(scan.isFinishing());

    byte[] frame = blank.clone();
    BitMatrix matrix = qr("http://" + Page.ADDRESS + ":8766/");
    // The 400×400 code is drawn centred in the luma plane, (800 − 400) / 2 = 200 columns and (600
    // − 400) / 2 = 100 rows in, with 0 as black.
    for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (matrix.get(x, y)) frame[(y + 100) * 800 + x + 200] = 0;
    Thread.sleep(250);
    camera.invokePreviewCallback(frame);
    Page.await(scan::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    assertEquals("http://" + Page.ADDRESS + ":8766/", shadowOf(scan).getResultIntent().getStringExtra("qr"));
  }

  /**
   * Clicks the choose-image button, then pauses the activity as a launched picker would, and
   * returns the started request for the test to answer.
   */
  private IntentForResult pick() {
    ((ViewGroup) screen().getChildAt(2)).getChildAt(0).performClick();
    controller.pause();
    return shadowOf(scan).getNextStartedActivityForResult();
  }

  @Test public void pickedImagesAreDecoded() throws Exception {
    open(true);
    IntentForResult cancelled = pick();
    assertEquals(21, cancelled.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, cancelled.intent.getAction());
    assertEquals("image/*", cancelled.intent.getType());
    controller.resume();
    assertNull(camera());
    shadowOf(scan).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
    assertNotNull(camera());

    // An image without a QR shows a message and keeps the camera open. An image with a QR finishes
    // the activity and returns its text unchanged, without validating it.
    shadowOf(scan).receiveResult(pick().intent, Activity.RESULT_OK, new Intent().setData(png(null)));
    Page.await(() -> message().equals("No se encontró un QR legible en esa imagen."));
    assertFalse(scan.isFinishing());
    assertNotNull(camera());

    shadowOf(scan).receiveResult(pick().intent, Activity.RESULT_OK, new Intent().setData(png("{\"type\":\"dorratia-owner\"}")));
    Page.await(scan::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    assertEquals("{\"type\":\"dorratia-owner\"}", shadowOf(scan).getResultIntent().getStringExtra("qr"));
  }

  @Test public void withoutCameraTheImageRemains() {
    open(false);
    // Without permission the activity asks for the camera with request code 22. A denial leaves no
    // camera and shows a message pointing to the image option, and the second button closes the
    // activity.
    assertEquals(22, shadowOf(scan).getLastRequestedPermission().requestCode);
    scan.onRequestPermissionsResult(22, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Cámara sin permiso. Puedes elegir una imagen del QR.", message());
    assertNull(camera());
    ((ViewGroup) screen().getChildAt(2)).getChildAt(1).performClick();
    assertTrue(scan.isFinishing());

    // With permission granted but no camera registered, opening fails and a different message
    // appears.
    ShadowCamera.clearCameraInfo();
    open(true);
    assertNull(camera());
    assertEquals("No se pudo abrir la cámara. Puedes elegir una imagen del QR.", message());
  }
}
