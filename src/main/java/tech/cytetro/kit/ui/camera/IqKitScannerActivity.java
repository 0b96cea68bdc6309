/*
 * The SDK's scanner screen. CameraView shows the live preview (started with the display rotation
 * while resumed) under the GL scanner bar; barcodes it decodes are searched by text, and
 * ScannerOverlayLayout's tap, hold or gallery pick turns a steady preview frame, or a picked
 * image, into a picture that SearchingOverlayLayout animates while it is searched by image. A hit
 * opens the result screen; a picture that matches nothing shows the not-found view, whose Back
 * returns to scanning. SensorObserver runs while resumed, and no frame is taken while it reports
 * the device unsteady. Taps on the preview focus, pinches zoom, the flash button cycles the flash.
 */
package tech.cytetro.kit.ui.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;

import com.squareup.otto.Subscribe;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;

import tech.cytetro.kit.App;
import tech.cytetro.kit.R;
import tech.cytetro.kit.core.api.NotFoundException;
import tech.cytetro.kit.core.model.SearchResult;
import tech.cytetro.kit.core.search.SearchService;
import tech.cytetro.kit.core.util.BitmapUtils;
import tech.cytetro.kit.core.util.Errors;
import tech.cytetro.kit.core.util.ImageFileWriter;
import tech.cytetro.kit.core.util.MathUtils;
import tech.cytetro.kit.ui.app.BaseActivity;
import tech.cytetro.kit.ui.app.SearchResultActivity;
import tech.cytetro.kit.ui.util.SchedulerTransformers;

