package tech.cytetro.kit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import retrofit.mime.TypedFile;

import rx.Observable;
import rx.functions.Func1;

import tech.cytetro.kit.core.api.SearchService;
import tech.cytetro.kit.core.util.BitmapUtils;
import tech.cytetro.kit.core.util.ImageFileWriter;
import tech.cytetro.kit.core.model.SearchResult;
import tech.cytetro.kit.ui.camera.IqKitScannerActivity;

/**
 * AIQKit SDK is the entry point for image recognition services.<br>
 * The usual sequence of steps for using this SDK would be as follows,
 * <ul>
 * <li>{@link AIQKit#init(Context, String, String, String)} invoke this method to initialize the SDK.</li>
 * <li>{@link AIQKit#matchImage(Bitmap)} invoke this to send an (optimized) image for processing.</li>
 * <li>{@link AIQKit#matchImage(Uri)} invoke this to send an image content(Uri) for processing.</li>
 * </ul>
 */

public final class AIQKit {

    private static final String TAG = "AIQKit";

    private static int LONGEST_SIDE_DESIRED_PIXELS = 640;
    private static Context mContext = null;

    private AIQKit() {
    }

    /**
     * Initialize the image match service.
     *
     * @param context The application context instance.
     * @param app_id  The application id.
     * @param app_key The application key string.
     * @param api_url The end point for the image match service.
     */
    public static void init(@NonNull Context context, @NonNull String app_id, @NonNull String app_key, @NonNull String api_url) {
        try {
            KitConfiguration config = new KitConfiguration(context);
            config.setAppId(app_id);
            config.setAppKey(app_key);
            config.setApiUrl(api_url);
            App.initialize(config);
            mContext = context.getApplicationContext();
        } catch (Exception e) {
            Log.w(TAG, "ImageMatchService" + e.getCause());
        }
    }

    /**
     * Invoke this method to send an image content(Uri) for processing.
     *
     * @param content The local image content Uri.
     * @return See {@link MatchResult}.
     */
    public static Observable<MatchResult> matchImage(@NonNull Uri content) {
        if (mContext == null) {
            Log.w(TAG, "Image match service is not initialized.");
            return null;
        }

        try {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(mContext, content, LONGEST_SIDE_DESIRED_PIXELS, false, false);
            if (bitmap == null) {
                Log.w(TAG, "Failed to read image " + content.toString());
                return null;
            }

            return matchImageInternal(bitmap);
        } catch (Exception e) {
            Log.w(TAG, "ImageMatchService" + e.getCause());
        }

        return null;
    }

    /**
     * Invoke this method to send an (optimized) image for processing.
     *
     * @param bitmap The image to be processed.
     * @return See {@link MatchResult}.
     */
    public static Observable<MatchResult> matchImage(@NonNull Bitmap bitmap) {
        if (mContext == null) {
            Log.w(TAG, "Image match service is not initialized.");
            return null;
        }

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int largest = 0;
        if (height > width) {
            largest = height;
        } else {
            largest = width;
        }

        if (largest > LONGEST_SIDE_DESIRED_PIXELS) {
            float factor = (float) LONGEST_SIDE_DESIRED_PIXELS / largest;
            int newWidth = (int) (factor * width);
            int newHeight = (int) (factor * height);
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }

        // upload & query
        return matchImageInternal(bitmap);
    }

    // query
    private static Observable<MatchResult> matchImageInternal(@NonNull Bitmap bitmap) {
        try {
            TypedFile imageFile = ImageFileWriter.toTypedFile(mContext, bitmap);
            SearchService service = App.getInstance().getSearchService();
            Observable<SearchResult> searchResults = service.uploadImage(imageFile);
            return searchResults.map(new Func1<SearchResult, MatchResult>() {
                @Override
                public MatchResult call(SearchResult searchResult) {
                    return new MatchResult(searchResult.getSearchbarTitle(), searchResult.getPayload(), searchResult.getMatchedUrl());
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e);
            return Observable.error(e);
        }
    }

    public static String getServiceEndPoint(@NonNull ServiceType type) {
        switch (type) {
            case STAG:
                return KitConfiguration.getEndpoint(KitConfiguration.Environment.STAG);
            case PROD:
                return KitConfiguration.getEndpoint(KitConfiguration.Environment.PROD);
            default:
                return KitConfiguration.getEndpoint(KitConfiguration.Environment.DEV);
        }
    }

    /**
     * Invoke this method to start the IQKit barcode scanner.
     *
     * @param activity The 'owner' of the pending activity.
     */
    public static void startScanner(Activity activity) {
        IqKitScannerActivity.start(activity);
    }

    //# REST Service Types

    public enum ServiceType { DEV, STAG, PROD, }

    //# Model 

    /**
     * Result of image matching operation via {@link AIQKit#matchImage}
     */
    public static final class MatchResult {

        private String payload;
        private String title;
        private String matched_image;

        private MatchResult(String title, String payload, String matched_image) {
            this.payload = payload;
            this.title = title;
            this.matched_image = matched_image;
        }

        public String getPayload() { 
            return payload; 
        }
        
        public String getTitle() { 
            return title; 
        }

        public String getMatchedImage() { 
            return matched_image; 
        }
    }
}
