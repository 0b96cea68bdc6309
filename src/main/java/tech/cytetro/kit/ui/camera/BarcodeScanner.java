/*
 * Decodes camera preview frames for barcodes on a background thread and hands the results to a
 * listener on the main thread. Raw luminance bytes enter through offerFrame and wait in a small
 * queue. setScanning(true) configures the zbar ImageScanner for every known format and starts a
 * thread that takes frames, decodes them and posts result lists through a main-looper Handler.
 * setScanning(false) interrupts and joins that thread before clearing it, so the shared scanner is
 * only ever driven by one thread at a time.
 */
package tech.cytetro.kit.ui.camera;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import me.dm7.barcodescanner.zbar.BarcodeFormat;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

final class BarcodeScanner {

  static {
    // Loads the native iconv library once, when the class is first initialized.
    System.loadLibrary("iconv");
  }

  /**
   * Every format in this list is enabled on the scanner each time scanning starts.
   */
  private final static List<BarcodeFormat> formats = BarcodeFormat.ALL_FORMATS;
  @NonNull
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  @NonNull
  private final BlockingQueue<Image> frameQueue;
  @NonNull
  private ResultListener listener;
  @Nullable
  private Thread scanThread;
  private ImageScanner scanner;

  BarcodeScanner() {
    scanner = new ImageScanner();
    frameQueue = new ArrayBlockingQueue<>(5);
  }

  @NonNull
  private static Image toImage(@NonNull byte[] data, int width, int height) {
    final Image image = new Image();
    image.setData(data);
    image.setSize(width, height);
    image.setFormat("Y800");
    return image;
  }

  public void setListener(ResultListener listener) {
    this.listener = listener;
  }

  void setScanning(boolean enabled) {
    // Acts only on a change of state, so two calls to setScanning(true) start a single thread.
    if ((scanThread != null) != enabled) {
      if (enabled) {
        startScanning();
      } else {
        stopScanning();
      }
    }
  }

  void offerFrame(@NonNull byte[] data, int width, int height) {
    // Never blocks the caller. A frame that arrives while another is still waiting is logged and
    // dropped, so the decoder works on recent frames instead of building a backlog.
    if (frameQueue.isEmpty()) {
      frameQueue.offer(toImage(data, width, height));
    } else {
      Log.e("BarcodeScanner", "BarcodeScanner : droppped image");
    }
  }

  private void startScanning() {
    scanner.setConfig(0, Config.X_DENSITY, 2);
    scanner.setConfig(0, Config.Y_DENSITY, 2);
    // Disables every symbology first, so the loop below leaves only the listed formats active.
    scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);

    for (BarcodeFormat format : formats) {
      scanner.setConfig(format.getId(), Config.ENABLE, 1);
    }

    // The scanner is configured before start(), so the new thread sees the finished configuration.
    scanThread = new Thread() {
      @Override
      public void run() {
        scanLoop();
      }
    };

    scanThread.start();
  }

  private void stopScanning() {
    if (scanThread != null) {
      // The interrupt wakes the thread if it is blocked in take(), which ends scanLoop.
      scanThread.interrupt();
      // The scanner is not thread-safe: a decode under way ends before scanning can start again.
      try {
        scanThread.join();
      } catch (InterruptedException e) {
        // Restores the caller's interrupt flag, since the wait for the join was cut short.
        Thread.currentThread().interrupt();
      }
      scanThread = null;
    }
  }

  private void scanLoop() {
    try {
      Image image;
      // Each frame is decoded and delivered in turn. A ScanException skips only that frame, an
      // interrupt returns quietly, and any other throwable is logged and ends the thread.
      while ((image = frameQueue.take()) != null) {
        List<BarcodeScanResult> results;
        long start = System.currentTimeMillis();

        try {
          results = decode(image);
          // Empty lists are delivered as well, so the listener hears about every decoded frame,
          // including those with no barcode.
          deliverResults(results);
        } catch (ScanException e) {
          Log.e("BarcodeScanner", "Scan error" + e);
        }
      }
    } catch (InterruptedException e) {
      return;
    } catch (Throwable t) {
      Log.e("BarcodeScanner", "Error in scan loop" + t);
    }
  }

  private void deliverResults(@NonNull final List<BarcodeScanResult> results) {
    // The listener is read when the runnable runs on the main thread, not when it is posted.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onBarcodesFound(results);
        }
      }
    });
  }

  @NonNull
  private List<BarcodeScanResult> decode(@NonNull Image image) throws ScanException {
    // Returns -1 on error, 0 when nothing is found, and otherwise the number of symbols found,
    // which getResults then exposes.
    int scan_result = scanner.scanImage(image);

    switch (scan_result) {
      case -1: {
        Log.w("BarcodeScanner", "Barcode scan error");
        throw new ScanException("Error scanning preview frame");
      }
      case 0: {
        return Collections.emptyList();
      }
      default: {
        List<BarcodeScanResult> results = new ArrayList<>();

        for (Symbol symbol : scanner.getResults()) {
          Log.d("BarcodeScanner", "BarcodeScanResult:" + BarcodeFormat.getFormatById(symbol.getType())
              .getName() + "-" + symbol.getData());
          // Each symbol's zbar type id is mapped back to a BarcodeFormat.
          results.add(new BarcodeScanResult(symbol.getData(),
              BarcodeFormat.getFormatById(symbol.getType())));
        }
        return results;
      }
    }
  }

  interface ResultListener {

    void onBarcodesFound(@NonNull List<BarcodeScanResult> results);
  }

  static final class ScanException extends Exception {

    public ScanException(String message) {
      super(message);
    }
  }
}
