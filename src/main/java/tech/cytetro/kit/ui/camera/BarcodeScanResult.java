package tech.cytetro.kit.ui.camera;

import android.support.annotation.NonNull;

import me.dm7.barcodescanner.zbar.BarcodeFormat;

/**
 * One barcode decoded from a preview frame: its text and its ZBar symbology.
 */
public final class BarcodeScanResult {

    @NonNull
    private final String data;
    @NonNull
    private final BarcodeFormat format;

    BarcodeScanResult(@NonNull String data, @NonNull BarcodeFormat format) {
        this.data = data;
        this.format = format;
    }

    @NonNull
    public String getData() {
        return data;
    }

    @NonNull
    public BarcodeFormat getFormat() {
        return format;
    }
}
