/*
 * Stand-in for ZBar's net.sourceforge.zbar.ImageScanner (the Java binding of the native ZBar
 * library, which cannot load on the JVM). scanImage decodes a Y800 (8-bit luminance) frame for
 * real with ZXing: along rows while the x density is above 0 and along columns (the frame turned
 * a quarter) while the y density is, as ZBar's scan lines run. Each symbol is reported with ZBar's
 * type id (the ids of me.dm7's BarcodeFormat), and only for symbologies enabled through setConfig
 * (symbology NONE sets all of them). As in ZBar, an EAN-13 starting with 0 is UPC-A while UPC-A is
 * enabled, and one starting with 978 (ISBN-10) or 97x (ISBN-13) is an ISBN while that is enabled.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.dm7.barcodescanner.zbar.BarcodeFormat;

public class ImageScanner {

    private static final Map<com.google.zxing.BarcodeFormat, BarcodeFormat> TYPES =
            new EnumMap<>(com.google.zxing.BarcodeFormat.class);

    static {
        TYPES.put(com.google.zxing.BarcodeFormat.EAN_8, BarcodeFormat.EAN8);
        TYPES.put(com.google.zxing.BarcodeFormat.UPC_E, BarcodeFormat.UPCE);
        TYPES.put(com.google.zxing.BarcodeFormat.UPC_A, BarcodeFormat.UPCA);
        TYPES.put(com.google.zxing.BarcodeFormat.EAN_13, BarcodeFormat.EAN13);
        TYPES.put(com.google.zxing.BarcodeFormat.ITF, BarcodeFormat.I25);
        TYPES.put(com.google.zxing.BarcodeFormat.RSS_14, BarcodeFormat.DATABAR);
        TYPES.put(com.google.zxing.BarcodeFormat.RSS_EXPANDED, BarcodeFormat.DATABAR_EXP);
        TYPES.put(com.google.zxing.BarcodeFormat.CODABAR, BarcodeFormat.CODABAR);
        TYPES.put(com.google.zxing.BarcodeFormat.CODE_39, BarcodeFormat.CODE39);
        TYPES.put(com.google.zxing.BarcodeFormat.PDF_417, BarcodeFormat.PDF417);
        TYPES.put(com.google.zxing.BarcodeFormat.QR_CODE, BarcodeFormat.QRCODE);
        TYPES.put(com.google.zxing.BarcodeFormat.CODE_93, BarcodeFormat.CODE93);
        TYPES.put(com.google.zxing.BarcodeFormat.CODE_128, BarcodeFormat.CODE128);
    }

    /** ZBar's defaults: every symbology but the ISBN ones. */
    private final Set<Integer> enabled = new HashSet<>();
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
        for (BarcodeFormat format : TYPES.values()) {
            enabled.add(format.getId());
        }
    }

    public void setConfig(int symbology, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        } else if (config == Config.ENABLE) {
            List<Integer> ids = new ArrayList<>();
            if (symbology == Symbol.NONE) {
                for (BarcodeFormat format : BarcodeFormat.ALL_FORMATS) {
                    ids.add(format.getId());
                }
            } else {
                ids.add(symbology);
            }
            if (value != 0) {
                enabled.addAll(ids);
            } else {
                enabled.removeAll(ids);
            }
        }
    }

    /** Returns the number of symbols found, or -1 for a frame that is not a whole Y800 image. */
    public int scanImage(Image image) {
        if (!"Y800".equals(image.format) && !"GREY".equals(image.format)
                || image.data == null || image.width <= 0 || image.height <= 0
                || image.data.length < image.width * image.height) {
            return -1;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        EnumSet<com.google.zxing.BarcodeFormat> formats = EnumSet.noneOf(com.google.zxing.BarcodeFormat.class);
        for (Map.Entry<com.google.zxing.BarcodeFormat, BarcodeFormat> type : TYPES.entrySet()) {
            if (enabled.contains(type.getValue().getId())) {
                formats.add(type.getKey());
            }
        }
        if (enabled.contains(BarcodeFormat.ISBN10.getId()) || enabled.contains(BarcodeFormat.ISBN13.getId())) {
            formats.add(com.google.zxing.BarcodeFormat.EAN_13);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        List<Symbol> symbols = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (!formats.isEmpty()) {
            if (xDensity > 0) {
                decode(image.data, image.width, image.height, hints, symbols, seen);
            }
            if (yDensity > 0) {
                decode(transpose(image.data, image.width, image.height), image.height, image.width, hints, symbols, seen);
            }
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private void decode(byte[] luminance, int width, int height, Map<DecodeHintType, Object> hints,
                        List<Symbol> symbols, Set<String> seen) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        Result[] found;
        try {
            found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
        } catch (ReaderException e) {
            return;
        }
        for (Result result : found) {
            Symbol symbol = toSymbol(result);
            if (symbol != null && seen.add(symbol.getType() + ":" + symbol.getData())) {
                symbols.add(symbol);
            }
        }
    }

    private Symbol toSymbol(Result result) {
        BarcodeFormat type = TYPES.get(result.getBarcodeFormat());
        String text = result.getText();
        if (type == BarcodeFormat.EAN13 && text.startsWith("97")) {
            if (text.charAt(2) == '8' && enabled.contains(BarcodeFormat.ISBN10.getId())) {
                return new Symbol(BarcodeFormat.ISBN10.getId(), toIsbn10(text));
            }
            if ((text.charAt(2) == '8' || text.charAt(2) == '9') && enabled.contains(BarcodeFormat.ISBN13.getId())) {
                return new Symbol(BarcodeFormat.ISBN13.getId(), text);
            }
        }
        return type != null && enabled.contains(type.getId()) ? new Symbol(type.getId(), text) : null;
    }

    /** 978 + nine digits + check becomes the nine digits and their ISBN-10 check (X for 10). */
    private static String toIsbn10(String ean13) {
        String digits = ean13.substring(3, 12);
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (10 - i) * (digits.charAt(i) - '0');
        }
        int check = (11 - sum % 11) % 11;
        return digits + (check == 10 ? "X" : String.valueOf(check));
    }

    /** The luminance plane turned a quarter, so columns become rows. */
    private static byte[] transpose(byte[] data, int width, int height) {
        byte[] turned = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + y] = data[y * width + x];
            }
        }
        return turned;
    }
}
