/*
 * Stand-in for the phone's camera hardware: Robolectric's ShadowCamera, reporting the preview sizes
 * a device's camera offers (PREVIEW_SIZES) instead of Robolectric's fixed list.
 */
package pe.dorratia.mobile.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
  public static final String PREVIEW_SIZES = "1920x1080,1280x720,800x600";

  @Implementation @Override protected Camera.Parameters getParameters() {
    Camera.Parameters parameters = super.getParameters();
    parameters.set("preview-size-values", PREVIEW_SIZES);
    return parameters;
  }
}
