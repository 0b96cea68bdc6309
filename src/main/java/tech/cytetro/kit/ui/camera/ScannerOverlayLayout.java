/*
 * Overlay with a frame image, a scan button, an info label and a round gallery thumbnail, which
 * draws a pulsing white circle behind the button while scanning. The button's touch listener tells
 * a tap from a hold by a 700 ms threshold and drives the listener's onStartScan and onStopScan
 * through two Handler runnables. The flags and radius, alpha and speed fields are shared between
 * that touch logic and onDraw. onSizeChanged sizes every child from the view width and sets the
 * pulse's radius range, so the pulse has a usable size only after the first layout. The thumbnail
 * shows the newest readable MediaStore image once both the bitmap and the sized view exist.
 */
package tech.cytetro.kit.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import tech.cytetro.kit.R;
import tech.cytetro.kit.ui.widget.CircularImageView;

public class ScannerOverlayLayout extends RelativeLayout {
    final String TAG = ScannerOverlayLayout.class.getSimpleName();
    ImageView ivFrame;
    ImageButton ibScan;
    TextView txtInfo;
    CircularImageView civGallery;
    ScannerOverlayLayoutInterface mInterface;

    /*
        Animation on press logics
     */
    Handler mHandler = new Handler();
    Paint mBackgroundPaint;
    boolean mAnimationOn = false;
    float posX, posY;
    Context mContext;


    /**
     * Pixel radii of the pulse; both are zero until onSizeChanged derives them from the button
     * size.
     */
    int START_RADIUS_VALUE, MAX_RADIUS_VALUE;
    float mRadius;
    /**
     * ALPHA is the start value of the fade formula in onDraw, while mCurrAlpha resets to 255, so
     * the first circle of each pulse is drawn fully opaque.
     */
    int ALPHA = 230, mCurrAlpha = 255;
    Vibrator mVibrator;
    /**
     * Radius growth per frame in pixels; onSizeChanged replaces the 5.0 default with
     * MAX_RADIUS_VALUE/30, or /50 in tutorial mode.
     */
    float MAX_SPEED = 5.0f;
    float mCurrSpeed = MAX_SPEED;