public class IqKitScannerActivity extends BaseActivity implements CameraView.ScanListener,
        CameraView.FrameListener, ScannerOverlayLayout.ScannerOverlayLayoutInterface,
        SearchingOverlayLayout.SearchingOverlayLayoutInterface, SensorObserver.ISensorStatus {

    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_GALLERY = 2;
    /** The longest side a picked image is decoded at, as AIQKit.matchImage scales pictures. */
    private static final int GALLERY_MAX_DIMENSION = 640;

    private CameraView cameraView;
    private CameraOverlayView overlayView;
    private ScannerOverlayLayout scannerOverlay;
    private SearchingOverlayLayout searchingOverlay;
    private SensorObserver sensorObserver;
    private ScaleGestureDetector scaleDetector;
    private SearchService searchService;
    private Errors errors;

    /** The picture being searched, kept from startSearchingAnimation until its upload starts. */
    private Bitmap picture;
    /** Until SensorObserver reports, the device counts as steady. */
    private boolean steady = true;
    /** Between onStartScan and onStopScan, the first steady frame becomes the picture. */
    private boolean scanning;
    /** Set by onTakePicture: the next steady frame becomes the picture. */
    private boolean takePicture;
    /** A barcode search is running, so further barcodes wait for its answer. */
    private boolean searchingBarcode;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, IqKitScannerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iqkit_scanner);
        hideActionBar();

        searchService = App.getInstance().getComponent().getSearchManager();
        errors = new Errors(this);
        sensorObserver = new SensorObserver(this, this);

        cameraView = (CameraView) findViewById(R.id.cameraView);
        overlayView = (CameraOverlayView) findViewById(R.id.cameraOverlayView);
        cameraView.setOverlayView(overlayView);
        cameraView.setOnScanResultListener(this);
        cameraView.setPreviewCallback(this);
        scannerOverlay = (ScannerOverlayLayout) findViewById(R.id.scannerOverlayLayout);
        scannerOverlay.setListener(this);
        searchingOverlay = (SearchingOverlayLayout) findViewById(R.id.searchingOverlayLayout);

        final Button flash = (Button) findViewById(R.id.btnFlash);
        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mode = cameraView.cycleFlashMode();
                if (mode != null) {
                    flash.setText(getString(R.string.scanner_flash) + ": " + mode);
                }
            }
        });

        // A pinch changes the zoom by its scale times the zoom range; while the step rounds to 0,
        // onScale returns false so the detector keeps accumulating the scale. A lone tap focuses.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                int step = Math.round((detector.getScaleFactor() - 1f) * cameraView.getMaxZoom());
                if (!cameraView.isZoomSupported() || step == 0) {
                    return false;
                }
                cameraView.setZoom((int) MathUtils.clamp(cameraView.getZoom() + step, 0, cameraView.getMaxZoom()));
                return true;
            }
        });
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !scaleDetector.isInProgress()) {
                    cameraView.focusAt(event);
                }
                return true;
            }
        });

        if (isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            scannerOverlay.readExternalStorageGranted();
        }
        if (!isGranted(Manifest.permission.CAMERA) || !isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
        }
    }

    private boolean isGranted(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            scannerOverlay.readExternalStorageGranted();
        }
        // The permission dialog paused this screen, so the next onResume starts the camera.
    }

    @Override
    protected void onResume() {
        super.onResume();
        steady = true;
        sensorObserver.start();
        if (isGranted(Manifest.permission.CAMERA)) {
            cameraView.start(getWindowManager().getDefaultDisplay().getRotation());
        }
    }

    @Override
    protected void onPause() {
        cameraView.stop();
        sensorObserver.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        scannerOverlay.shouldDestroy();
        super.onDestroy();
    }

    @Subscribe
    public void onCameraError(CameraView.CameraError error) {
        // CameraError keeps its cause to itself; Errors gives the title, and with no throwable
        // to judge the message falls back to the scanner's own text.
        new AlertDialog.Builder(this)
                .setTitle(errors.getTitle(null))
                .setMessage(errors.getMessage(null, getString(R.string.scanner_camera_error)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void status(boolean stable) {
        steady = stable;
    }

    @Override
    public void onScanResult(@NonNull List<BarcodeScanResult> scanResults) {
        if (searchingBarcode || searchingOverlay.isShowingAnimation()) {
            return;
        }
        searchingBarcode = true;
        search(searchService.searchByText(scanResults.get(0).getData()), new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                searchingBarcode = false;
            }
        });
    }

    @Override
    public void onFrame(@NonNull byte[] data, @NonNull Camera camera) {
        if ((scanning || takePicture) && steady && !searchingOverlay.isShowingAnimation()) {
            scanning = false;
            takePicture = false;
            Camera.Size size = camera.getParameters().getPreviewSize();
            scannerOverlay.shouldStopPulsing();
            showPicture(toBitmap(data, size.width, size.height, getPictureRotation()));
        }
    }

    @Override
    public void onTakePicture() {
        takePicture = true;
    }

    @Override
    public void onStartScan() {
        scanning = true;
    }

    @Override
    public void onStopScan() {
        scanning = false;
    }

    @Override
    public void onPickGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), REQUEST_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(this, data.getData(), GALLERY_MAX_DIMENSION, true, false);
            if (bitmap != null) {
                showPicture(bitmap);
            }
        }
    }

    /** The GL bar's surface lies over every view, so it is hidden while the picture is shown. */
    private void showPicture(@NonNull Bitmap bitmap) {
        picture = bitmap;
        cameraView.pauseProcessing();
        overlayView.setVisibility(View.INVISIBLE);
        searchingOverlay.startSearchingAnimation(bitmap, this);
    }

    @Override
    public void onShouldStartSearchAPI() {
        Bitmap bitmap = picture;
        picture = null;
        search(searchService.searchByImage(ImageFileWriter.toTypedFile(this, bitmap)), new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable instanceof NotFoundException) {
                    searchingOverlay.showNotFoundResult(getString(R.string.scanner_not_found_title),
                            getString(R.string.scanner_not_found_text));
                } else {
                    searchingOverlay.showNotFoundResult(errors.getTitle(throwable), errors.getMessage(throwable));
                }
            }
        });
    }

    @Override
    public void onBackFromSearchingView() {
        searchingOverlay.destroyLayout();
        cameraView.resumeProcessing();
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs a search on the io scheduler; a hit opens the result screen and returns this screen to
     * scanning, a failure goes to onError.
     */
    private void search(@NonNull Observable<SearchResult> search, @NonNull Action1<Throwable> onError) {
        addSubscription(search
                .compose(SchedulerTransformers.<SearchResult>ioToMainTransformer())
                .subscribe(new Action1<SearchResult>() {
                    @Override
                    public void call(SearchResult result) {
                        searchingBarcode = false;
                        if (searchingOverlay.isShowingAnimation()) {
                            onBackFromSearchingView();
                        }
                        startActivity(SearchResultActivity.newIntentWithResult(IqKitScannerActivity.this, result));
                    }
                }, onError));
    }

    /**
     * SensorObserver's EXIF-style orientation gives the turn a frame needs for a sensor mounted at
     * 90 degrees (portrait 90, landscape 0, reversed landscape 180, reversed portrait 270); the
     * camera's own mounting corrects it for other sensors.
     */
    private int getPictureRotation() {
        int degrees;
        switch (sensorObserver.getOrientation()) {
            case SensorObserver.ORIENTATION_LANDSCAPE:
                degrees = 0;
                break;
            case SensorObserver.ORIENTATION_LANDSCAPE_REVERSE:
                degrees = 180;
                break;
            case SensorObserver.ORIENTATION_PORTRAIT_REVERSE:
                degrees = 270;
                break;
            default:
                degrees = 90;
                break;
        }
        return (degrees + cameraView.getCameraOrientation() - 90 + 360) % 360;
    }

    /**
     * Converts an NV21 preview frame (a full Y plane, then interleaved V and U at half
     * resolution) to an ARGB bitmap with the BT.601 integer formulas, turned by rotation degrees.
     */
    @NonNull
    static Bitmap toBitmap(@NonNull byte[] nv21, int width, int height, int rotation) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            int uv = width * height + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0) * 1192;
                if ((i & 1) == 0) {
                    v = (nv21[uv++] & 0xff) - 128;
                    u = (nv21[uv++] & 0xff) - 128;
                }
                int r = Math.min(Math.max(y + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(y - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(y + 2066 * u, 0), 262143);
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
