/*
 * Draws a full-screen white overlay over a captured bitmap and plays a chain of steps on it: a
 * brief white flash, a shrink of the image toward its upper middle, then a looping "Searching"
 * label whose trailing dots cycle. startSearchingAnimation resets state through destroyLayout,
 * lays out the child views and starts the flash, and each step's end callback starts the next
 * unless mIsCancelled is set. mAnimatorSet holds the most recent animator set, so destroyLayout
 * and showNotFoundResult can cancel the running flash or dot loop. The listener is asked to start
 * the search when the shrink ends, and is notified when the back button on the not-found panel is
 * tapped.
 */
package tech.cytetro.kit.ui.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tech.cytetro.kit.R;

// A helper class to show Searching animation
public class SearchingOverlayLayout extends RelativeLayout {

    /**
     * onShouldStartSearchAPI fires once per run, when the shrink ends uncancelled;
     * onBackFromSearchingView fires on each tap of the back button shown by showNotFoundResult.
     */
    public interface SearchingOverlayLayoutInterface {
        void onShouldStartSearchAPI();
        void onBackFromSearchingView();
    }

    ImageView mIvImage;
    View mWhiteFlash;
    TextView mTextSearching;
    Bitmap mCurrBitmap;
    /**
     * Top margin of the searching label. With scaleTo 0.5 and pivotY 0.1, a 2000 px tall overlay
     * shrinks the image view to span 100..1100 px, and this value is 2000*0.5 + 2000*0.1 = 1200,
     * so the label sits just below the shrunken image.
     */
    float mPosYResult;
    /**
     * Shared by the scale animation and the label offset; changing either value moves both
     * together.
     */
    final float scaleTo = 0.5f;
    final float pivotY = 0.1f;
    AnimatorSet mAnimatorSet;
    /**
     * Counts completed one-second loop cycles, from 0 to 4, to pick how many dots to show.
     */
    int mSearchingCounter = 0;
    /**
     * Set before cancelling so end callbacks stop the chain; cleared when the flash or the dot
     * loop starts.
     */
    boolean mIsCancelled = false;
    /**
     * Stays true after showNotFoundResult; only destroyLayout clears it.
     */
    boolean mIsShowingAnimation = false;

    SearchingOverlayLayoutInterface mInterface;
    LinearLayout llErrorLayout;
    TextView txtError;
    Button btnBack;

    public SearchingOverlayLayout(Context context) {
        super(context);
        setupViews(context);
    }

