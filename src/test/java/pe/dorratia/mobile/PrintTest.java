/*
 * Checks printPdf from a base64 PDF to the print spooler, with ShadowPrintSpooler recording each
 * job's name, attributes, layout, written file and failure. The spooler's state is static, so it
 * is reset before each test. The print helper waits for the first job to finish, then requires no
 * failure and no leftover studio- temp files.
 */
package pe.dorratia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.print.PageRange;
import android.print.PrintAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pe.dorratia.mobile.stubs.ShadowPrintSpooler;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
  @Before public void emptySpooler() { ShadowPrintSpooler.reset(); }

  private static byte[] threePages() throws Exception {
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      for (int index = 0; index < 3; index++) document.addPage(new PDPage(PDRectangle.A4));
      document.save(output);
      return output.toByteArray();
    }
  }

  private static ShadowPrintSpooler.Job print(byte[] pdf) {
    new Page().bridge.printPdf(Page.base64(pdf), 210, 297);
    Page.await(() -> !ShadowPrintSpooler.jobs.isEmpty() && ShadowPrintSpooler.jobs.get(0).done);
    ShadowPrintSpooler.Job job = ShadowPrintSpooler.jobs.get(0);
    assertNull(job.failure);
    assertFalse(Page.tempFilesLeft());
    return job;
  }

  @Test public void allPagesGoToTheSpoolerAsTheyAre() throws Exception {
    byte[] pdf = threePages();
    ShadowPrintSpooler.Job job = print(pdf);
    assertEquals("Print Studio", job.name);
    // 210 mm is 8.268 in and 297 mm is 11.693 in, hence 8268 and 11693 thousandths of an inch.
    assertEquals(8268, job.attributes.getMediaSize().getWidthMils());
    assertEquals(11693, job.attributes.getMediaSize().getHeightMils());
    assertEquals(PrintAttributes.Margins.NO_MARGINS, job.attributes.getMinMargins());
    assertEquals(3, job.layout.getPageCount());
    // When every page is printed, the written file is the original PDF byte for byte.
    assertArrayEquals(pdf, Files.readAllBytes(job.written.toPath()));
  }

  @Test public void aPageSubsetIsRedrawnIntoANewDocument() throws Exception {
    // Page ranges are zero-based and inclusive, so ranges 0 and 2 pick the first and third of
    // three pages. The job writes a new two-page document whose pages keep the A4 width: 210 × 72
    // / 25.4 ≈ 595 points.
    ShadowPrintSpooler.ranges = new PageRange[] {new PageRange(0, 0), new PageRange(2, 2)};
    ShadowPrintSpooler.Job job = print(threePages());
    try (PDDocument written = Loader.loadPDF(job.written)) {
      assertEquals(2, written.getNumberOfPages());
      assertEquals(595, Math.round(written.getPage(1).getMediaBox().getWidth()));
    }
  }

  @Test public void unreadableDataIsToldAndNotPrinted() {
    // Bytes that are not a PDF produce a toast, no job, and no leftover temp file.
    new Page().bridge.printPdf(Page.base64(Page.bytes("no es un PDF")), 210, 297);
    Page.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo abrir la impresión:"));
    assertTrue(ShadowPrintSpooler.jobs.isEmpty());
    assertFalse(Page.tempFilesLeft());
  }
}
