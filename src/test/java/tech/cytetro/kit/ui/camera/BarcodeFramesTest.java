/*
 * Tests BarcodeScanner on generated frames. frame() draws a ZXing barcode in the middle of a white
 * 480x360 Y800 buffer, and offerFrame hands it over. next() idles the main looper up to 200 times,
 * 20 ms apart, until the listener has delivered a result, and expects exactly one. Each test sets
 * the listener before scanning and turns scanning off at the end.
 */
package tech.cytetro.kit.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BarcodeScanner over the ZBar stand-in: one waiting frame at a time, ZBar's type ids. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeFramesTest {

    private static final int W = 480;
    private static final int H = 360;

    /**
     * The listener adds delivered results here, and next() takes them out one at a time.
     */
    private final List<BarcodeScanResult> found = new ArrayList<>();
    private final BarcodeScanner scanner = new BarcodeScanner();

    /** A white Y800 frame with the code drawn in its middle. */
    private static byte[] frame(String text, BarcodeFormat format) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, 300, 160);
        byte[] frame = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Centres the code: a 300-wide matrix gives an offset of (480 - 300) / 2 = 90, so
                // frame column 90 is code column 0. Pixels outside the code stay white.
                int cx = x - (W - code.getWidth()) / 2, cy = y - (H - code.getHeight()) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Y800 is one luminance byte per pixel, stored row by row at y * W + x. 255 cast
                // to a byte is -1 but still means white.
                frame[y * W + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    /** Waits for the scan thread's next results on the main looper. */
    private BarcodeScanResult next() throws Exception {
        for (int i = 0; i < 200 && found.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one result per wait, so a frame that gave two results, or a second frame that
        // got through, fails here.
        assertEquals(1, found.size());
        return found.remove(0);
    }

    private String scan(String text, BarcodeFormat format) throws Exception {
        scanner.offerFrame(frame(text, format), W, H);
        BarcodeScanResult result = next();
        // Formats the result as "type id, space, data", for example "13 4006381333931".
        return result.getFormat().getId() + " " + result.getData();
    }

    @Test
    public void aFrameOfferedWhileOneWaitsIsDropped() throws Exception {
        scanner.setListener(found::addAll);
        // Both frames are offered before scanning starts. Only the first is kept waiting, and the
        // second is dropped.
        scanner.offerFrame(frame("first", BarcodeFormat.QR_CODE), W, H);
        scanner.offerFrame(frame("second", BarcodeFormat.QR_CODE), W, H);
        scanner.setScanning(true);

        assertEquals("first", next().getData());
        // Waits 300 ms more and idles, to show that the second frame yields nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, found.size());
        scanner.setScanning(false);
    }

    @Test
    public void symbolsCarryZBarTypeIds() throws Exception {
        scanner.setListener(found::addAll);
        scanner.setScanning(true);

        // The EAN-13 code is reported with type id 13, and the UPC-A code with 12.
        assertEquals("13 4006381333931", scan("4006381333931", BarcodeFormat.EAN_13));
        assertEquals("12 036000291452", scan("036000291452", BarcodeFormat.UPC_A));
        // All formats are enabled, ISBN-10 among them: a 978 book number is read as its ISBN-10.
        assertEquals("10 0143007238", scan("9780143007234", BarcodeFormat.EAN_13));
        // Code 128 gives 128, and QR Code gives 64.
        assertEquals("128 IQKIT-42", scan("IQKIT-42", BarcodeFormat.CODE_128));
        assertEquals("64 https://www.example.com/", scan("https://www.example.com/", BarcodeFormat.QR_CODE));
        scanner.setScanning(false);
    }
}
