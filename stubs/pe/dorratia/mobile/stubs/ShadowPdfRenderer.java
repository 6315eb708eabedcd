/*
 * Stand-in for the platform's PDF renderer (PdfRenderer and its Page), which Robolectric cannot
 * run: PDFBox reads the descriptor's PDF for its page count and page sizes in points; data that is
 * not a PDF throws IOException as the platform does. Rendering leaves the bitmap as it is.
 */
package pe.dorratia.mobile.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private int[][] sizes;

  @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor stays open: its owner closes it.
    byte[] data = new FileInputStream(input.getFileDescriptor()).readAllBytes();
    try (PDDocument document = Loader.loadPDF(data)) {
      sizes = new int[document.getNumberOfPages()][];
      int index = 0;
      for (PDPage page : document.getPages())
        sizes[index++] = new int[] {Math.round(page.getMediaBox().getWidth()), Math.round(page.getMediaBox().getHeight())};
    }
  }

  @Implementation protected int getPageCount() { return sizes.length; }

  @Implementation protected PdfRenderer.Page openPage(int index) {
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation protected void close() { }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private int[] size;

    @Implementation protected void __constructor__(PdfRenderer renderer, int index) {
      size = ((ShadowPdfRenderer) Shadow.extract(renderer)).sizes[index];
    }

    @Implementation protected int getWidth() { return size[0]; }
    @Implementation protected int getHeight() { return size[1]; }
    @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) { }
    @Implementation protected void close() { }
  }
}
