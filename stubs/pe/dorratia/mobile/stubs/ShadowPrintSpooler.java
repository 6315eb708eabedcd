/*
 * Stand-in for the print spooler behind PrintManager.print, which Robolectric does not run: with
 * the job's attributes it calls the adapter's onLayout, then onWrite for the page ranges its caller
 * chose (all pages unless set) into a file, then onFinish, and keeps the job for its caller to read.
 */
package pe.dorratia.mobile.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {
  /** A job as the spooler took it; written is the file onWrite filled, done is set after onFinish. */
  public static final class Job {
    public final String name;
    public final PrintAttributes attributes;
    public volatile PrintDocumentInfo layout;
    public volatile File written;
    public volatile String failure;
    public volatile boolean done;
    Job(String name, PrintAttributes attributes) { this.name = name; this.attributes = attributes; }
  }

  public static final List<Job> jobs = new CopyOnWriteArrayList<>();
  /** The pages the person chose in the print dialog. */
  public static PageRange[] ranges = {PageRange.ALL_PAGES};

  /** Forgets the jobs and the chosen pages, between tests. */
  public static void reset() {
    jobs.clear();
    ranges = new PageRange[] {PageRange.ALL_PAGES};
  }

  @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    Job job = new Job(name, attributes);
    jobs.add(job);
    adapter.onStart();
    adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        job.layout = info;
        write(job, adapter);
      }
      @Override public void onLayoutFailed(CharSequence error) { finish(job, adapter, "layout: " + error); }
      @Override public void onLayoutCancelled() { finish(job, adapter, "layout cancelled"); }
    }, new Bundle());
    return null;
  }

  private static void write(Job job, PrintDocumentAdapter adapter) {
    try {
      File output = File.createTempFile("spooled-", ".pdf", RuntimeEnvironment.getApplication().getCacheDir());
      ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(output,
          ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
      adapter.onWrite(ranges, descriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
        @Override public void onWriteFinished(PageRange[] pages) { job.written = output; close(descriptor); finish(job, adapter, null); }
        @Override public void onWriteFailed(CharSequence error) { close(descriptor); finish(job, adapter, "write: " + error); }
        @Override public void onWriteCancelled() { close(descriptor); finish(job, adapter, "write cancelled"); }
      });
    } catch (IOException error) {
      finish(job, adapter, error.getMessage());
    }
  }

  private static void close(ParcelFileDescriptor descriptor) {
    try { descriptor.close(); } catch (IOException ignored) { }
  }

  private static void finish(Job job, PrintDocumentAdapter adapter, String failure) {
    job.failure = failure;
    adapter.onFinish();
    job.done = true;
  }
}
