/*
 * Shows a live camera preview on a TextureView and feeds throttled preview frames to a
 * BarcodeScanner, passing non-empty results on to a ScanListener. start(rotation) opens the back
 * camera once the surface texture exists, sets the display orientation, continuous focus and a
 * preview size fitted to the view's aspect ratio, then starts the preview; stop() releases the
 * camera and detaches the scanner listener. The camera handle, the running flag and the previewing
 * flag are shared by these steps: preview starts only when a camera is open, not yet previewing
 * and the view has a size, so onSizeChanged retries it after layout. Tap-to-focus, zoom and flash
 * cycling act on the open camera and do nothing, or return null or -1, when none is open. Failures
 * to open a camera are passed to bus.post as a CameraError.
 */
package tech.cytetro.kit.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import tech.cytetro.kit.App;
import tech.cytetro.kit.core.util.MathUtils;

public final class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "CameraView";

    /**
     * Null only in the layout editor, so every detector call is guarded.
     */
    @Nullable
    private final BarcodeScanner detector;
    @Nullable
    private FrameListener previewCallback;
    @Nullable
    private ScanListener scanListener;
    @Nullable
    private CameraOverlayView overlayView;

    /**
     * Receives CameraError objects through bus.post when no camera can be opened.
     */
    com.squareup.otto.Bus bus;

    @Nullable
    private Size previewSize;
    @Nullable
    private Camera camera;

    /**
     * Display rotation kept from start() so the camera can still be opened later, when the surface
     * texture becomes available.
     */
    private int rotation;
    /**
     * Stays -1 until a camera is opened; calculateFocusRect then applies no rotation.
     */
    private int displayOrientation = -1;
    private int cameraOrientation = -1;

    private boolean running;
    private boolean previewing;
    private boolean processingEnabled = true;
    /**
     * Starts at construction time, so the detector gets its first frame no sooner than 500 ms
     * after the view is created.
     */
    private long lastFrameTime = System.currentTimeMillis();
    private int viewWidth;
    private int viewHeight;

    BarcodeScanner.ResultListener detectorListener = new BarcodeScanner.ResultListener() {

        @Override
        public void onBarcodesFound(List<BarcodeScanResult> barcodes) {
            // Empty scan results are dropped here, so ScanListener only ever sees at least one
            // barcode.
            if (!barcodes.isEmpty()) {
                dispatchScanResult(barcodes);
            }
        }
    };

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            detector = new BarcodeScanner();
        } else {
            detector = null;
            setBackgroundColor(0xff555555);
        }
        bus = App.getInstance().getComponent().getBus();
    }

    public void setOverlayView(@Nullable CameraOverlayView overlayView) {
        this.overlayView = overlayView;
    }

    public void setOnScanResultListener(@Nullable ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void setPreviewCallback(@Nullable FrameListener previewCallback) {
        this.previewCallback = previewCallback;
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    /**
     * Returns the first back-facing camera, otherwise camera 0 if any camera exists, otherwise -1.
     */
    private int getCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();

        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        if (cameraId == -1 && numberOfCameras > 0) {
            cameraId = 0;
        }
        return cameraId;
    }

    /**
     * Does nothing if a camera is already open. Any Throwable is caught and passed to bus.post with
     * the id found so far, which is -1 if getCameraId itself threw.
     */
    private void openCamera(int rotation) {
        if (camera == null) {
            int cameraId = -1;
            try {
                cameraId = getCameraId();
                if (cameraId >= 0) {
                    Log.d(TAG, "Open cameraId {} ..." + cameraId);
                    camera = Camera.open(cameraId);
                    setCameraDisplayOrientation(cameraId, rotation);
                } else {
                    Log.e(TAG, "failed to find an available camera");
                    bus.post(new CameraError(cameraId, null));
                }
            } catch (Throwable e) {
                Log.e(TAG, "exception initialising camera" + e);
                bus.post(new CameraError(cameraId, e));
            }
        }
    }

    private void setCameraDisplayOrientation(int cameraId, int rotation) {
        if (camera != null) {
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }

            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, camInfo);

            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // Back camera: with sensor orientation 90 and ROTATION_0 this gives (90 - 0 + 360)
                // % 360 = 90.
                displayOrientation = (camInfo.orientation - degrees + 360) % 360;
            } else {
                // Front camera: the sum is taken and then negated to account for mirroring, e.g.
                // orientation 270 and ROTATION_0 give (360 - 270) % 360 = 90.
                displayOrientation = (camInfo.orientation + degrees) % 360;
                displayOrientation = (360 - displayOrientation) % 360;
            }
            cameraOrientation = camInfo.orientation;
            camera.setDisplayOrientation(displayOrientation);
        }
    }

    @NonNull
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent state is wrapped under "superState"; onRestoreInstanceState unwraps the same
        // key and passes nothing to super for a state that is not a Bundle.
        bundle.putParcelable("superState", super.onSaveInstanceState());

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            super.onRestoreInstanceState(((Bundle) state).getParcelable("superState"));
        }
        updateDetector();
    }

    /**
     * If the texture is not yet available, the camera is opened later from
     * onSurfaceTextureAvailable using the stored rotation.
     */
    public void start(int rotation) {
        this.running = true;
        this.rotation = rotation;
        if (isAvailable()) {
            setSurfaceToCameraPreviewTexture(getSurfaceTexture());
        } else {
            setSurfaceTextureListener(this);
        }
        if (overlayView != null) {
            overlayView.onResume();
        }
        updateDetector();
    }

    public void stop() {
        this.running = false;
        releaseCamera();
        if (overlayView != null) {
            overlayView.onPause();
        }
        updateDetector();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != viewWidth || h != viewHeight) {
            viewWidth = w;
            viewHeight = h;
            startPreview();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The frame callback is cleared before stopping and releasing, so no frame reaches
            // dispatchPreviewFrame for a released camera; previewing is reset so the next camera
            // can start its preview.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    private void startPreview() {
        if (camera != null && !previewing) {
            previewSize = chooseBestPreviewSize(camera.getParameters());
            // Null means the view has no size yet; previewing stays false so a later onSizeChanged
            // can try again.
            if (previewSize == null) {
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    dispatchPreviewFrame(data, camera);
                }
            });
            camera.startPreview();

            previewing = true;
        }
    }

    /**
     * First looks for a size whose aspect ratio is close to the view's, widening the allowed
     * ratio deviation on each pass; otherwise falls back to the size with the best
     * combination of ratio and area.
     */
    @Nullable
    private Size chooseBestPreviewSize(@NonNull Camera.Parameters parameters) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return null;
        }

        Log.d(TAG, "Get best preview size for view width=" + viewWidth + ", height=" + viewHeight);
        // Orientation is ignored: both ratios are taken as long side over short side, and "height"
        // means the longer side.
        Size result = null;
        double vp = ((double) viewHeight) / viewWidth;
        double targetRatio = vp < 1 ? 1D / vp : vp;
        int targetHeight = Math.max(viewHeight, viewWidth);
        double maxDHpercent = -0.3D;
        double ratioStep = 0.05D;
        // Sizes whose long side falls more than 30% below the view's are rejected; for a 1920 px
        // long side the limit is -576.
        double mr = maxDHpercent * targetHeight;
        double minHeightDev = Double.MAX_VALUE;
        int targetArea = viewWidth * viewHeight;
        List<Size> pps = parameters.getSupportedPreviewSizes();
        for (Size s : pps) {
            Log.d(TAG, "\t" + s.width + "x" + s.height);
        }
        List<Size> list = new ArrayList<>(pps);

        // Five passes allow a ratio deviation of 0.05, 0.10, 0.15, 0.20 and 0.25. In a 1080x1920
        // view, 1920x1080 matches in pass 1 with hdev 0, while 1280x720 matches the ratio but has
        // hdev -640 and is rejected.
        for (int pass = 1; pass < 6; pass++) {
            minHeightDev = Double.MAX_VALUE;
            double ratioVariant = pass * ratioStep;
            for (ListIterator<Size> i = list.listIterator(); i.hasNext(); ) {
                Size s = i.next();
                double sp = ((double) s.height) / s.width;
                double st = sp < 1 ? 1 / sp : sp;

                if (Math.abs(st - targetRatio) <= ratioVariant) {
                    int h = Math.max(s.height, s.width);
                    int hdev = h - targetHeight;
                    if (hdev > mr && Math.abs(hdev) < minHeightDev) {
                        result = s;
                        minHeightDev = Math.abs(hdev);
                    }
                    // Every size within the ratio tolerance is removed, chosen or not, so later
                    // passes only examine sizes that failed the tighter tolerances.
                    i.remove();
                }
            }
            if (result != null) {
                Log.d(TAG, "Best size in pass " + 1 + ":");
                break;
            }
        }

        // Fallback when no pass found a size: the supported list is sorted in place by area
        // difference times ratio deviation, and the lowest score wins. A size with exactly the
        // target ratio scores 0 whatever its area.
        if (result == null) {
            final double finalTargetRatio = targetRatio;
            final int finalTargetArea = targetArea;
            Collections.sort(pps, new Comparator<Size>() {

                int compareSizes(Size a, Camera.Size b) {
                    double p1 = ((double) a.height) / a.width;
                    double t1 = p1 < 1 ? 1 / p1 : p1;
                    double p2 = ((double) b.height) / b.width;
                    double t2 = p2 < 1 ? 1 / p2 : p2;
                    double d1 = Math.abs(t1 - finalTargetRatio);
                    double d2 = Math.abs(t2 - finalTargetRatio);
                    int a1 = a.height * a.width;
                    int a2 = b.height * b.width;
                    return (int) (Math.abs(a1 - finalTargetArea) * d1) - (int) (Math.abs(a2 - finalTargetArea) * d2);
                }

                @Override
                public int compare(Size size, Size t1) {
                    return compareSizes(size, t1);
                }
            });
            result = pps.get(0);
            Log.d(TAG, "Best size in pass " + 2 + ":");
        }
        Log.d(TAG, "\t" + result.width + "x" + result.height);
        return result;
    }

    private void dispatchPreviewFrame(byte[] data, Camera camera) {
        long time = System.currentTimeMillis();
        // Only the detector is throttled, to one frame per 500 ms; lastFrameTime advances even
        // when processing is paused, while previewCallback still receives every frame.
        if (time - lastFrameTime > 500) {
            lastFrameTime = time;
            // The size comes from the camera parameters because the raw byte array carries no
            // dimensions.
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (detector != null && processingEnabled) {
                detector.offerFrame(data, size.width, size.height);
            }
        }
        if (previewCallback != null) {
            previewCallback.onFrame(data, camera);
        }
    }

    /**
     * Opens the camera only while started; a texture that comes after stop() waits for start().
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (running) {
            setSurfaceToCameraPreviewTexture(surface);
        }
    }

    /**
     * Opens the camera if needed, attaches this texture, sets focus mode and starts the preview;
     * an IOException from attaching is only logged and leaves the camera open without a preview.
     */
    private void setSurfaceToCameraPreviewTexture(SurfaceTexture surface) {
        openCamera(rotation);
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
                setContinuousFocusMode(camera);
                startPreview();
            } catch (IOException e) {
                Log.e(TAG, "failed to attach camera" + e);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; the camera is
     * released first so it no longer draws into it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Reports false when no camera is open.
     */
    public boolean isZoomSupported() {
        if (camera != null) {
            return camera.getParameters().isZoomSupported();
        }
        return false;
    }

    /**
     * Returns -1 when no camera is open, as does getZoom.
     */
    public int getMaxZoom() {
        if (camera != null) {
            return camera.getParameters().getMaxZoom();
        }
        return -1;
    }

    public int getZoom() {
        if (camera != null) {
            return camera.getParameters().getZoom();
        }
        return -1;
    }

    public void setZoom(int zoom) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setZoom(zoom);
            camera.setParameters(params);
        }
    }

    /**
     * Prefers continuous picture focus, then continuous video, then auto; if none is supported the
     * parameters are written back unchanged.
     */
    private void setContinuousFocusMode(@NonNull Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        camera.setParameters(params);
    }

    /**
     * Needs at least one focus or metering area on the device, otherwise it returns without
     * changing anything.
     */
    public void focusAt(MotionEvent e) {
        if (camera == null) {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        int maxFocusAreas = params.getMaxNumFocusAreas();
        int maxMeteringAreas = params.getMaxNumMeteringAreas();
        if (maxFocusAreas <= 0 && maxMeteringAreas <= 0) {
            return;
        }

        // Cancels any autofocus already running before new areas are set.
        camera.cancelAutoFocus();

        int width = getWidth(), height = getHeight();
        // The touch point, in this view's coordinates, is clamped into its width and height before
        // mapping into area coordinates.
        float x = MathUtils.clamp(e.getX(), 0, width);
        float y = MathUtils.clamp(e.getY(), 0, height);

        Rect focusRect = calculateFocusRect(width, height, x, y);
        // A single area with weight 1000, the top of the Camera.Area weight range, is used for
        // both metering and focus.
        List<Camera.Area> focusAreas = Collections.singletonList(new Camera.Area(focusRect, 1000));

        if (maxMeteringAreas > 0) {
            params.setMeteringAreas(focusAreas);
        }

        if (maxFocusAreas > 0) {
            params.setFocusAreas(focusAreas);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // A parameter failure is logged and the autofocus below still runs.
        try {
            camera.setParameters(params);
        } catch (Throwable error) {
            Log.w(TAG, "Failed to update camera parameters " + error);
        }

        if (maxFocusAreas > 0) {
            camera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Whether focus succeeded or not, the camera returns to continuous focus once
                    // the tap focus ends.
                    setContinuousFocusMode(camera);
                }
            });
        }
    }

    /**
     * Maps a touch point to a square in the camera's -1000..1000 area coordinates,
     * rotated by the current display orientation.
     */
    @NonNull
    private Rect calculateFocusRect(float width, float height, float touchX, float touchY) {
        // The centre of the view maps to (0, 0), giving the rect -75,-75,75,75. At the right edge
        // fx is 1000, so l is 925 and r is clamped to 1000.
        float fx = touchX / width * 2000f - 1000;
        float fy = touchY / height * 2000f - 1000;
        float half = 150f / 2f;
        float l = MathUtils.clamp(fx - half, -1000, 1000), t = MathUtils.clamp(fy - half, -1000, 1000);
        // Right and bottom come from the already clamped left and top, so at the left edge the
        // rect is -1000 to -850 and keeps its full 150 width.
        float r = MathUtils.clamp(l + half * 2, -1000, 1000), b = MathUtils.clamp(t + half * 2, -1000, 1000);

        switch (displayOrientation) {
            // For 90 degrees (l, t, r, b) becomes (t, -r, b, -l), so the centred square stays
            // -75,-75,75,75.
            case 90: {
                float x = l;
                l = t;
                t = -r;
                r = b;
                b = -x;
            } break;
            case 180: {
                float x = l, y = t;
                l = -r;
                r = -x;
                t = -b;
                b = -y;
            } break;
            case 270: {
                float x = l;
                l = -b;
                b = r;
                r = -t;
                t = x;
            } break;
            default:
                break;
        }

        return new Rect((int) l, (int) t, (int) r, (int) b);
    }

    @Nullable
    public String cycleFlashMode() {
        if (camera == null) {
            return null;
        }
        String result = null;
        String current = getFlashMode();
        List<String> modes = filterFlashModes(camera);
        if (modes.size() >= 2) {
            int index = 0;
            if (current != null) {
                index = modes.indexOf(current);
            }
            int next = (index + 1) % modes.size();
            result = modes.get(next);
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(result);
            camera.setParameters(params);
        }
        return result;
    }

    @Nullable
    public String getFlashMode() {
        // Returns null when no camera is open.
        return camera != null ? camera.getParameters().getFlashMode() : null;
    }

    public void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    /**
     * Keeps only modes other than auto, on and red-eye, so cycling toggles between modes such as
     * off and torch; returns an empty list when the camera reports none.
     */
    @SuppressLint("DefaultLocale")
    @NonNull
    private List<String> filterFlashModes(@NonNull Camera camera) {
        List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.size() == 0) {
            return Collections.emptyList();
        }
        for (Iterator<String> iterator = supportedFlashModes.iterator(); iterator.hasNext(); ) {
            String flashMode = iterator.next();
            flashMode = flashMode.toLowerCase();
            if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)
                    || flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)
                    || flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                iterator.remove();
            }
        }
        return supportedFlashModes;
    }

    /**
     * Ties the detector to the running flag: scanning and its result listener are enabled by
     * start() and cleared by stop().
     */
    private void updateDetector() {
        if (detector != null) {
            detector.setScanning(running);
            if (running) {
                detector.setListener(detectorListener);
            } else {
                detector.setListener(null);
            }
        }
    }

    private void dispatchScanResult(@NonNull List<BarcodeScanResult> scanResults) {
        if (scanListener != null) {
            scanListener.onScanResult(scanResults);
        }
    }

    /**
     * Only stops frames from reaching the detector; the preview and previewCallback keep running.
     */
    public void pauseProcessing() {
        this.processingEnabled = false;
    }

    public void resumeProcessing() {
        this.processingEnabled = true;
    }

    public interface ScanListener {
        void onScanResult(@NonNull List<BarcodeScanResult> scanResults);
    }

    public interface FrameListener {
        void onFrame(@NonNull byte[] data, @NonNull Camera camera);
    }

    /**
     * Passed to bus.post from openCamera; error is null when no camera was found, and cameraId is -1
     * when none was found or getCameraId threw.
     */
    public static class CameraError {
        @Nullable
        private final Integer cameraId;
        @Nullable
        private final Throwable error;

        private CameraError(@Nullable Integer cameraId, @Nullable Throwable error) {
            this.cameraId = cameraId;
            this.error = error;
        }
    }
}
