/*
 * Scans a QR code and returns its text to the caller as the "qr" extra with RESULT_OK, either from
 * live camera frames or from an image the user picks. startCamera opens the camera only when the
 * surface is valid, permission is granted, no image pick is in progress and no result has been
 * sent. The surface, pause and destroy callbacks release it. Frames and picked images are decoded
 * on one background thread, and every outcome returns to the UI thread, where result() accepts
 * only the first value.
 */
package pe.dorratia.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScanActivity extends Activity implements SurfaceHolder.Callback {
  private SurfaceView preview;
  private FrameLayout frame;
  private TextView message;
  private Camera camera;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * busy stops a second frame from being queued while one is still decoding, and last holds the
   * time of the last accepted frame for the 200 ms throttle.
   */
  private volatile boolean busy = false;
  /**
   * While true, startCamera refuses to open the camera, so returning from the picker's
   * pause/resume cycle does not restart the preview mid-pick.
   */
  private boolean readingPhoto = false;
  /**
   * Prevents a second setResult/finish when a queued frame decode and an image decode both
   * succeed.
   */
  private boolean finished = false;
  private long last = 0;

  /**
   * Converts dp to pixels, e.g. 52 dp at density 2.75 gives 143 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    frame = new FrameLayout(this); frame.setBackgroundColor(Color.BLACK); setContentView(frame);
    preview = new SurfaceView(this); frame.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    preview.getHolder().addCallback(this);

    message = new TextView(this); message.setText("Enfoca el QR de Print Studio");
    message.setTextColor(Color.WHITE); message.setTextSize(17); message.setGravity(Gravity.CENTER);
    message.setPadding(12, 18, 12, 18); message.setBackgroundColor(0xcc102038);
    frame.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

    LinearLayout actions = new LinearLayout(this);
    actions.setPadding(10, 8, 10, 8); actions.setBackgroundColor(0xff102038);
    Button fromImage = new Button(this); fromImage.setText("QR desde imagen");
    // The flag is set before launching the picker, because onPause will release the camera and
    // onResume must not reopen it.
    fromImage.setOnClickListener(view -> {
      readingPhoto = true;
      Intent photo = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      photo.addCategory(Intent.CATEGORY_OPENABLE); photo.setType("image/*");
      startActivityForResult(photo, 21);
    });
    Button close = new Button(this); close.setText("Cerrar"); close.setOnClickListener(view -> finish());
    actions.addView(fromImage, new LinearLayout.LayoutParams(0, dp(52), 1));
    actions.addView(close, new LinearLayout.LayoutParams(0, dp(52), 1));
    frame.addView(actions, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

    // Without permission startCamera returns early, so the camera starts only from
    // onRequestPermissionsResult or a later surface or resume event.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 22);
    }
  }

  /**
   * QRCodeReader throws when no code is found, and callers treat any exception as "no result".
   */
  private String decode(LuminanceSource source) throws Exception {
    EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
    return new QRCodeReader().decode(bitmap, hints).getText();
  }

  private void result(String value) {
    if (finished) return;
    finished = true;
    setResult(RESULT_OK, new Intent().putExtra("qr", value)); finish();
  }

  @SuppressWarnings("deprecation") private void startCamera() {
    // Any failed precondition makes this a no-op, so it can be called freely from surface, resume,
    // permission and picker callbacks.
    if (camera != null || readingPhoto || finished || !preview.getHolder().getSurface().isValid()) return;
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
    try {
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();
      List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
      Camera.Size selected = null;
      for (Camera.Size size : sizes) {
        // Keeps sizes within 1280x960 and picks the width closest to 640. For example, from
        // 1920x1080, 1280x720 and 800x600 it chooses 800x600 (distance 160 versus 640), and
        // 1920x1080 is excluded.
        if (size.width <= 1280 && size.height <= 960 && (selected == null || Math.abs(size.width - 640) < Math.abs(selected.width - 640))) selected = size;
      }
      // Falls back to the current preview size when every supported size is too large.
      if (selected == null) selected = parameters.getPreviewSize();
      parameters.setPreviewSize(selected.width, selected.height); parameters.setPreviewFormat(ImageFormat.NV21);
      List<String> focusModes = parameters.getSupportedFocusModes();
      if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      camera.setParameters(parameters);

      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(0, cameraInfo);
      int degrees = 0;
      switch (getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
      }
      // Example: a back camera with orientation 90 on a display rotated 0 gives 90, or 0 when
      // rotated 90. A front camera with orientation 270 at rotation 0 gives (360-270)%360 = 90.
      final int displayOrientation = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
          ? (360 - ((cameraInfo.orientation + degrees) % 360)) % 360
          : (cameraInfo.orientation - degrees + 360) % 360;
      camera.setDisplayOrientation(displayOrientation);
      // Width and height are swapped for 90/270 so the aspect ratio matches the rotated image on
      // screen.
      final int previewWidth = displayOrientation == 90 || displayOrientation == 270 ? selected.height : selected.width;
      final int previewHeight = displayOrientation == 90 || displayOrientation == 270 ? selected.width : selected.height;
      // Posted so the frame has its laid-out size. 120 dp is kept free for the bars, with a
      // minimum of 80 dp. Example: a frame of 1080x2000 at density 3 gives 1640 available height,
      // and a 480x640 preview scales by min(2.25, 2.5625), becoming 1080x1440.
      frame.post(() -> {
        int availableWidth = frame.getWidth();
        int availableHeight = Math.max(dp(80), frame.getHeight() - dp(120));
        float scale = Math.min(availableWidth / (float) previewWidth, availableHeight / (float) previewHeight);
        preview.setLayoutParams(new FrameLayout.LayoutParams(Math.round(previewWidth * scale), Math.round(previewHeight * scale), Gravity.CENTER));
      });
      camera.setPreviewDisplay(preview.getHolder());

      final int frameWidth = selected.width, frameHeight = selected.height;
      // NV21 frames take 12 bits per pixel
      int buffer = frameWidth * frameHeight * 3 / 2;
      // With two buffers the camera can fill one while the other is being decoded. Frames that
      // arrive with no buffer queued are dropped.
      camera.addCallbackBuffer(new byte[buffer]); camera.addCallbackBuffer(new byte[buffer]);
      camera.setPreviewCallbackWithBuffer((data, source) -> {
        // A skipped frame's buffer is handed straight back so the camera does not run out of
        // buffers.
        if (busy || System.currentTimeMillis() - last < 200) {
          source.addCallbackBuffer(data);
          return;
        }
        busy = true; last = System.currentTimeMillis();
        worker.execute(() -> {
          String value = null;
          try {
            // data is not re-added to the camera until decoding ends, so the camera cannot
            // overwrite it mid-decode.
            value = decode(new PlanarYUVLuminanceSource(data, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false));
          } catch (Exception ignored) {}
          final String found = value;
          runOnUiThread(() -> {
            busy = false;
            if (found != null) result(found);
            else if (camera == source) {
              try { source.addCallbackBuffer(data); } catch (RuntimeException ignored) {}
            }
          });
        });
      });
      camera.startPreview();
    } catch (Exception error) {
      // Releasing here avoids leaving a half-configured camera open. The image picker stays
      // available as the fallback.
      release();
      message.setText("No se pudo abrir la cámara. Puedes elegir una imagen del QR.");
    }
  }

  private void release() {
    if (camera != null) {
      // The callback is cleared before stopping, so no frames arrive during teardown. release()
      // runs even if the stop fails.
      try { camera.setPreviewCallbackWithBuffer(null); camera.stopPreview(); } catch (Exception ignored) {}
      camera.release(); camera = null;
    }
  }

  @Override public void surfaceCreated(SurfaceHolder holder) { startCamera(); }
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
  @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }
  /**
   * On the first resume the surface is usually not yet valid, so startCamera returns and
   * surfaceCreated starts the camera instead.
   */
  @Override protected void onResume() { super.onResume(); if (preview != null) startCamera(); }
  @Override protected void onPause() { release(); super.onPause(); }
  /**
   * shutdownNow interrupts pending decodes, though a running decode may still post a result that
   * result() drops once finished is set.
   */
  @Override protected void onDestroy() { release(); worker.shutdownNow(); super.onDestroy(); }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(code, permissions, grants);
    if (code == 22) {
      if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startCamera();
      else message.setText("Cámara sin permiso. Puedes elegir una imagen del QR.");
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code != 21) return;
    // A cancelled or empty pick clears the flag and resumes camera scanning.
    if (result != RESULT_OK || data == null) { readingPhoto = false; startCamera(); return; }
    Uri uri = data.getData();
    worker.execute(() -> {
      try {
        BitmapFactory.Options metadata = new BitmapFactory.Options();
        metadata.inJustDecodeBounds = true;
        // The first pass reads only the bounds, so the sample size can be chosen before any pixels
        // are allocated.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          BitmapFactory.decodeStream(input, null, metadata);
        }
        int sample = 1;
        while (metadata.outWidth / sample > 1600 || metadata.outHeight / sample > 1600) sample *= 2;
        metadata.inSampleSize = sample; metadata.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          bitmap = BitmapFactory.decodeStream(input, null, metadata);
        }
        // A stream that cannot be decoded is sent down the same failure path as a missing QR code.
        if (bitmap == null) throw new IOException();
        String value;
        try {
          int width = bitmap.getWidth(), height = bitmap.getHeight();
          int[] pixels = new int[width * height];
          bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
          value = decode(new RGBLuminanceSource(width, height, pixels));
        } finally { bitmap.recycle(); }
        runOnUiThread(() -> result(value));
      } catch (Exception | OutOfMemoryError error) {
        runOnUiThread(() -> { readingPhoto = false; message.setText("No se encontró un QR legible en esa imagen."); startCamera(); });
      }
    });
  }
}