    public SearchingOverlayLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public SearchingOverlayLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SearchingOverlayLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews(context);
    }

    /**
     * Each constructor calls this, so the cached child views exist before any other method runs.
     */
    void setupViews(Context context) {
        inflate(context, R.layout.view_searching_overlay_layout, this);

        mIvImage = (ImageView) findViewById(R.id.ivImage);
        mTextSearching = (TextView) findViewById(R.id.txtSearching);
        mWhiteFlash = findViewById(R.id.vWhiteFlash);

        llErrorLayout = (LinearLayout) findViewById(R.id.llErrorLayout);
        txtError = (TextView) findViewById(R.id.txtError);
        btnBack = (Button) findViewById(R.id.btnBack);
    }

    public boolean isShowingAnimation() {
        return mIsShowingAnimation;
    }

    /**
     * Hides the overlay and stops the flash, the shrink or the dot loop, whichever runs. It also
     * recycles the current bitmap, so callers must not reuse a bitmap after passing it in. Touch
     * capture is released so views underneath get input again.
     */
    public void destroyLayout() {
        if (mAnimatorSet != null) {
            // Stop the flash from going on to the shrink, the shrink from starting the search,
            // and the searching loop from restarting itself when cancelled
            mIsCancelled = true;
            mAnimatorSet.cancel();
            mIvImage.clearAnimation();
        }

        if (mIvImage != null) {
            mIvImage.setImageBitmap(null);
        }

        if (mCurrBitmap != null) {
            mCurrBitmap.recycle();
        }

        mIvImage.setVisibility(GONE);
        mWhiteFlash.setVisibility(GONE);
        mTextSearching.setVisibility(GONE);
        llErrorLayout.setVisibility(GONE);

        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);

        mIsShowingAnimation = false;
    }

    public void startSearchingAnimation(@NonNull Bitmap bitmap,
                                        SearchingOverlayLayoutInterface listener) {
        // Resets any previous run first, including cancelling its animators and hiding the error
        // panel.
        destroyLayout();

        mIsShowingAnimation = true;
        // Making the overlay clickable and focusable makes it take touches, so views underneath
        // stop receiving input while it shows.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        mCurrBitmap = bitmap;
        mInterface = listener;

        // Needs the overlay already laid out; before layout getHeight returns 0 and the label
        // would sit at the top.
        mPosYResult = (getHeight() * scaleTo) + (getHeight() * pivotY);

        setBackgroundColor(Color.WHITE);

        mIvImage.setImageBitmap(mCurrBitmap);
        mIvImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The image fills the overlay so the pivot and scale act on the full height that
        // mPosYResult assumes.
        mIvImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIvImage.setVisibility(VISIBLE);

        mTextSearching.setText("Searching");
        mTextSearching.setTypeface(null, Typeface.NORMAL);
        mTextSearching.setTextColor(Color.BLACK);
        mTextSearching.setTextSize(18);
        // The label starts hidden; the dot loop's animator raises its alpha to 1 once the shrink
        // has finished.
        mTextSearching.setAlpha(0.f);

        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        textViewLayoutParams.topMargin = (int) mPosYResult;
        mTextSearching.setLayoutParams(textViewLayoutParams);
        mTextSearching.setVisibility(VISIBLE);

        mWhiteFlash.setBackgroundColor(Color.WHITE);
        mWhiteFlash.setAlpha(0.f);
        mWhiteFlash.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWhiteFlash.setVisibility(VISIBLE);

        // From here the chain runs through the callbacks: flash, then shrink, then dot loop.
        startFlashAnim();
    }

    /**
     * Step one of the chain: flash to white and back. When the fade-out ends, the scale step
     * starts unless destroyLayout cancelled the set. Each animator in the set runs for 200 ms.
     */
    void startFlashAnim() {
        mIsCancelled = false;
        // Starting at 0.5 rather than 0 makes the overlay jump to half white on the first frame;
        // with 200 ms per animator the flash lasts 400 ms.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mWhiteFlash, "alpha", .5f, 1.f);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mWhiteFlash, "alpha", 1.f, 0.f);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!mIsCancelled) {
                    startScaleAnim();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Stored so destroyLayout can cancel the flash before it hands over to the shrink.
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playSequentially(fadeIn, fadeOut);
        mAnimatorSet.setDuration(200);
        mAnimatorSet.start();
    }

    /**
     * Step two: shrink the image toward its upper middle. setFillAfter keeps the shrunken size
     * after the animation ends. When it ends, unless destroyLayout stopped it, the dot loop starts
     * and the listener is told to begin the search.
     */
    void startScaleAnim() {
        // Scales both axes from full size to scaleTo, pivoting on the horizontal centre and pivotY
        // of the view's own height.
        Animation anim = new ScaleAnimation(
                1, scaleTo, 1, scaleTo,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, pivotY);
        anim.setFillAfter(true);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIvImage.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mIsCancelled) {
                    return;
                }
                // The loop starts before the listener is called, so if the listener calls
                // showNotFoundResult at once, it cancels the loop set rather than the finished
                // flash set, and the loop cannot overwrite the not-found text.
                startSearchingAnim();

                if (mInterface != null) {
                    mInterface.onShouldStartSearchAPI();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mIvImage.startAnimation(anim);
    }

    /**
     * Runs a one-second animator that restarts itself from its own end callback, updating the dots
     * on each pass until mIsCancelled is set.
     */
    void startSearchingAnim() {
        mSearchingCounter = 0;
        mIsCancelled = false;
        // Animating alpha from 1 to 1 makes the label visible and otherwise serves only as a
        // one-second timer.
        ObjectAnimator hold = ObjectAnimator.ofFloat(mTextSearching, "alpha", 1.f, 1.f);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(hold);
        mAnimatorSet.setDuration(1000);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // Takes the same monitor as showNotFoundResult, so the cancel check and restart
                // cannot interleave with its cancel.
                synchronized (mAnimatorSet) {
                    // Animator.cancel also delivers onAnimationEnd, so this flag, set before
                    // cancel is called, is what stops the restart.
                    if (mIsCancelled) {
                        return;
                    }

                    // The set is restarted before the label changes, so the next second is already
                    // running while the text updates.
                    mAnimatorSet.start();

                    // Ends 1, 2 and 3 add one, two and three dots; end 4 drops the dots and resets
                    // the counter, so the label repeats every four seconds.
                    mSearchingCounter++;
                    if (mSearchingCounter == 1) {
                        mTextSearching.setText("Searching.");
                    } else if (mSearchingCounter == 2) {
                        mTextSearching.setText("Searching..");
                    } else if (mSearchingCounter == 3) {
                        mTextSearching.setText("Searching...");
                    } else if (mSearchingCounter == 4) {
                        mTextSearching.setText("Searching");
                        mSearchingCounter = 0;
                    }
                }
            }
        });
        mAnimatorSet.start();
    }

    /**
     * Must follow startSearchingAnimation, since it locks on mAnimatorSet; it stops the dot loop,
     * turns the label into a bold not-found title and shows the error panel with a back button
     * below it.
     */
    void showNotFoundResult(String textNotFound, String textDescription) {
        synchronized (mAnimatorSet) {
            mIsCancelled = true;
            mAnimatorSet.cancel();
        }

        mTextSearching.setText(textNotFound);
        mTextSearching.setAlpha(1.f);
        mTextSearching.setTypeface(null, Typeface.BOLD);

        llErrorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        llErrorLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Places the panel 60 px below the label's bottom edge; a label at y 1200 with height 50
        // gives a top margin of 1310.
        params.topMargin = (int) (mTextSearching.getHeight() + mTextSearching.getY()) + 60;
        llErrorLayout.setLayoutParams(params);
        llErrorLayout.setVisibility(VISIBLE);

        txtError.setText(textDescription);
        txtError.setTextColor(Color.BLACK);
        txtError.setTextSize(14);
        txtError.setAlpha(1.f);
        txtError.setPadding(20, 0, 20, 0);
        txtError.setGravity(Gravity.CENTER_HORIZONTAL);

        btnBack.setText("Back");
        btnBack.setTextColor(Color.WHITE);
        btnBack.setBackgroundResource(R.drawable.btn_rounded_gradient);
        // The wide side padding, in pixels, sets the button's width rather than its text.
        btnBack.setPadding(300, 0, 300, 0);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.onBackFromSearchingView();
                }
            }
        });

        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leaves a 120 px gap between the description text and the back button inside the vertical
        // panel.
        backButtonParams.topMargin = 120;
        btnBack.setLayoutParams(backButtonParams);
    }
}
