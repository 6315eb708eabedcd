/*
 * Stand-in for the device's camera preview surface: a Robolectric shadow of SurfaceView whose
 * holder hands out a valid Surface, as a phone's does once the view is on screen. Robolectric's own
 * holder returns no Surface at all.
 */
package pe.dorratia.mobile.stubs;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {
  private final Surface surface = new Surface(new SurfaceTexture(0));
  private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
    @Override public Surface getSurface() { return surface; }
  };

  @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
}
