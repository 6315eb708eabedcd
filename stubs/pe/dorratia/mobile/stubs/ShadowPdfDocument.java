/*
 * Stand-in for the platform's PDF writer (PdfDocument, under PrintedPdfDocument), which Robolectric
 * cannot run: each page gets a bitmap canvas to draw on, and writeTo writes with PDFBox one page per
 * finished page at its PageInfo size.
 */
package pe.dorratia.mobile.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();

  @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation protected void finishPage(PdfDocument.Page page) { pages.add(page.getInfo()); }

  @Implementation protected void writeTo(OutputStream output) throws IOException {
    try (PDDocument document = new PDDocument()) {
      for (PdfDocument.PageInfo info : pages)
        document.addPage(new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight())));
      document.save(output);
    }
  }
}