    /*
        Screen controller logics
        */
    Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            civGallery.setVisibility(INVISIBLE);
            txtInfo.setText(INFO_SCANNING);
            mAnimationOn = true;
            mRadius = START_RADIUS_VALUE;
            postInvalidate();
            if (mInterface != null) {
                mInterface.onStartScan();
            }
        }
    };

    /**
     * Ends a tap-started scan after 5000 ms; the next ACTION_DOWN or ACTION_UP cancels it first.
     */
    Runnable mOneClickScanRunnable = new Runnable() {
        @Override
        public void run() {
            shouldStopPulsing();
            if (mInterface != null) {
                mInterface.onStopScan();
            }
        }
    };

    final String INFO_IDLE = "Tap or hold\nto scan an image/video";
    final String INFO_SCANNING = "Scanning...";

    boolean mIsTutorialMode = false;
    /**
     * Set only by the runnable posted from onSizeChanged; until then a decoded gallery bitmap is
     * kept in mGalleryBitmap but not shown.
     */
    boolean mIsGallerySizeReady = false;
    Bitmap mGalleryBitmap;
    public ScannerOverlayLayout(Context context) {
        super(context);
        setupViews(context);
    }

    public ScannerOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public ScannerOverlayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScannerOverlayLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews(context);
    }

    /**
     * Drops the pending scan start and stop, and clears the thumbnail's image before recycling so
     * the view no longer holds the recycled bitmap.
     */
    public void shouldDestroy(){
        mHandler.removeCallbacks(mScanRunnable);
        mHandler.removeCallbacks(mOneClickScanRunnable);
        if(mGalleryBitmap!=null){
            if(civGallery != null){
                civGallery.setImageBitmap(null);
            }
            mGalleryBitmap.recycle();
            mGalleryBitmap = null;
        }
    }


    public void setListener(ScannerOverlayLayoutInterface listener){
        this.mInterface = listener;
    }

    /**
     * Keeps the pulse running, makes the button non-interactive and hides the label and thumbnail.
     * onSizeChanged reads mIsTutorialMode, so the smaller button (width/7) and slower pulse take
     * effect only if this runs before sizing, or at the next size change.
     */
    public void setTutorialMode() {
        mIsTutorialMode = true;
        mAnimationOn = true;
        txtInfo.setVisibility(INVISIBLE);
        civGallery.setVisibility(INVISIBLE);
        ibScan.setImageResource(R.drawable.btn_scan_on);
        ibScan.setClickable(false);
        ibScan.setFocusable(false);
        ibScan.setFocusableInTouchMode(false);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(Context context) {
        mContext = context;
        inflate(getContext(), R.layout.view_scanner_overlay_layout, this);

        ivFrame = (ImageView)findViewById(R.id.ivFrame);
        ivFrame.setImageResource(R.drawable.scanning_whiteframe);
        ivFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        // The 100 px height is overwritten with 60% of the layout height in onSizeChanged.
        ivFrame.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));

        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        ibScan = (ImageButton)findViewById(R.id.ibScan);
        ibScan.setImageResource(R.drawable.btn_scan);
        ibScan.setBackgroundColor(Color.TRANSPARENT);
        ibScan.setFocusable(true);
        ibScan.setPadding(0,0,0,0);
        ibScan.setFocusableInTouchMode(true);

        // Returns false in every case, so the button's own touch handling still runs after this
        // listener. In tutorial mode the button does not scan.
        ibScan.setOnTouchListener(new OnTouchListener() {
            final int SINGLE_TAP_DIFF_MILLIS = 700;
            final int SINGLE_SCAN_DURATION_MILLIS = 5000;
            long mTouchMillis = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsTutorialMode) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //no matter what app did before and after touched on scan button, as long as is press on it, stop scan.
                    mHandler.removeCallbacks(mScanRunnable);
                    mHandler.removeCallbacks(mOneClickScanRunnable);
                    shouldStopPulsing();
                    // At ACTION_UP this time decides between a tap (at most 700 ms) and a hold.
                    mTouchMillis = System.currentTimeMillis();
                    ibScan.setImageResource(R.drawable.btn_scan_on);

                    // VibrationEffect exists only from API 26; older releases use the
                    // duration-only call.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mVibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        mVibrator.vibrate(100);
                    }
                    mHandler.postDelayed(mScanRunnable, SINGLE_TAP_DIFF_MILLIS);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // onStopScan is sent on every release, even for a tap, where onStartScan
                    // follows at once. A 300 ms press starts a 5 s scan here; a 1200 ms press
                    // started scanning at 700 ms through mScanRunnable and stops now.
                    mHandler.removeCallbacks(mScanRunnable);
                    mHandler.removeCallbacks(mOneClickScanRunnable);
                    if (mInterface != null) {
                        mInterface.onStopScan();
                    }
                    if ((System.currentTimeMillis() - mTouchMillis) <= SINGLE_TAP_DIFF_MILLIS) {
                        civGallery.setVisibility(INVISIBLE);
                        txtInfo.setText(INFO_SCANNING);
                        mAnimationOn = true;
                        mRadius = START_RADIUS_VALUE;
                        postInvalidate();
                        if (mInterface != null) {
                            mInterface.onStartScan();
                        }
                        mHandler.postDelayed(mOneClickScanRunnable, SINGLE_SCAN_DURATION_MILLIS);
                    } else{
                        shouldStopPulsing();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled press scans nothing: a pending start is dropped, a started hold ends.
                    mHandler.removeCallbacks(mScanRunnable);
                    if (mInterface != null) {
                        mInterface.onStopScan();
                    }
                    shouldStopPulsing();
                }
                return false;
            }
        });
        // Only position rules are set here; size and bottom margin come from onSizeChanged.
        LayoutParams ibScanParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ibScanParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
        ibScanParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        ibScan.setLayoutParams(ibScanParams);


        txtInfo = (TextView)findViewById(R.id.txtInfo);
        txtInfo.setText(INFO_IDLE);
        txtInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        txtInfo.setTextColor(Color.WHITE);
        LayoutParams txtInfoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        txtInfoParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
        txtInfoParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        txtInfo.setLayoutParams(txtInfoParams);

        civGallery = (CircularImageView)findViewById(R.id.civGallery);
        civGallery.setBorderColor(Color.WHITE);
        civGallery.setBorderWidth(5);
        civGallery.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        civGallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.onPickGallery();
                }
            }
        });
        LayoutParams civGalleryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        civGalleryParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        civGalleryParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        civGallery.setLayoutParams(civGalleryParams);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(Color.WHITE);
        mBackgroundPaint.setAlpha(255);

        // A ViewGroup skips onDraw by default; without this the pulse circle would never be drawn.
        setWillNotDraw(false);
    }

    /**
     * At density 3.0, for example, 20 dp gives 60 px.
     */
    private float convertDpToPx(Context context, float dp){
        return dp * context.getResources().getDisplayMetrics().density;
    }


    @Override
    protected void onSizeChanged(int width, int height, int old_width, int old_height) {
        super.onSizeChanged(width, height, old_width, old_height);
        int frameHeight;
        int leftRightSpace;
        int bottomSpace;
        int btnSize;
        LayoutParams ivFrameLayoutParams;
        LayoutParams ibScanLayoutParams;
        LayoutParams txtInfoLayoutParams;
        LayoutParams civGalleryLayoutParams;

        //Frame
        ivFrameLayoutParams = (LayoutParams) ivFrame.getLayoutParams();
        // The frame takes 60% of the height, with 20 dp margins on every side.
        frameHeight = (int)(height * 0.6f);
        ivFrameLayoutParams.height = frameHeight;
        leftRightSpace = (int)convertDpToPx(mContext, 20f);
        ivFrameLayoutParams.bottomMargin = leftRightSpace;
        ivFrameLayoutParams.rightMargin = leftRightSpace;
        ivFrameLayoutParams.topMargin = leftRightSpace;
        ivFrameLayoutParams.leftMargin = leftRightSpace;
        ivFrame.setLayoutParams(ivFrameLayoutParams);

        //ScanButton
        ibScanLayoutParams = (LayoutParams)ibScan.getLayoutParams();
        if (mIsTutorialMode) {
            btnSize = (int)(width / 7.0f);
            ibScanLayoutParams.height = btnSize;
            ibScanLayoutParams.width = btnSize;
        } else {
            btnSize = (int) (width / 5.0f);
            ibScanLayoutParams.height = btnSize;
            ibScanLayoutParams.width = btnSize;
        }
        // For width 1080 outside tutorial mode: btnSize 216, MAX_RADIUS_VALUE (int)259.2=259 and
        // START_RADIUS_VALUE 54.
        MAX_RADIUS_VALUE = (int)(btnSize * 1.2f);

        START_RADIUS_VALUE = (btnSize / 2) / 2;
        mRadius = START_RADIUS_VALUE;
        //it uses its own canvas to draw on for onDraw. So it's not affected by frame margin
        bottomSpace = MAX_RADIUS_VALUE - btnSize/2;
        // bottomSpace = 259-108 = 151, which puts the button's centre MAX_RADIUS_VALUE above the
        // bottom edge, so the largest pulse circle still fits inside this view.
        ibScanLayoutParams.bottomMargin = bottomSpace;
        ibScan.setLayoutParams(ibScanLayoutParams);

        // Growth starts at about 8.6 px per frame for a 259 px maximum, and onDraw slows it as the
        // radius grows.
        if (mIsTutorialMode) {
            mCurrSpeed = MAX_SPEED = MAX_RADIUS_VALUE / 50.0f;
        }else {
            mCurrSpeed = MAX_SPEED = MAX_RADIUS_VALUE / 30.0f;
        }



        //Scan text
        txtInfoLayoutParams = (LayoutParams) txtInfo.getLayoutParams();
        // Places the label 10 dp above the button's top edge.
        txtInfoLayoutParams.bottomMargin = bottomSpace + btnSize + (int)convertDpToPx(mContext, 10f);
        txtInfo.setLayoutParams(txtInfoLayoutParams);

        //Gallery button
        civGalleryLayoutParams = (LayoutParams) civGallery.getLayoutParams();
        // The thumbnail is half the button size, 108 px in the example, at the bottom left with a
        // 20 dp inset.
        civGalleryLayoutParams.width = (int) (btnSize/2.0f);
        civGalleryLayoutParams.height = (int) (btnSize/2.0f);
        civGalleryLayoutParams.bottomMargin = bottomSpace + (int) convertDpToPx(mContext, 10f);
        civGalleryLayoutParams.leftMargin = (int) convertDpToPx(mContext, 20f);
        civGallery.setLayoutParams(civGalleryLayoutParams);


        // Deferred to a later Handler message so the layout requests happen after the current
        // layout pass. It also marks the thumbnail size as known and shows any bitmap decoded
        // before sizing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsGallerySizeReady = true;
                if(mGalleryBitmap != null){
                    civGallery.setImageBitmap(mGalleryBitmap);
                }
                requestLayout();
                getRootView().requestLayout();
            }
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centre of the button in this layout's coordinates. The layout draws itself before its
        // children, so the circle appears behind the button.
        posX = ibScan.getX() + ibScan.getWidth() / 2;
        posY = ibScan.getY() + ibScan.getHeight() / 2;

        if(mAnimationOn){
            mBackgroundPaint.setAlpha(mCurrAlpha);
            canvas.drawCircle(posX, posY, mRadius, mBackgroundPaint);
            // Each frame the radius grows, and alpha and speed both fall linearly with
            // radius/MAX_RADIUS_VALUE. The speed term is truncated to int, so speed drops in whole
            // steps. Example with radii 54 to 259 and speed 8.63: the next radius is 62.6 and
            // alpha becomes 230-55=175.
            mRadius += mCurrSpeed;
            mCurrAlpha = ALPHA - (int)((mRadius/MAX_RADIUS_VALUE) * ALPHA);
            mCurrSpeed = MAX_SPEED - (int)((mRadius/MAX_RADIUS_VALUE) * MAX_SPEED);
            // Past the maximum, the pulse restarts from START_RADIUS_VALUE at full alpha and
            // speed.
            if(mRadius >= MAX_RADIUS_VALUE){
                mRadius = START_RADIUS_VALUE;
                mCurrAlpha = 255;
                mCurrSpeed = MAX_SPEED;
            }
            // Redraws every frame while the pulse is on. Once mAnimationOn is false the loop ends,
            // and starting a scan calls postInvalidate to restart it.
            invalidate();
        }
    }

    /**
     * Takes the newest image by DATE_TAKEN whose file exists and is readable and decodes it at
     * full size into mGalleryBitmap. It shows the bitmap at once only if onSizeChanged has already
     * run; otherwise the runnable posted there shows it. A null cursor or an empty result leaves
     * the thumbnail unchanged.
     */
    public void readExternalStorageGranted(){
        final String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE
        };

        final Cursor cursor = getContext().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                do{
                    String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File imageFile = new File(imageLocation);
                    if (imageFile.canRead() && imageFile.exists()) {
                        mGalleryBitmap = BitmapFactory.decodeFile(imageLocation);
                        if(mIsGallerySizeReady && civGallery != null){
                            civGallery.setImageBitmap(mGalleryBitmap);
                        }
                        // Stops at the first usable image, so at most one bitmap is decoded per
                        // call.
                        break;
                    }
                } while(cursor.moveToNext());
            }
        } finally {
            // Closes the cursor on every path, including when decoding throws.
            cursor.close();
        }
    }

    /**
     * Stops the pulse loop after the current frame and restores the idle button image, thumbnail
     * and prompt.
     */
    public void shouldStopPulsing(){
        mAnimationOn = false;
        ibScan.setImageResource(R.drawable.btn_scan);
        civGallery.setVisibility(VISIBLE);
        txtInfo.setText(INFO_IDLE);

    }

    /**
     * Host callbacks; every call made in this class is skipped while no listener is set.
     */
    public interface ScannerOverlayLayoutInterface{
        void onTakePicture();
        void onStartScan();
        void onStopScan();
        void onPickGallery();
    }

}
